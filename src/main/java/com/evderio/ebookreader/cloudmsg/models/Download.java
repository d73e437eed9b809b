/*
 * Download notification model pairing fixed data (timestamp, encoded node, and base data from the
 * download factory) with a state and progress that callers update as the transfer runs.
 */
package com.evderio.ebookreader.cloudmsg.models;

import androidx.annotation.DrawableRes;

import com.evderio.ebookreader.cloudmsg.R;

import java.util.Locale;

public class Download extends NotificationInfo {
    public final long timestamp;
    public final String encodedCompositeNode;

    /**
     * Null until setState or setProgress is first called, while progress starts at 0.
     */
    private State state;
    private int progress;

    public Download(int notificationID,
                    long timestamp,
                    String title,
                    String message,
                    String encodedCompositeNode) {
        super(NotificationBaseData.createDownloadData(notificationID, title, message));
        this.timestamp = timestamp;
        this.encodedCompositeNode = encodedCompositeNode;
    }

    public int getProgress() {
        return progress;
    }

    public State getState() {
        return state;
    }

    public Download setState(State state) {
        this.state = state;
        return this;
    }

    /**
     * Every progress update also switches the state to DOWNLOADING, replacing ERROR or COMPLETED,
     * so a final state must be set after the last progress call.
     */
    public Download setProgress(int progress) {
        this.progress = progress;
        this.state = State.DOWNLOADING;
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[NotificationBaseData: %s; encodedCompositeNode: %s; state: %s]",
                this.baseData, encodedCompositeNode, state);
    }

    /**
     * Each state carries the drawable used as its notification icon.
     */
    public enum State {
        ERROR(R.drawable.notif_ic_download_failed),
        COMPLETED(R.drawable.notif_ic_download_success),
        DOWNLOADING(R.drawable.notif_ic_downloading);

        @DrawableRes
        private int iconRes;

        State(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
        }
    }
}
