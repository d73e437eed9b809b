/*
 * Bridges RxJava Func1 predicates and java8 streams, and gives Optional access to a list's last
 * element.
 */
package com.evderio.ebookreader.utils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.function.Predicate;
import java8.util.stream.Collector;
import java8.util.stream.Collectors;

import rx.functions.Func1;

public final class UtilsLang {

	private static boolean negatedCall(Func1 predicate, Object value) {
		// A predicate returning null throws NullPointerException when unboxed here.
		return !((Boolean) predicate.call(value));
	}

	private static ArrayList mergeLists(ArrayList list1, ArrayList list2) {
		list1.addAll(list2);
		return list1;
	}

	public static <T> Predicate<T> notPredicate(Func1<T, Boolean> predicate) {
		return (t) -> negatedCall(predicate, t);
	}

	public static <T> Predicate<T> not(Func1<T, Boolean> predicate) {
		return notPredicate(predicate);
	}

	public static <T> Collector<List<T>, ?, ArrayList<T>> collectToArrayList() {
		// Flattens a stream of lists into one ArrayList; the combiner appends the right partial
		// list onto the left one and returns it.
		return Collectors.of(ArrayList::new, List::addAll, (left, right) -> mergeLists(left, right));
	}

	public static <T> Optional<T> findLast(List<T> list) {
		// An empty list gives Optional.empty(); otherwise the element at size()-1 is returned, and
		// it must be non-null since Optional.of rejects null.
		if (list.size() < 1) {
			return Optional.empty();
		}
		return Optional.of(list.get(list.size() - 1));
	}

	public static <T> Optional<T> last(List<T> list) {
		return findLast(list);
	}

    private UtilsLang() {

	}

	public interface ReflectiveRunnable {

	}
}
