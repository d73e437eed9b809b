/*
 * A dropdown-style selector: a title row toggles an InlineSpinner over a list of Titled items
 * built by ContainerInflater. While open, the title shows the unselected title; when closed, it
 * shows the selected item's title, or the unselected title if there is none. Picking a row records
 * it, updates the toggle's content description and check icon, collapses the list and notifies the
 * optional selection listener. bind needs a non-null default item, because its title is read at
 * once for the description.
 */
package com.evderio.ebookreader.views.inlinespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.base.R;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public class InlineSpinnerView<T extends Titled> extends FrameLayout {
	private ImageView iconView;
	private InlineSpinner spinner;
	private TextView titleView;
	private LinearLayout dropdown;
	private ContainerInflater<T> inflater;
	private List<T> items = new ArrayList<>();
	/**
	 * Until bind runs, the unselected title is empty.
	 */
	private T unselectedTitleSource = (T)(Titled)() -> emptyTitle();
	private T defaultItem = null;
	private T selectedItem = null;
	private Optional<OnItemSelected<T>> selectionListener = Optional.empty();
	/**
	 * Placeholder over the empty list, so initViews can populate the dropdown before bind supplies
	 * the real items; it binds nothing.
	 */
	private ContainerInflater.ListItemGenerator<T> itemGenerator = new ContainerInflater.ListItemGenerator<T>(items) {
		@Override
		protected void bindItemView(View view, T item) {

		}
	};

	public interface OnItemSelected<T extends Titled> {
		void onSelected(T item);
	}

	private String buildDescription() {
		return getContext().getString(R.string.download_type_dropdown_description, selectedItem.getTitle());
	}

	private void updateTitle(boolean opened) {
		// Open shows the unselected title; closed with no selection shows it as well; closed after
		// a pick shows that item's title.
		titleView.setText(opened ? unselectedTitleSource.getTitle() : (selectedItem == null ? unselectedTitleSource : selectedItem).getTitle());
	}

	private void updateIcon(View view) {
		// Also stores this row's icon as the current one, so the next selection can clear it.
		iconView = view.findViewById(android.R.id.icon1);
		iconView.setImageResource(R.drawable.ab_ic_check);
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.inline_spinner, this, true);
		titleView = findViewById(R.id.annotation_types_title);
		dropdown = findViewById(R.id.annotation_types_dropdown);
		spinner = new InlineSpinner(findViewById(R.id.annotation_types), dropdown, true);
		spinner.addOnStateChangeListener(InlineSpinner.createStateListener(findViewById(R.id.annotation_types_title_icon)));
		// Registered after the icon listener, so both run on each state change, in that order.
		spinner.addOnStateChangeListener(op -> updateTitle(op));
		inflater = new ContainerInflater<>(dropdown);
		inflater.populate(R.layout.item_annotations_type, itemGenerator);
		// Registered once; it stays in place across the populate call in setItems, which keeps the
		// listener list.
		inflater.addOnItemClickListener((id, view, item) -> onItemSelected(id, view, item));
	}

	private static <T extends Titled> void notifySelected(T item, OnItemSelected<T> listener) {
		listener.onSelected(item);
	}

	private void onItemSelected(long itemId, View view, T item) {
		selectedItem = item;
		spinner.setContentDescription(buildDescription());
		// Clears the check from the previously marked row before marking the clicked one.
		iconView.setImageDrawable(null);
		updateIcon(view);
		spinner.collapse();
		selectionListener.ifPresent(l -> notifySelected(item, l));
	}

	private static String emptyTitle() {
		return "";
	}

	private static String constantTitle(String title) {
		return title;
	}

	/**
	 * Only the selection changes here; the check icon is placed later, when setItems binds the row
	 * equal to this item.
	 */
	private void setDefaultItem(T item) {
		defaultItem = item;
		selectedItem = item;
		spinner.setContentDescription(buildDescription());
	}

	private void setItems(List<T> items) {
		this.items = items;
		// Replaces the placeholder generator and rebuilds every row.
		inflater.populate(R.layout.item_annotations_type, new ContainerInflater.ListItemGenerator<T>(items) {
			@Override
			protected void bindItemView(View view, T item) {
				TextView textView = view.findViewById(android.R.id.text1);
				textView.setText(item.getTitle());
				// Each row equal to the default gets the check and becomes iconView, so if several
				// match, the last one wins.
				if (item.equals(defaultItem)) {
					updateIcon(view);
				}
			}
		});
	}

	private void setUnselectedTitle(String title) {
		// Wraps the string in a Titled lambda so that updateTitle can treat it like an item.
		unselectedTitleSource = (T)(Titled)() -> constantTitle(title);
	}

	public void bind(T defaultItem, String unselectedTitle, List<T> items) {
		setDefaultItem(defaultItem);
		setUnselectedTitle(unselectedTitle);
		setItems(items);
		// Shows the closed-state title, which here is the default item's title.
		updateTitle(false);
	}

	public InlineSpinnerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public InlineSpinnerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void setSelectionListener(OnItemSelected<T> listener) {
		// Passing null removes the listener.
		this.selectionListener = Optional.ofNullable(listener);
	}
}
