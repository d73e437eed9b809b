/*
 * Static helpers that start activities from intents without letting a failed start escape to the
 * caller. Each public method builds an intent and routes it through startActivity, which returns
 * true on success and false after logging the failure.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evderio.ebookreader.R;

public final class ActivityUtils {


    private ActivityUtils() {
    }

    /**
     * Logs the intent's action and data URI, with "null" standing in for a missing URI or intent,
     * so the failed target can be identified.
     */
    private static void logStartFailure(Exception e, Intent intent) {

        if (intent != null) {
        	
            final String uri = (intent.getData() != null) ? intent.getData().toString() : null;
            SLog.rootLog.errorThrowableMessage(e, "Cannot start activity. Action: " + intent.getAction() + ", uri: " + uri);
        }
        else
            SLog.rootLog.errorThrowableMessage(e, "Cannot start activity. Intent is null");
    }

    public static boolean startActivity(Context context, Intent intent) {
        return tryStartActivity(context, intent);
    }

    /**
     * Any exception thrown while starting, such as no activity matching the intent, is logged and
     * reported as false instead of being rethrown.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            logStartFailure(e, intent);
        }

        return false;
    }

    public static boolean sendFeedbackEmail(Context context) {

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient
        // and subject come from string resources.
        Intent feedbackEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        feedbackEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.accessibility_feedback_email) });
        feedbackEmailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.accessibility_feedback_email_subject));
        return startActivity(context, feedbackEmailIntent);

    }

    /**
     * Accessibility feedback is sent through the same email intent as general feedback.
     */
    public static boolean openAccessibilityFeedback(Context context) {
        return sendFeedbackEmail(context);
    }

    /**
     * Opens any URI with ACTION_VIEW; the result is false when nothing could handle it.
     */
    public static boolean openUri(Context context, Uri uri) {

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return startActivity(context, intent);

    }


}
