/*
 * Hosts one of two collection screens, chosen by the integer mode in the launching intent: the
 * collection manager or the per-book selection list. The static starters write that mode, and for
 * selection the book ID, as extras. onCreate reads them back and reuses a fragment already
 * restored under the mode's tag, or adds a new one to the container. It rejects any other mode.
 */
package com.evderio.ebookreader.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BaseActivity;
import com.evderio.ebookreader.constants.BundleKeys;

import java.security.InvalidParameterException;

public class CollectionsActivity extends BaseActivity {

	// Modes of activity - defines what we need to do now.
	// The collection manager is default.
	public static final int MODE_MANAGING = 0x0;
	// The book-collection mapping selector
	public static final int MODE_SELECTION = 0x1;

	/**
	 * Opens the manager screen; onCreate also falls back to this mode when the intent has no mode
	 * extra.
	 */
	public static void startManagingScreen(Context context) {
		Intent intent = new Intent(context, CollectionsActivity.class);
		intent.putExtra(BundleKeys.MODE.name(), CollectionsActivity.MODE_MANAGING);
		context.startActivity(intent);
	}
	
	// Start selection dialog activity. The book ID should be passed
	public static void startSelectionScreen(Context context, long bookID) {
		Intent intent = new Intent(context, CollectionsActivity.class);
		intent.putExtra(BundleKeys.MODE.name(), CollectionsActivity.MODE_SELECTION);
		intent.putExtra(BundleKeys.BOOK.name(), bookID);
		context.startActivity(intent);
	}

	private String mFragmentTag;
	private Fragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Set caption
		((TextView) findViewById(R.id.textViewCaption)).setText("Manage collections");
		// Initialize the fragment
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		// A missing extra yields MODE_MANAGING, while a value such as 0x2 matches neither case and
		// leaves mFragment null.
		int mode = getIntent().getIntExtra(BundleKeys.MODE.name(), MODE_MANAGING);
		switch (mode) {
		case MODE_MANAGING: {
			// Try to restore fragment
			mFragmentTag = CollectionsManagingFragment.TAG;
			// After the activity is recreated, the fragment manager already holds the fragment
			// under this tag, so adding a new one would stack a duplicate in the container.
			Fragment fr = getSupportFragmentManager().findFragmentByTag(mFragmentTag);
			if (fr != null) {
				mFragment = fr;
			} else {
				mFragment = CollectionsManagingFragment.newInstance();
				tr.add(R.id.container, mFragment, mFragmentTag);
			}
			break;
		}
		case MODE_SELECTION: {
			// Get the book id
			final long bookID = getIntent().getLongExtra(BundleKeys.BOOK.name(), 0);
			// Try to restore fragment
			mFragmentTag = "CollectionsSelection";
			Fragment fr = getSupportFragmentManager().findFragmentByTag(mFragmentTag);
			if (fr != null) {
				mFragment = fr;
			} else {
				// If the intent carried no book extra, the ID passed here is 0.
				mFragment = CollectionsSelectionFragment.newInstance(this, bookID);
				tr.add(R.id.container, mFragment, mFragmentTag);
			}
			break;
		}
		}
		// Commits even when no case matched; the transaction is then empty.
		tr.commit();

		// If the fragment is not found
		if (mFragment == null) {
			// Thrown from onCreate, so an unsupported mode ends the activity's creation with this
			// exception.
			throw new InvalidParameterException("This activity doesn't support such mode.");
		}
	}
}
