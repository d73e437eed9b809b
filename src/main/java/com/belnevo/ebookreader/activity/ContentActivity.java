/*
 * Shows a book's table of contents as a list and returns the chosen entry to the caller.
 * startForResult packs the items into the launching intent, and onCreate reads them back into a
 * ChaptersAdapter. Then initGUI binds the adapter to the list and initListener wires the back
 * button and item clicks. A tapped entry's content string goes back as the PAGE_URL extra with
 * RESULT_OK, while the back button just finishes the screen.
 */
package com.belnevo.ebookreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.epub.dom.ncx.ContentItem;

import com.evderio.ebookreader.R;

import java.util.ArrayList;
import java.util.List;

public class ContentActivity extends FragmentActivity {

	private final Typeface mFont = Typeface.SERIF;

	private ChaptersAdapter mChaptersAdapter;

	private ListView mChaptersList;

	private ImageButton mBackButton;

	/**
	 * Copies the items into an ArrayList so the list can go into the intent as a Serializable
	 * extra under the CONTENT key, which onCreate reads back. The result arrives in the caller's
	 * onActivityResult under requestCode.
	 */
	public static void startForResult(Activity activity, int requestCode, List<ContentItem> content) {
		ArrayList<ContentItem> bookContent = new ArrayList<ContentItem>(content);
		final Intent contentIntent = new Intent(activity, ContentActivity.class);
		contentIntent.putExtra(BundleKeys.CONTENT.name(), bookContent);
		activity.startActivityForResult(contentIntent, requestCode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapters);

		final Intent intent = getIntent();
		if (intent != null) {
			// The adapter is built only when the CONTENT extra is present; otherwise
			// mChaptersAdapter stays null and initGUI leaves the list without an adapter.
			if (intent.getExtras().containsKey(BundleKeys.CONTENT.name())) {
				ArrayList<ContentItem> contentItems = (ArrayList<ContentItem>) intent.getExtras().getSerializable(
						BundleKeys.CONTENT.name());
				mChaptersAdapter = new ChaptersAdapter(contentItems);
			}
		}

		// initGUI must run before initListener, because the listeners are set on the button and
		// list view that initGUI looks up.
		initGUI();
		initListener();
	}

	private void initGUI() {

		// Styling back button
		mBackButton = (ImageButton) findViewById(R.id.button1);
		Drawable back = getResources().getDrawable(R.drawable.selector_action_panel_back);
		mBackButton.setImageDrawable(back);

		// Styling captions
		TextView caption = (TextView) findViewById(R.id.textViewCaption);
		caption.setText(getString(R.string.tab_caption_Contents));

		// Styling action panel
		findViewById(R.id.button2).setVisibility(View.INVISIBLE);

		// Setting up chapters' data
		mChaptersList = (ListView) findViewById(R.id.chaptersList);
		mChaptersList.setBackgroundResource(R.drawable.chapters_bg);

		if (mChaptersAdapter != null) {
			mChaptersList.setAdapter(mChaptersAdapter);
		}
	}

	private void initListener() {

		// actions for back button
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// handling chapter click
		mChaptersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes the adapter's list directly, and the entry's content string
				// is what the caller receives as the page URL.
				String url = mChaptersAdapter.getItem(position).getContent();
				Intent data = new Intent();
				data.putExtra(BundleKeys.PAGE_URL.name(), url);
				setResult(RESULT_OK, data);
				finish();

			}
		});
	}

	private class ChaptersAdapter extends BaseAdapter {

		private ArrayList<ContentItem> mContentItems;

		public ChaptersAdapter(ArrayList<ContentItem> content) {
			mContentItems = content;
		}

		@Override
		public int getCount() {
			return mContentItems.size();
		}

		@Override
		public ContentItem getItem(int position) {
			return mContentItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;

			// A new TextView is built only when there is no recycled view, and it gets its holder,
			// shadow and font once. The per-row fields below are set on every call because a
			// recycled view still carries another row's values.
			if (view == null) {
				view = new TextView(ContentActivity.this);
				ItemHolder holder = new ItemHolder();
				holder.captionTextView = view;
				view.setTag(holder);
				view.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
				holder.captionTextView.setTypeface(mFont);
			}

			ItemHolder holder = (ItemHolder) view.getTag();
			final ContentItem tocItem = mContentItems.get(position);
			// Odd positions (1, 3, ...) take chapter_even_item and even positions (0, 2, ...) take
			// chapter_odd_item, so row backgrounds alternate.
			holder.captionTextView.setBackgroundResource(position % 2 > 0 ? R.drawable.chapter_even_item
					: R.drawable.chapter_odd_item);
			holder.captionTextView.setText(tocItem.getText());
			holder.captionTextView.setTextColor(getResources().getColor(R.color.r2_text_enabled));
			// Indent grows with depth: depth 0 gives 20 px of left padding, and depth 2 gives
			// 2*10+20 = 40 px.
			holder.captionTextView.setPadding(tocItem.getDepthLevel() * 10 + 20, 15, 5, 15);
			holder.captionTextView.setHorizontallyScrolling(true);
			holder.captionTextView.setMaxLines(1);
			holder.captionTextView.setEllipsize(TextUtils.TruncateAt.END);

			return view;
		}

		private class ItemHolder {
			TextView captionTextView;
		}
	}
}
