/*
 * Contract for a source of virtual file-system nodes. A provider navigates from the root, lists
 * children asynchronously as an Observable, and converts nodes to and from encoded ids. Its
 * download method fetches a file into a target file, emitting DownloadProgress values along the
 * way. The id defaults to the display name, and both the encoded form and the stored path default
 * to getNodeId. NODE_COMPARATOR gives listings a shared order.
 */
package com.evderio.ebookreader.clouds.virtualfs;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import java8.util.Optional;

import rx.Observable;

public interface FSProvider {
    // Directories first, then by title ignoring case
    Comparator<FSNode> NODE_COMPARATOR = (a, b) -> {
        // b's directory flag is compared with a's, which puts directories first. For a directory a
        // and a file b, false.compareTo(true) is negative, so a sorts first.
        int compare = Boolean.valueOf(b.getType() == FSNode.Type.DIR).compareTo(a.getType() == FSNode.Type.DIR);
        if (compare == 0)
            compare = a.getTitle().compareToIgnoreCase(b.getTitle());
        return compare;
    };

    class DownloadProgress implements Serializable {
        public static int instanceCount;

        public long current;
        public long total;

        private DownloadProgress(long current, long total) {
            this.current = current;
            this.total = total;
        }

        public static DownloadProgress createUnknown() {
            // A total of -1 marks an unknown size. isUnknown tests for any negative total.
            return new DownloadProgress(0, -1);
        }

        public static DownloadProgress of(long current, long total) {
            return new DownloadProgress(current, total);
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }

        public boolean isUnknown() {
            return total < 0;
        }

        public float getPercent() {
            // current is cast to float before dividing. For example, 512 of 2048 gives 25.0. A
            // total of 0 yields infinity or NaN rather than an exception.
            return (float) current / total * 100.0F;
        }

        @Override
        public String toString() {
            // With an unknown total, only the bytes so far are shown. Otherwise the output has the
            // form "x / y (25%)".
            if (isUnknown())
                return UtilsString.formatBytes(current);
            return UtilsString.format("%s / %s (%.0f%%)", UtilsString.formatBytes(current), UtilsString.formatBytes(total), getPercent());
        }
    }

    String getDisplayName();

    /**
     * The provider id stored with downloads and books; it is the display name, as in
     * FSProviders.findById.
     */
    default String getId() {
        return getDisplayName();
    }

    /**
     * Encoded form of a node, as stored in the download queue.
     */
    default String encode(FSNode node) {
        return getNodeId(node);
    }

    /**
     * Source of a node as stored in the books table: its encoded node id.
     */
    default String getPath(FSNode node) {
        return getNodeId(node);
    }

    String getNodeId(FSNode node);

    FSNode getRoot();

    FSNode getNode(EncodedFsNode id);

    FSNode getParent(FSNode node);

    FSNode findNode(String path);

    String getNodePath(FSNode node);

    Observable<? extends FSNode> listChildren(FSNode node);

    Optional<File> getLocalFile(String filename);

    boolean isDownloaded(FSNode fileNode);

    Observable<DownloadProgress> download(EncodedFsNode fileNodeId, File targetFile, EbooksComCommands.CancellationNotifier abortNotifier);

    String toEncodedName(String name);

    Optional<ReaderBookMetadata> getBookMetadata(EncodedFsNode fileNodeId);
}
