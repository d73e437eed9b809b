/*
 * Adapts an Android SparseArray to Java iteration and java8 streams, yielding each entry as a
 * (key, value) pair in index order. The iterator walks positions 0 to size()-1, and the stream is
 * built sequentially from it.
 */
package com.evderio.ebookreader.utils;

import android.util.SparseArray;

import java.util.Iterator;

import java8.util.Spliterator;
import java8.util.Spliterators;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class SparseArrayUtils {
	private static class SAIterable<E> implements Iterable<Pair<Integer, E>> {
		
		private SparseArray<E> array;
		
		@Override
		public Iterator<Pair<Integer, E>> iterator() {
			return new SAIterator<>(array);
		}
	}
	
	private static class SAIterator<E> implements Iterator<Pair<Integer, E>> {
		
		private SparseArray<E> array;
		private int index;
		private int size;

		public SAIterator(SparseArray<E> sparseArray) {
			this.array = sparseArray;
			// Starts before the first slot so the first next() reads index 0.
			this.index = -1;
			this.size = array.size();
		}

		@Override
		public Pair<Integer, E> next() {
			index ++;
			return new MutablePair<>(array.keyAt(index), array.valueAt(index));
		}

		@Override
		public boolean hasNext() {
			// Uses the size captured at construction, adjusted by remove(), rather than rereading
			// the array.
			return index < size - 1;
		}
	
		@Override
		public void remove() {
			// removes the current element by position and keeps the cursor on it
			array.removeAt(index);
			// Stepping back means the following next() reads the entry that moved into the removed
			// slot.
			index --;
			size --;
		}
	}

	public static <E> Iterator<Pair<Integer, E>> iterator(SparseArray<E> array) {
		return new SAIterator<>(array);
	}
	public static <E> Spliterator<Pair<Integer, E>> spliterator(SparseArray<E> array) {
		return Spliterators.spliterator(iterator(array), array.size(), Spliterator.ORDERED);
	}
	public static <E> Stream<Pair<Integer, E>> stream(SparseArray<E> array) {
		return StreamSupport.stream(spliterator(array), false);
	}
	private SparseArrayUtils() {}
}
