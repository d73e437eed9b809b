/*
 * Fills a ViewGroup with one inflated row per item from an ItemGenerator, with thin separator
 * views before, between and after the rows, and routes row clicks to the registered listeners.
 * populate keeps the generator it receives, so that clicks and performClickOn can look items up by
 * position; until populate runs, performClickOn does nothing. Rows share one view id so that
 * separators can be skipped when counting positions. The two nested generators adapt a List or a
 * Cursor to the generator interface.
 */
package com.evderio.ebookreader.views.inlinespinner;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.ebookreader.readers.base.R;

import java.util.ArrayList;
import java.util.List;

public class ContainerInflater<Item> {
	private ViewGroup container;
	private ItemGenerator<Item> generator;
	/**
	 * Called in registration order on every row click; adding the same listener twice makes it run
	 * twice.
	 */
	private List<OnItemClickListener<Item>> listeners;

	public ContainerInflater(ViewGroup container) {
		this.listeners = new ArrayList<OnItemClickListener<Item>>();
		this.container = container;
	}

	private void addSeparator(Context context, ViewGroup container, View view) {
		// Each separator is 2 pixels tall and full width; when a row is given, margins equal to
		// that row's horizontal padding indent the separator.
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
		View separator = new View(context);
		separator.setBackgroundResource(R.color.separator);
		if (view != null) {
			params.setMargins(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
		}
		container.addView(separator, params);
	}

	/**
	 * Looks the item up by position at click time, so a cursor generator is moved to that row
	 * first; the position is passed to listeners as their id argument.
	 */
	private void dispatchItemClick(com.evderio.ebookreader.views.inlinespinner.ContainerInflater.ItemGenerator generator, int position, View view, View v) {
		Item item = (Item) generator.get(position);
		for (OnItemClickListener<Item> listener : listeners) {
			listener.onItemClick(position, view, item);
		}
	}

	public void addOnItemClickListener(OnItemClickListener<Item> listener) {
		listeners.add(listener);
	}

	public void populate(int layout, ItemGenerator<Item> generator) {
		this.generator = generator;
		// Clearing first lets populate be called again with new data without leaving the old rows
		// or separators behind.
		container.removeAllViews();
		Context context = container.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		addSeparator(context, container, null);
		int count = generator.getCount();
		for (int i = 0; i < count; i++) {
			final View view = inflater.inflate(layout, container, false);
			// Every row gets this same id; performClickOn counts only views that carry it.
			view.setId(R.id.annotations_item);
			final int pos = i;
			// pos is a final copy of i, so each row's click listener keeps its own index.
			view.setOnClickListener(v -> dispatchItemClick(generator, pos, view, v));
			generator.bindView(view, i);
			container.addView(view);
			// the separator after the last item spans the full width
			addSeparator(context, container, i == count - 1 ? null : view);
		}
	}

	public void performClickOn(Item item) {
		if (generator == null) {
			return;
		}
		// pos counts rows only: with children separator, row, separator, row, separator, the
		// second row sits at child index 3 and gets pos 1.
		int pos = -1;
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view.getId() != R.id.annotations_item) continue;
			pos++;
			// Stops at the first row whose item equals the argument; if no row matches, nothing is
			// clicked.
			if (generator.get(pos).equals(item)) {
				view.performClick();
				return;
			}
		}
	}

	/**
	 * Subclasses only supply bindItemView; the count and lookups come from the list given to the
	 * constructor.
	 */
	public static abstract class ListItemGenerator<Item> implements ItemGenerator<Item> {
		private List<Item> items;

		public ListItemGenerator(List<Item> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public void bindView(View view, int position) {
			bindItemView(view, get(position));
		}

		@Override
		public Item get(int position) {
			return items.get(position);
		}

		protected abstract void bindItemView(View view, Item item);
	}

	public static abstract class CursorItemGenerator implements ItemGenerator<Cursor> {
		private Cursor cursor;

		public CursorItemGenerator(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public Cursor get(int position) {
			// Moves the one shared cursor and returns it, so the result points at this row only
			// until the next get.
			cursor.moveToPosition(position);
			return cursor;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public void bindView(View view, int position) {
			bindItemView(view, get(position));
		}

		protected abstract void bindItemView(View view, Cursor item);
	}

	public interface ItemGenerator<T> {
		public int getCount();
		public void bindView(View view, int pos);
		public T get(int pos);
	}

	public interface OnItemClickListener<Item> {
		public void onItemClick(long id, View view, Item item);
	}
}
