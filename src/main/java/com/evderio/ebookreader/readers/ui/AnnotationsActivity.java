/*
 * Lists a book's bookmarks, notes and highlights, obtained from the plugin passed in the starting
 * intent. The user can filter them by type with an inline dropdown, and the chosen annotation's
 * position or range goes back to the caller as the activity result. onCreate builds the views
 * first, then reads the plugin, loads the annotations into the adapter and replays the saved type
 * so the filter and check icon match. Each dropdown entry carries a one-letter prefix that the
 * adapter's Filter turns back into an annotation type. Deleting goes through the plugin's listener
 * and the shared list, and the share action exports all notes as markdown.
 */
package com.evderio.ebookreader.readers.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.readers.Logs;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.constants.IntentKeys;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.models.MarkdownFormatter;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.views.inlinespinner.ContainerInflater;
import com.evderio.ebookreader.views.inlinespinner.InlineSpinner;

import java.util.Arrays;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class AnnotationsActivity extends BaseActivity {

	/**
	 * Creates one dropdown row per AnnotationType; onCreate later replays the current type through
	 * it.
	 */
	private ContainerInflater<AnnotationType> typeInflater;

	protected ListView listView;

	/**
	 * The same list object becomes the adapter's full list, so removing from it here removes it
	 * there too.
	 */
	protected List<ReaderAnnotation> annotations;
	protected ReaderAnnotationsAdapter adapter;

	protected AppAnnotationListener annotationListener;
	/**
	 * Icon of the row that currently shows the check; selecting a type clears it and moves it to
	 * the clicked row.
	 */
	private ImageView checkIcon;

	/**
	 * Restored from saved state in onCreate and saved by ordinal in onSaveInstanceState.
	 */
	private AnnotationType currentType = AnnotationType.ALL;


	private String getTypeDropdownDescription() {
		return getString(R.string.annotation_type_dropdown_description, getString(currentType.labelRes));
	}

	private void bindCheckIcon(View v) {
		checkIcon = v.findViewById(android.R.id.icon1);
		checkIcon.setImageResource(R.drawable.ab_ic_check);
	}

	private void setupViews() {
		setContentView(R.layout.activity_annotations);
		getWindow().setNavigationBarColor(Color.BLACK);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		// Action Bar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ab_ic_back);
			actionBar.setTitle(R.string.activity_annotations);
		}

		listView = findViewById(R.id.annotation_list);

		final TextView typeTitle = findViewById(R.id.annotation_types_title);
		final LinearLayout typeDropdown = findViewById(R.id.annotation_types_dropdown);

		// Dropdown & inflater
		AnnotationsActivity activity = this;
		final InlineSpinner spinner = new InlineSpinner(findViewById(R.id.annotation_types), typeDropdown, true);
		spinner.setContentDescription(getTypeDropdownDescription());
		spinner.addOnStateChangeListener(InlineSpinner.createStateListener(findViewById(R.id.annotation_types_title_icon)));
		// Shows the "select type" prompt while the dropdown is open and the current type's label
		// once it closes.
		spinner.addOnStateChangeListener(selected -> activity.updateSpinnerTitle(typeTitle, selected));

		typeInflater = new ContainerInflater<>(typeDropdown);
		typeInflater.populate(R.layout.item_annotations_type, new ContainerInflater.ListItemGenerator<AnnotationType>(AnnotationType.getValueList()) {
			@Override
			protected void bindItemView(View view, AnnotationType item) {
				final TextView tv = view.findViewById(android.R.id.text1);
				tv.setText(item.labelRes);
				if(item == AnnotationType.ALL) {
					// Before any selection, the ALL row holds the check, matching the default
					// currentType.
					bindCheckIcon(view);
				}
			}
		});
		typeInflater.addOnItemClickListener((id, view, item) -> activity.onTypeSelected(spinner, id, view, item));
	}

	private void updateSpinnerTitle(TextView spinnerTitle, boolean isSpinnerOpen) {
		spinnerTitle.setText(isSpinnerOpen ? R.string.annotations_select_type : currentType.labelRes);
	}

	/**
	 * Filter runs asynchronously, so the list updates later. currentType is set before the
	 * description is rebuilt so the description names the new type. The previous check icon is
	 * cleared before the clicked row's icon is bound.
	 */
	private void onTypeSelected(final InlineSpinner spinner, long id, View view, AnnotationType item) {
		adapter.getFilter().filter(item.filterPrefix);
		currentType = item;
		spinner.setContentDescription(getTypeDropdownDescription());
		checkIcon.setImageDrawable(null);
		bindCheckIcon(view);
		spinner.collapse();
	}

	private void onNotificationIntent(Intent intent, UtilNotification.NotificationType type) {
		// Any notification intent ends this screen through UtilNotification.finishWithResult with
		// that intent.
		UtilNotification.finishWithResult(this, intent);
	}

	/**
	 * The plugin travels as a Serializable extra; the caller receives openAnnotation's result
	 * under requestCode.
	 */
	public static void start(Activity context, int requestCode, AppPlugin plugin) {
		final Intent intent = new Intent(context, AnnotationsActivity.class);
		intent.putExtra(IntentKeys.APP_PLUGIN.name(), plugin);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * With ALL, filteredAnnotations is the very list just edited, so notifying is enough. Other
	 * types hold a separate filtered copy that still contains the removed item, so they are
	 * filtered again.
	 */
	protected void deleteAnnotation(ReaderAnnotation annotation) {
		annotationListener.deleteAnnotation(this, annotation);
		annotations.remove(annotation);
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		if (this.currentType != AnnotationType.ALL) {
			this.adapter.getFilter().filter(this.currentType.filterPrefix);
		}
	}

	/**
	 * Carries the annotation plus TARGET_POS when a position exists, otherwise TARGET_RANGE.
	 */
	protected void openAnnotation(ReaderAnnotation annotation) {
		Intent data = new Intent();
		data.putExtra(IntentKeys.ANNOTATION.name(), annotation);
		if (annotation.position != null) {
			data.putExtra(IntentKeys.TARGET_POS.name(), annotation.position);
		} else {
			data.putExtra(IntentKeys.TARGET_RANGE.name(), annotation.range);
		}
		setResult(Activity.RESULT_OK, data);
		AnnotationsActivity.this.finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position indexes the filtered list, so the item comes from the adapter, not from
		// annotations.
		final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		final ReaderAnnotation annotation = adapter.getItem(position);
		final int itemId = item.getItemId();
		if (itemId == R.id.action_open_item) {
			openAnnotation(annotation);
			return true;
		}
		if (itemId == R.id.action_delete_item) {
			deleteAnnotation(annotation);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Default 0 is ALL, the first constant.
			currentType = AnnotationType.fromOrdinal(savedInstanceState.getInt("key_current_type", 0));
		}

		// Views come first because the dropdown inflater is needed for the selection replay below.
		setupViews();

		final AppPlugin plugin = (AppPlugin)getIntent().getSerializableExtra(IntentKeys.APP_PLUGIN.name());
        if(plugin == null) {
            // Nothing to show without a plugin.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

		annotationListener = plugin.getAnnotationListener();

		annotations = annotationListener.getAnnotations(this);
		// The constructor attaches the adapter and its click and context-menu listeners to
		// listView.
		adapter = new ReaderAnnotationsAdapter(listView, annotations);
		// Runs after the adapter exists, since the selection handler filters through adapter.
		typeInflater.performClickOn(currentType);

		// The preference acts as a one-time flag: the hint shows while it is true and is then
		// cleared.
		if (ReaderPreferences.isNotesExportHintShown()) {
			Toast.makeText(this, R.string.notes_export_hint, Toast.LENGTH_LONG).show();
			ReaderPreferences.setNotesExportHintShown(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_annotations, menu);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		UtilNotification.handleNotificationIntent(intent, type -> onNotificationIntent(intent, type));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;

		} else if (item.getItemId() == R.id.action_share) {
			// An empty result shows a toast instead of opening the share chooser.
			final List<ReaderAnnotation> notes = annotationListener.getAnnotationsInRange(AnnotationsActivity.this, ReaderAnnotation.Type.NOTE, null, null);
			if (notes.isEmpty()) {
				Toast.makeText(AnnotationsActivity.this, R.string.notes_not_found, Toast.LENGTH_LONG).show();
			} else {
				// This title value is used for the markdown, the export and the share title.
				final String bookPath = annotationListener.bookTitle(AnnotationsActivity.this);
				final String markdown = MarkdownFormatter.buildMarkdown(bookPath, notes);
				final Uri uri = annotationListener.exportNote(this, bookPath, markdown);

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TITLE, bookPath);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("text/markdown");

				// A null title leaves the chooser with its default heading.
				startActivity(Intent.createChooser(shareIntent, null));
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored by ordinal and read back with fromOrdinal, so reordering the enum constants
		// changes what saved states mean.
		outState.putInt("key_current_type", currentType.ordinal());
	}

	/**
	 * Cached in each row's tag so getView looks up child views only once per inflated row.
	 */
	private static class ViewHolder {

		TextView  titleView;
		ImageView iconView;

	}

	/**
	 * ALL's prefix matches no branch in typeFromPrefix, which is how it means "no filter".
	 */
	private enum AnnotationType {

		ALL       (R.string.annotations_all, "A"),
		BOOKMARKS (R.string.annotations_bookmarks, "B"),
		NOTES     (R.string.annotations_notes, "N"),
		HIGHLIGHTS(R.string.annotations_highlights, "H");

		/**
		 * Built once so fromOrdinal and getValueList avoid the array copy that values() makes.
		 */
		private static final AnnotationType[] VALUES     = AnnotationType.values();
		private static final List<AnnotationType> VALUE_LIST = Arrays.asList(AnnotationType.VALUES);

		public final int  labelRes;
		public final String filterPrefix;

		private AnnotationType(int labelRes, String filterPrefix) {
			this.labelRes = labelRes;
			this.filterPrefix = filterPrefix;
		}

		public static AnnotationType fromOrdinal(int position) {
			// An ordinal outside 0–3 throws ArrayIndexOutOfBoundsException.
			return VALUES[position];
		}

		public static List<AnnotationType> getValueList() {
			return VALUE_LIST;
		}

		/**
		 * Matches on the first letter, e.g. "H" gives HIGHLIGHT while "A" gives null.
		 */
		public static ReaderAnnotation.Type typeFromPrefix(String prefix) {
			if(prefix.startsWith(BOOKMARKS.filterPrefix)) {
				return ReaderAnnotation.Type.BOOKMARK;
			}
			if(prefix.startsWith(NOTES.filterPrefix)) {
				return ReaderAnnotation.Type.NOTE;
			}
			if(prefix.startsWith(HIGHLIGHTS.filterPrefix)) {
				return ReaderAnnotation.Type.HIGHLIGHT;
			}

			return null;
		}

	}

	private final class ReaderAnnotationsAdapter extends BaseAdapter
		implements Filterable, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

		private List<ReaderAnnotation> allAnnotations;
		/**
		 * Either the full list object itself or a new list produced by the filter.
		 */
		private List<ReaderAnnotation> filteredAnnotations;

		ReaderAnnotationsAdapter(ListView view, List<ReaderAnnotation> annotations) {

			this.allAnnotations = annotations;
			this.filteredAnnotations = annotations;

			view.setAdapter(this);
			view.setOnItemClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public final ReaderAnnotation getItem(int position) {
			return filteredAnnotations.get(position);
		}

		@Override
		public final int getCount() {
			return filteredAnnotations.size();
		}

		@Override
		public Filter getFilter() {
			// A new Filter on each call; all of them write the same filteredAnnotations field.
			return new Filter() {

				private boolean matchesType(ReaderAnnotation.Type type, ReaderAnnotation annotation) {
					return annotation.type.equals(type);
				}

				@Override
				protected FilterResults performFiltering(CharSequence prefixSequence) {
					final FilterResults results = new FilterResults();
					final String prefix = prefixSequence.toString();

					final ReaderAnnotation.Type type = AnnotationType.typeFromPrefix(prefix);
					// With "N", only NOTE items are collected into a new list; with "A", type is
					// null and the full list itself is used.
					List<ReaderAnnotation> filteredList = type == null ? allAnnotations : StreamSupport.stream(allAnnotations).filter(e -> matchesType(type, e)).collect(Collectors.toList());
					results.values = filteredList;
					Logs.readerLog.verboseFormat("ReaderAnnotationsAdapter.getFilter().performFiltering() [values size: %d]", filteredList.size());
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					final List<ReaderAnnotation> tmp = (List<ReaderAnnotation>)results.values;
					Logs.readerLog.verboseFormat("ReaderAnnotationsAdapter.getFilter().publishResults() [values size: %d]", tmp.size());
					// Swaps the visible list, then the notify call redraws rows from it.
					filteredAnnotations = tmp;
					notifyDataSetChanged();
				}
			};
		}

		@Override
		public final long getItemId(int position) {
			final ReaderAnnotation item = getItem(position);
			// Row ids come from annotation.id, which hasStableIds declares stable.
			return item.id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();
			ViewHolder holder;
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_annotation, parent, false);

				holder = new ViewHolder();
				holder.titleView = convertView.findViewById(R.id.annotation_title);
				holder.iconView = convertView.findViewById(R.id.annotation_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ReaderAnnotation annotation = getItem(position);
			// Falls back to the label when an annotation has no text.
			final String title = annotation.text != null ? annotation.text : annotation.label;

			// Stays 0 for any other type, so the row shows no icon.
			int iconResId = 0;
			if (annotation.type == ReaderAnnotation.Type.BOOKMARK) {
				iconResId = R.drawable.ab_ic_bookmark;
			} else if (annotation.type == ReaderAnnotation.Type.NOTE) {
				iconResId = R.drawable.ab_ic_notes;
			} else if (annotation.type == ReaderAnnotation.Type.HIGHLIGHT) {
				iconResId = R.drawable.annotations_ic_marker;
			}

			holder.titleView.setText(title);
			holder.iconView.setImageResource(iconResId);
			return convertView;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The position indexes the filtered list; the Open and Delete items are handled in
			// onContextItemSelected.
			final int listContextItemPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			if(getItem(listContextItemPosition) != null) {
				menu.setHeaderTitle(getItem(listContextItemPosition).label);
				menu.add(Menu.NONE, R.id.action_open_item, Menu.NONE, "Open");
				menu.add(Menu.NONE, R.id.action_delete_item, Menu.NONE, "Delete");
			}
		}

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A plain tap opens the annotation at once, with no menu.
			openAnnotation(getItem(position));
		}

	}

}
