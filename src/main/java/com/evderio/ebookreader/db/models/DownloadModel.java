/*
 * Holds one download record: a book id, source and target path, byte counts, chunk size, error
 * code, timestamps and a DownloadingState. The no-arg constructor stamps createdAt with the
 * current time and sets serverId, chunkSize and errorCode to -1. The three-argument constructor
 * adds the book, path and url and starts the state at DOWNLOADING. Several getters further down
 * return these same fields under other names.
 */
package com.evderio.ebookreader.db.models;

public class DownloadModel {

    /**
     * Each state carries a fixed numeric code for storage; NONE is 0 and is also the fallback for
     * unknown codes.
     */
    public enum DownloadingState {
        DOWNLOADING(1),
        DOWNLOADED(2),
        ERROR(3),
        QUERIED(4),
        NONE(0);
        public final long code;

        DownloadingState(long code) {
            this.code = code;
        }

        /**
         * Linear search over values(). Any code without a match, such as 5 or -1, yields NONE
         * rather than throwing.
         */
        public static DownloadingState fromCode(long code) {
            for (DownloadingState state : DownloadingState.values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            return NONE;
        }

        public long getCode() {
            return code;
        }
    }

    private long serverId;
    private long bookId;
    private String url;
    private String filePath;
    private long totalBytes;
    private long bytesDownloaded;
    private long chunkSize;
    private int errorCode;
    private long finishedAt;
    /**
     * Null after the no-arg constructor until setState is called; isActive then returns false.
     */
    private DownloadingState state;
    private long createdAt;

    public DownloadModel() {
        serverId = -1;
        chunkSize = -1;
        createdAt = System.currentTimeMillis();
        errorCode = -1;
    }

    /**
     * this() runs first, so createdAt and the -1 markers are already set before the given fields
     * are stored.
     */
    public DownloadModel(long bookId, String path, String url) {
        this();
        this.bookId = bookId;
        this.url = url;
        this.filePath = path;
        this.state = DownloadingState.DOWNLOADING;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public long getBookId() {
        return bookId;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getServerId() {
        return serverId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public DownloadingState getState() {
        return state;
    }

    /**
     * Any value other than -1 counts as an error, 0 included.
     */
    public boolean hasError() {
        return this.errorCode != -1;
    }

    /**
     * Queued or downloading.
     */
    public boolean isActive() {
        // DOWNLOADED, ERROR, NONE and a null state all give false.
        return state == DownloadingState.DOWNLOADING || state == DownloadingState.QUERIED;
    }

    /*
     * The names under which the download screens and the scheduler read the Downloads columns that
     * DownloadsContract keeps in this model: the FSProvider id (fs_provider_id) in filePath, the
     * encoded node (fs_node) in url, notification_id in errorCode, the error reason code (error) in
     * totalBytes and added_at in bytesDownloaded.
     */

    public String getProviderId() {
        return filePath;
    }

    public String getProviderKey() {
        return filePath;
    }

    public String getEncodedNode() {
        return url;
    }

    public String getNodeId() {
        return url;
    }

    public String getSource() {
        return url;
    }

    public int getNotificationId() {
        return errorCode;
    }

    /**
     * The long is narrowed to int, keeping only its low 32 bits; a value within int range, such as
     * 7, passes through unchanged.
     */
    public int getErrorReasonCode() {
        return (int) totalBytes;
    }

    public long getDateAdded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setState(DownloadingState state) {
        this.state = state;
    }

}
