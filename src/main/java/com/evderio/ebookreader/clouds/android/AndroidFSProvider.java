/*
 * Exposes the device's local storage as an FSProvider whose node ids are absolute file paths.
 * findNode turns a non-empty path into a file node and an empty one into the shared root, whose
 * children are the storage locations found by AndroidRootFSNode. listChildren reads a directory on
 * subscription, keeping only directories and supported book files that are not excluded, sorted by
 * FSProvider.NODE_COMPARATOR. Local files count as downloaded, so download emits a single unknown
 * progress and metadata is always empty.
 */
package com.evderio.ebookreader.clouds.android;

import android.content.Context;
import android.text.TextUtils;

import com.evderio.ebookreader.BookTypeTester;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.virtualfs.EncodedFsNode;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;

import java.io.File;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.Subscriber;

public class AndroidFSProvider implements FSProvider {
    /**
     * Built once per provider; getRoot and findNode with an empty id both return this instance.
     */
    private AndroidRootFSNode rootNode;

    public AndroidFSProvider(Context context) {
        this.rootNode = new AndroidRootFSNode(context);
    }

    @Override
    public FSNode getRoot() {
        return rootNode;
    }

    @Override
    public String getDisplayName() {
        return "android";
    }

    @Override
    public String toEncodedName(String str) {
        // Returns only the extension, so "book.epub" gives "epub" and a name without a dot gives
        // "".
        return FilenameUtils.getExtension(str);
    }

    @Override
    public String getNodeId(FSNode node) {
        // The root and any other node type get an empty id, which findNode maps back to the root.
        if (node instanceof AndroidFSNode) {
            return toFile(node).getAbsolutePath();
        }
        return "";
    }

    @Override
    public String getNodePath(FSNode node) {
        if (node instanceof AndroidRootFSNode) {
            return "/";
        }
        if (node instanceof AndroidFSNode) {
            return ((AndroidFSNode) node).getFile().getAbsolutePath();
        }

        return null;
    }

    @Override
    public Optional<ReaderBookMetadata> getBookMetadata(EncodedFsNode book) {
        return Optional.empty();
    }

    @Override
    public FSNode getParent(FSNode node) {
        if (node instanceof AndroidFSNode) {
            AndroidFSNode myNode = (AndroidFSNode) node;
            // A top-level storage node's parent is the root; otherwise the parent is the storage
            // node whose directory directly holds the file, or else a new node for the file's
            // parent directory.
            if (rootNode.containsNode(myNode)) {
                return rootNode;
            }
            return rootNode.findParent(myNode).orElse(new AndroidFSNode(myNode.getFile().getParentFile()));
        }
        return null;
    }

    @Override
    public FSNode getNode(EncodedFsNode node) {
        return findNode(node.getValue());
    }

    @Override
    public Optional<File> getLocalFile(String nodePath) {
        // Node paths are absolute file paths, so the path is wrapped as it is, without checking
        // that the file exists.
        return Optional.of(new File(nodePath));
    }

    @Override
    public boolean isDownloaded(FSNode node) {
        return node instanceof AndroidFSNode || node instanceof AndroidRootFSNode;
    }

    @Override
    public FSNode findNode(String nodeId) {
        // Null and empty ids both mean the root.
        if (TextUtils.isEmpty(nodeId)) {
            return rootNode;
        }
        return new AndroidFSNode(nodeId);
    }

    @Override
    public Observable<? extends FSNode> listChildren(FSNode dir) {
        // Nothing is read until subscription, and each subscriber triggers its own directory
        // listing.
        return Observable.create(subscriber -> emitChildren(dir, subscriber));
    }

    @Override
    public Observable<DownloadProgress> download(EncodedFsNode node, File localDir, EbooksComCommands.CancellationNotifier cancellationNotifier) {
        return Observable.just(DownloadProgress.createUnknown());
    }

    private File toFile(FSNode node) {
        if (node instanceof AndroidFSNode) {
            return ((AndroidFSNode) node).getFile();
        }
        return null;
    }

    // Hidden files and the "Android" folder holding a "data" directory are not listed
    private boolean isExcluded(File file) {
        return file.isHidden() ||
                "Android".equals(file.getName()) && file.isDirectory() && file.listFiles((dir, name) -> isDataDir(dir, name)).length > 0;
    }

    private static boolean isDataDir(File dir, String name) {
        return "data".equals(name);
    }

    private boolean isBrowsable(File file) {
        return (file.isDirectory() || BookTypeTester.isSupportedBook(file.getName())) && !isExcluded(file);
    }

    /**
     * File nodes list their directory, while the root emits its storage nodes unfiltered and
     * unsorted. listFiles returns null for unreadable or non-directory files, and then nothing is
     * emitted. onCompleted follows either branch, so an empty or unreadable directory, or an
     * unknown node type, still completes.
     */
    private void emitChildren(FSNode node, Subscriber subscriber) {
        File file = toFile(node);
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                RefStreams.of(files)
                        .filter(child -> isBrowsable(child))
                        .map(AndroidFSNode::new)
                        .sorted(FSProvider.NODE_COMPARATOR)
                        .forEach(subscriber::onNext);
            }
        } else {
            if (node instanceof AndroidRootFSNode) {
                StreamSupport
                        .stream(((AndroidRootFSNode) node).getNodes())
                        .forEach(subscriber::onNext);
            }
        }
        subscriber.onCompleted();
    }
}
