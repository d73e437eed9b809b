/*
 * Builds the launch intent for ReaderActivity by packing the book, reader plugin, app plugin and
 * build info into one Bundle keyed by IntentKeys names. Static getters read each value back from
 * those extras. saveBookPosition writes a new position into the book already stored in such a
 * bundle. init passes PrefsHelper the application context of whatever context it is given.
 */
package com.evderio.ebookreader.readers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evderio.ebookreader.readers.constants.IntentKeys;
import com.evderio.ebookreader.readers.listeners.BaseReaderAnnotationsListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSearchListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSliderMenuListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.preferences.PrefsHelper;
import com.evderio.ebookreader.readers.ui.ReaderActivity;

public class Readers {

	public static void init(Context context) {
		PrefsHelper.setAppContext(context.getApplicationContext());
	}

	public static AppReaderBook getBook(Bundle extras) {
		// Returns null when no book is stored. A value of another type under this key throws
		// ClassCastException.
		return (AppReaderBook) extras.getSerializable(IntentKeys.BOOK.name());
	}

	public static String getBuildInfo(Bundle extras) {
		return extras.getString(IntentKeys.BUILD_INFO.name());
	}

	@SuppressWarnings("unchecked")
	public static <
			ReaderFragment extends com.evderio.ebookreader.readers.plugins.ReaderFragment,
			SliderMenuListener extends BaseReaderSliderMenuListener,
			AnnotationsListener extends BaseReaderAnnotationsListener,
			SettingsListener extends BaseReaderSettingsPluginListener,
			SearchListener extends BaseReaderSearchListener
	>
	ReaderPlugin<ReaderFragment, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener>
		getReaderPlugin(Bundle extras) {
		// The cast is unchecked because generics are erased. The caller picks the type arguments,
		// and a mismatch shows up only where the plugin's typed members are used.
		return (ReaderPlugin<ReaderFragment, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener>)
				extras.getSerializable(IntentKeys.READER_PLUGIN.name());
	}

	public static AppPlugin getAppPlugin(Bundle extras) {
		return (AppPlugin) extras.getSerializable(IntentKeys.APP_PLUGIN.name());
	}

	public static void startReader(Activity callingActivity, int requestCode, String buildInfo, AppReaderBook book, ReaderPlugin readerPlugin, AppPlugin appPlugin) {
		// The whole file path is percent-encoded before parsing, so it becomes one opaque URI
		// string. For example, "/books/a b.epub" becomes "%2Fbooks%2Fa%20b.epub".
		Intent readerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.encode(book.filePath)),
				callingActivity, ReaderActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable(IntentKeys.BOOK.name(), book);
		extras.putSerializable(IntentKeys.READER_PLUGIN.name(), readerPlugin);
		extras.putSerializable(IntentKeys.APP_PLUGIN.name(), appPlugin);
		extras.putString(IntentKeys.BUILD_INFO.name(), buildInfo);
		readerIntent.putExtras(extras);
		// If a ReaderActivity is already in the task, CLEAR_TOP removes the activities above it
		// instead of stacking another reader on top.
		readerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		callingActivity.startActivityForResult(readerIntent, requestCode);
	}

	/**
	 * Does nothing when the bundle holds no book. The book is put back after changing its position
	 * so that the bundle holds the updated object.
	 */
	public static void saveBookPosition(Bundle extras, PositionTextCursor currentPosition) {
		AppReaderBook book = ((AppReaderBook) extras.getSerializable(IntentKeys.BOOK.name()));
		if (book != null) {
			book.position = currentPosition;
			extras.putSerializable(IntentKeys.BOOK.name(), book);
		}
	}

}
