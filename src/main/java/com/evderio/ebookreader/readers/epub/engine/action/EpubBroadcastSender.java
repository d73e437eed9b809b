/*
 * Static helpers that publish reader events as in-process broadcasts through
 * LocalBroadcastManager. Each sender picks an EpubActions value, packs any arguments into a Bundle
 * keyed by BundleKeys names, and passes both to broadcastAction. broadcastAction builds an Intent
 * using the action's name as its action string. Receivers must filter on that same name and read
 * extras under the same key names.
 */
package com.evderio.ebookreader.readers.epub.engine.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.readers.epub.engine.BundleKeys;
import com.evderio.ebookreader.readers.epub.engine.highlights.Highlight;
import com.evderio.ebookreader.readers.highlight.HighlightsMerger;
import com.evderio.ebookreader.utils.BundleBuilder;

import java.util.ArrayList;

public class EpubBroadcastSender {
    public static void sendBeginCalculatePages(Context context) {
        sendAction(context, EpubActions.BEGIN_CALCULATE_BOOK_PAGES);
    }
    public static void sendEndCalculatePages(Context context) {
        sendAction(context, EpubActions.END_CALCULATE_BOOK_PAGES);
    }

    public static void sendHighlightEndMoving(Context context) {
        sendAction(context, EpubActions.HIGHLIGHT_END_MOVING);
    }

    public static void sendHighlightStartMoving(Context context) {
        sendAction(context, EpubActions.HIGHLIGHT_START_MOVING);
    }

    /**
     * The URL is carried under EXTERNAL_URL.
     */
    public static void sendOpenExternalUrl(Context context, String externalUrl) {
        Bundle bundle = new BundleBuilder()
                .putString(BundleKeys.EXTERNAL_URL.name(), externalUrl)
                .build();

        sendActionWithBundle(context, EpubActions.OPEN_EXTERNAL_URL, bundle);
    }

    /**
     * Progress travels as a float under PROGRESS.
     */
    public static void sendPercentCalculating(Context context, float percent) {
        Bundle bundle = new BundleBuilder()
                .putFloat(BundleKeys.PROGRESS.name(), percent)
                .build();

        sendActionWithBundle(context, EpubActions.PERCENT_CALCULATING_PAGES, bundle);
    }

    /**
     * Spine index and percent within the spine are sent as two ints.
     */
    public static void sendPositionChanged(Context context, int spine, int spinePercent) {
        Bundle bundle = new BundleBuilder()
                .putInt(BundleKeys.SPINE_INDEX.name(), spine)
                .putInt(BundleKeys.SPINE_PERCENT.name(), spinePercent)
                .build();

        sendActionWithBundle(context, EpubActions.POSITION_CHANGED, bundle);
    }

    /**
     * Adds PAGE and UPDATE_LAST_BACK_ACTION to the position keys that sendPositionChanged uses.
     */
    public static void sendPositionChangedDramatically(Context context, int spine, int spinePercent, int page, boolean updateLastBackAction) {
        Bundle bundle = new BundleBuilder()
                .putInt(BundleKeys.SPINE_INDEX.name(), spine)
                .putInt(BundleKeys.SPINE_PERCENT.name(), spinePercent)
                .putInt(BundleKeys.PAGE.name(), page)
                .putBoolean(BundleKeys.UPDATE_LAST_BACK_ACTION.name(), updateLastBackAction)
                .build();

        sendActionWithBundle(context, EpubActions.POSITION_CHANGED_DRAMATICALLY, bundle);
    }

    /**
     * This request uses CURRENT_SPINE, not SPINE_INDEX, so receivers must read that key.
     */
    public static void sendRequestStoredHighlights(Context context, int spine) {
        Bundle bundle = new BundleBuilder()
                .putInt(BundleKeys.CURRENT_SPINE.name(), spine)
                .build();

        sendActionWithBundle(context, EpubActions.REQUEST_STORED_HIGHLIGHTS, bundle);
    }

    public static void sendEndHighlightMode(Context context) {
        sendAction(context, EpubActions.RESPONSE_END_HIGHLIGHT_MODE);
    }

    /**
     * The added highlight and the deleted list go in as Serializable extras, so Highlight objects
     * must be serializable to be sent.
     */
    public static void sendSaveHighlights(Context context, int spineIndex, Highlight highlight, ArrayList<Highlight> deletedOnes) {
        Bundle bundle = new BundleBuilder()
                .putInt(BundleKeys.CURRENT_SPINE.name(), spineIndex)
                .putSerializable(BundleKeys.ADDED_HIGHLIGHT.name(), highlight)
                .putSerializable(BundleKeys.DELETED_HIGHLIGHTS.name(), deletedOnes)
                .build();

        sendActionWithBundle(context, EpubActions.RESPONSE_SAVE_HIGHLIGHTS, bundle);
    }

    public static void sendStartHighlightMode(Context context) {
        sendAction(context, EpubActions.RESPONSE_START_HIGHLIGHT_MODE);
    }

    /**
     * A null bundle means the intent carries no extras.
     */
    private static void sendAction(Context context, EpubActions action) {
        broadcastAction(context, action.name(), null);
    }

    private static void sendActionWithBundle(Context context, EpubActions action, Bundle bundle) {
        broadcastAction(context, action.name(), bundle);
    }

    private static void broadcastAction(Context context, String action, Bundle bundle) {
        Intent intent = new Intent();

        intent.setAction(action);

        if(bundle != null) {
            intent.putExtras(bundle);
        }

        // LocalBroadcastManager queues the intent for receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The merge response is serialized under TEXT_RESPONSE, next to the spine index.
     */
    public static void sendTextsForHighlights(Context context, int spineIndex, HighlightsMerger.MergeTextResponse mergeTextResponse) {
        Bundle bundle = new BundleBuilder()
                .putSerializable(BundleKeys.TEXT_RESPONSE.name(), mergeTextResponse)
                .putInt(BundleKeys.SPINE_INDEX.name(), spineIndex)
                .build();

        sendActionWithBundle(context, EpubActions.RESPONSE_TEXTS_FOR_HIGHLIGHTS, bundle);
    }

    public static void sendReadingProgress(Context context, int globalPage) {
        Bundle bundle = new BundleBuilder()
                .putInt(BundleKeys.PAGE.name(), globalPage)
                .build();

        sendActionWithBundle(context, EpubActions.READING_PROGRESS, bundle);
    }

    /**
     * Unlike sendAction, this attaches an empty bundle, so the intent still carries an extras
     * bundle.
     */
    public static void sendScrollCompleted(Context context) {
        Bundle bundle = new BundleBuilder()
                .build();

        sendActionWithBundle(context, EpubActions.SCROLL_COMPLETED, bundle);
    }

    /**
     * The media URI travels as a string under MEDIA_URI.
     */
    public static void sendShowMediaPlayer(Context context, String mediaUri) {
        Bundle bundle = new BundleBuilder()
                .putString(BundleKeys.MEDIA_URI.name(), mediaUri)
                .build();

        sendActionWithBundle(context, EpubActions.SHOW_MEDIA_PLAYER, bundle);
    }
}
