/*
 * Holds one download entry: title, file-system node, state, error reason, progress, sizes and the
 * time it was added. Its identity is the key, which is set after construction. equals compares
 * keys ignoring case, and getStableId hashes the key. The shorter constructors chain to the
 * five-argument one and fill the date with the current time in milliseconds.
 */
package com.evderio.ebookreader.getbooks.models;

import android.text.format.DateFormat;

import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.utils.UtilsString;

import java.util.Calendar;

import java8.util.Optional;

public class Item {
    private String key;
    private String title;
    private long downloadedSize;
    private long totalSize;
    private FSNode node;
    private float progress;
    /**
     * When set, the override wins over the node's icon in getIcon. Calling setIconOverride(null)
     * clears it.
     */
    private Optional<String> iconOverride = Optional.empty();
    private ItemState state;
    private ErrorReason errorReason;
    private long dateAdded;

    public enum ItemState {
        QUEUED, DOWNLOADED, ERROR
    }

    public Item(String title, FSNode node, ItemState state) {
        this(title, node, state, null);
    }

    public Item(String title, FSNode node, ItemState state, ErrorReason errorReason) {
        this(title, node, state, errorReason, Calendar.getInstance().getTimeInMillis());
    }

    public Item(String title, FSNode node, ItemState state, ErrorReason errorReason, long dateAdded) {
        this.title = title;
        this.node = node;

        // A null state is stored as ERROR with reason UNKNOWN. An explicit non-null errorReason
        // passed to the constructor still replaces UNKNOWN below.
        if (state == null) {
            this.state = ItemState.ERROR;
            this.errorReason = ErrorReason.UNKNOWN;
        } else {
            this.state = state;
        }

        this.dateAdded = dateAdded;
        // A null reason leaves UNKNOWN in place after a null state, or leaves the field null
        // otherwise, in which case hasError returns false.
        if (errorReason != null) {
            this.errorReason = errorReason;
        }
    }

    public Optional<String> getIcon() {
        if (iconOverride.isPresent()) {
            return iconOverride;
        }

        return node.getIcon();
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDownloadedSizeText() {
        return UtilsString.formatSize(downloadedSize);
    }

    public String getDateText() {
        return DateFormat.format("M.dd.y h:mma", dateAdded).toString();
    }

    @Override public boolean equals(Object object) {
        if (!(object instanceof Item)) {
            return false;
        }

        Item other = (Item)object;

        // String.valueOf turns a null key into the text "null", so two items with null keys are
        // equal.
        return String.valueOf(key).equalsIgnoreCase(other.key);
    }

    public String getTotalSizeText() {
        return UtilsString.formatSize(totalSize);
    }

    public FSNode getNode() {
        return node;
    }

    public float getProgress() {
        return progress;
    }

    public ErrorReason getErrorReason() {
        return errorReason;
    }

    public ItemState getState() {
        return state;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getStableId() {
        // The int hash is widened to long, so ids stay within int range. A null key hashes as the
        // text "null".
        return String.valueOf(key).hashCode();
    }

    public boolean hasError() {
        // This depends only on errorReason and not on state. setState leaves the reason untouched.
        return errorReason != null;
    }

    public boolean isQueued() {
        return state == ItemState.QUEUED;
    }

    /**
     * Clears progress and both sizes; state, error reason and date are kept.
     */
    public void resetProgress() {
        progress = 0;
        totalSize = 0L;
        downloadedSize = 0L;
    }

    public void setIconOverride(String icon) {
        this.iconOverride = Optional.ofNullable(icon);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setState(ItemState state) {
        this.state = state;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }
}
