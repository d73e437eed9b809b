/*
 * Sends every reader event and request as an Android broadcast. Each public static method takes
 * its action string from the name() of an Inbox or Outbox enum constant. It optionally fills a
 * Bundle whose keys are BundleKeys constant names, then hands both to the private sendBroadcast.
 * That method wraps them in an Intent limited to the app's own package. The class holds no state.
 * Receivers match on the enum name strings, so renaming a constant changes the action they must
 * listen for.
 */
package biz.valnonix.epub3reader.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.action.EpubActions.Inbox;
import biz.valnonix.epub3reader.action.EpubActions.Outbox;
import biz.valnonix.epub3reader.highlights.Highlight;
import biz.valnonix.epub3reader.utils.ColorUtils;
import biz.valnonix.epub3reader.utils.ELog;

import java.util.ArrayList;

public class EpubBroadcastSender {
	/**
	 * Both colors go through ColorUtils.toStringRGB first, so receivers read strings, not ints,
	 * under TEXT_COLOR and BACK_COLOR.
	 */
	public static void setTextAndBackColors(Context context, int color, int backColor) {
		String action = Inbox.FONT_SETTINGS_ACTION.name();
		Bundle bundle = new Bundle();
		bundle.putString(BundleKeys.TEXT_COLOR.name(), ColorUtils.toStringRGB(color));
		bundle.putString(BundleKeys.BACK_COLOR.name(), ColorUtils.toStringRGB(backColor));
		sendBroadcast(context, action, bundle);
	}
	
	public static void setFontType(Context context, String fontName) {
		String action = Inbox.FONT_TYPE_ACTION.name();
		Bundle bundle = new Bundle();
		bundle.putString(BundleKeys.FONT_TYPE.name(), fontName);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * The size is stored with putFloat, so the receiver must read it with getFloat under
	 * FONT_SIZE.
	 */
	public static void setFontSize(Context context, float fontSize) {
		String action = Inbox.FONT_SIZE_ACTION.name();
		Bundle bundle = new Bundle();
		bundle.putFloat(BundleKeys.FONT_SIZE.name(), fontSize);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * The three highlight-mode requests carry no extras and go through the one-argument
	 * sendBroadcast overload with a null bundle.
	 */
	public static void requestToStartHighlight(Context context) {
		String action = Inbox.REQUEST_TO_START_HIGHLIGHT_MODE.name();
		sendBroadcast(context, action);
	}
	
	public static void requestToCancelHighlight(Context context) {
		String action = Inbox.REQUEST_TO_CANCEL_HIGHLIGHT_MODE.name();
		sendBroadcast(context, action);
	}
	
	public static void requestToSaveHighlight(Context context) {
		String action = Inbox.REQUEST_TO_SAVE_HIGHLIGHT.name();
		sendBroadcast(context, action);
	}
	
	public static void responseStartHighlightMode(Context context) {
		String action = Outbox.RESPONSE_START_HIGHLIGHT_MODE.name();
		sendBroadcast(context, action);
	}
	
	public static void responseEndHighlightMode(Context context) {
		String action = Outbox.RESPONSE_END_HIGHLIGHT_MODE.name();
		sendBroadcast(context, action);
	}
	
	/**
	 * The request carries only the spine index under CURRENT_SPINE. responseStoredHighlight sends
	 * the same key back alongside the list, so a receiver can tell which spine the highlights
	 * belong to.
	 */
	public static void requestStoredHighlight(Context context, int currentSpine) {
		String action = Outbox.REQUEST_STORED_HIGHLIGHTS.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.CURRENT_SPINE.name(), currentSpine);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * The list is stored with putSerializable, so receivers get it back from getSerializable and
	 * must cast it to ArrayList<Highlight>.
	 */
	public static void responseStoredHighlight(Context context, int currentSpine, ArrayList<Highlight> highlights) {
		String action = Inbox.RESPONSE_STORED_HIGHLIGHTS.name();
		Bundle bundle = new Bundle();
		bundle.putSerializable(BundleKeys.STORED_HIGHLIGHTS.name(), highlights);
		bundle.putInt(BundleKeys.CURRENT_SPINE.name(), currentSpine);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * The caller's bundle is forwarded unchanged. If it is null, the broadcast goes out with no
	 * extras.
	 */
	public static void responseSaveHighlight(Context context, Bundle bundle) {
		ELog.v(55273, "save highlights responseSaveHighlight()");
		String action = Outbox.RESPONSE_SAVE_HIGHLIGHTS.name();
		sendBroadcast(context, action, bundle);
	}
	
	public static void tapOnMenuZone(Context context) {
		String action = Outbox.TAP_MENU_ZONE_ACTION.name();
		sendBroadcast(context, action);
	}

	/**
	 * Sends a bare action with no extras, like the other signal-only methods.
	 */
	public static void getGooglePlus(Context context) {
		String action = Outbox.GET_GOOGLE_PLUS_ACTION.name();
		sendBroadcast(context, action);		
	}
	
	/**
	 * SPINE_INDEX is shared with goToPosition, goToPage and positionChanged. Receivers tell these
	 * apart by action, not by key.
	 */
	public static void spineLoaded(Context context, int spineIndex) {
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.SPINE_INDEX.name(), spineIndex);
		String action = Inbox.SPINE_LOADED.name();
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * The pattern string is passed as is under SEARCH_PATTERN.
	 */
	public static void setSearchPattern(Context context, String searchPattern) {
		String action = Outbox.SET_SEARCH_PATTERN.name();
		Bundle bundle = new Bundle();
		bundle.putString(BundleKeys.SEARCH_PATTERN.name(), searchPattern);
		sendBroadcast(context, action, bundle);
	}
	
	public static void goToUrl(Context context, String url) {
		String action = Inbox.GO_TO_URL.name();
		Bundle bundle = new Bundle();
		bundle.putString(BundleKeys.PAGE_URL.name(), url);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * The PROGRESS key is also used by percentCalculatingPages and positionChangedDramatically,
	 * each under its own action.
	 */
	public static void goToProgress(Context context, int progress) {
		String action = Inbox.GO_TO_PROGRESS.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.PROGRESS.name(), progress);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * A position is three ints: spine index, node index and character index, each under its own
	 * key.
	 */
	public static void goToPosition(Context context, int spineIndex, int nodeIndex, int charIndex) {
		String action = Inbox.GO_TO_POSITION.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.SPINE_INDEX.name(), spineIndex);
		bundle.putInt(BundleKeys.NODE_INDEX.name(), nodeIndex);
		bundle.putInt(BundleKeys.CHAR_INDEX.name(), charIndex);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * updateLast is stored under UPDATE_LAST_BACK_ACTION. positionChangedDramatically writes the
	 * same key.
	 */
	public static void goToPage(Context context, int spineIndex, int spinePercent, boolean updateLast) {
		String action = Inbox.GO_TO_PAGE.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.SPINE_INDEX.name(), spineIndex);
		bundle.putInt(BundleKeys.SPINE_PERCENT.name(), spinePercent);
		bundle.putBoolean(BundleKeys.UPDATE_LAST_BACK_ACTION.name(), updateLast);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * This method and endCalculateBookPages send bare actions and log under the same ELog tag,
	 * 1014. Progress in between goes through percentCalculatingPages.
	 */
	public static void beginCalculateBookPages(Context context) {
		String action = Outbox.BEGIN_CALCULATE_BOOK_PAGES.name();
		ELog.v(1014, "beginCalculateBookPages");
		sendBroadcast(context, action);
	}
	
	public static void endCalculateBookPages(Context context) {
		String action = Outbox.END_CALCULATE_BOOK_PAGES.name();
		ELog.v(1014, "endCalculateBookPages");
		sendBroadcast(context, action);
	}
	
	public static void percentCalculatingPages(Context context, int progress) {
		String action = Outbox.PERCENT_CALCULATING_PAGES.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.PROGRESS.name(), progress);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * READING_PROGRESS and SELECT_PAGE both use the PAGE key, so only the action separates an
	 * outgoing page report from a page-selection request.
	 */
	public static void setReadingProgress(Context context, int page) {
		String action = Outbox.READING_PROGRESS.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.PAGE.name(), page);
		sendBroadcast(context, action, bundle);
	}
	
	public static void selectPage(Context context, int page) {
		String action = Inbox.SELECT_PAGE.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.PAGE.name(), page);
		sendBroadcast(context, action, bundle);
	}
	
	public static void positionChanged(Context context, int spineIndex, int spinePercent) {
		String action = Outbox.POSITION_CHANGED.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.SPINE_INDEX.name(), spineIndex);
		bundle.putInt(BundleKeys.SPINE_PERCENT.name(), spinePercent);
		sendBroadcast(context, action, bundle);
	}
	
	/**
	 * Carries the same spine index and percent as positionChanged, plus progress, a summary string
	 * and the UPDATE_LAST_BACK_ACTION flag.
	 */
	public static void positionChangedDramatically(Context context, int spineIndex, int spinePercent, int progress,
			String summary, boolean updateLast) {
		String action = Outbox.POSITION_CHANGED_DRAMATICALLY.name();
		Bundle bundle = new Bundle();
		bundle.putInt(BundleKeys.SPINE_INDEX.name(), spineIndex);
		bundle.putInt(BundleKeys.SPINE_PERCENT.name(), spinePercent);
		bundle.putInt(BundleKeys.PROGRESS.name(), progress);
		bundle.putString(BundleKeys.SUMMARY.name(), summary);
		bundle.putBoolean(BundleKeys.UPDATE_LAST_BACK_ACTION.name(), updateLast);
		sendBroadcast(context, action, bundle);
	}
	
	public static void showMediaPlayer(Context context, String mediaUri) {
		String action = Outbox.SHOW_MEDIA_PLAYER.name();
		Bundle bundle = new Bundle();
		bundle.putString(BundleKeys.MEDIA_URI.name(), mediaUri);
		sendBroadcast(context, action, bundle);
	}
	
	public static void redownloadBookDialog(Context context) {
		String action = Outbox.REDOWNLOAD_BOOK_DIALOG.name();
		sendBroadcast(context, action);
	}
	
	public static void redownloadBook(Context context) {
		String action = Outbox.REDOWNLOAD_BOOK.name();
		sendBroadcast(context, action);
	}
	
	public static void close(Context context) {
		String action = Outbox.CLOSE.name();
		sendBroadcast(context, action);
	}

	
	/**
	 * Overload for actions that have no extras. It delegates with a null bundle so that all
	 * broadcasts share one code path.
	 */
	private static void sendBroadcast(Context context, String action) {
		sendBroadcast(context, action, null);
	}
	
	/**
	 * The Intent names no component and is matched only by action. The setPackage call restricts
	 * delivery to receivers in this application's package.
	 */
	private static void sendBroadcast(Context context, String action, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(context.getPackageName());
		// The null check lets bundle-less actions send an Intent carrying only the action and the
		// package.
		if(bundle != null) intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
}
