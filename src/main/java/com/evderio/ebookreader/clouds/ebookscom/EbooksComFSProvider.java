/*
 * Serves one fixed root whose children are the account's books, loaded through EbooksComCommands.
 * Every other lookup goes through findBook, which checks that the string parses as a book id
 * before it reads the cached book. Node ids and paths round-trip: a book's id is its unique id,
 * and findNode turns that id back into a node, while the root's empty id leads back to the root.
 * Downloads and covers go through EbooksComCommands, and metadata blocks until the cover has
 * loaded.
 */
package com.evderio.ebookreader.clouds.ebookscom;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.virtualfs.EncodedFsNode;
import com.evderio.ebookreader.clouds.virtualfs.FSBaseNode;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import java8.util.Optional;
import java8.util.function.Supplier;

import rx.Observable;

/**
 * The bought books of the signed-in store account as a one-level file system: the root lists the
 * books (from the cache, refreshed from the store when stale), and each book downloads from its
 * validated link.
 */
public class EbooksComFSProvider implements FSProvider {

    public enum SortType {
        NONE,
        INVOICE_ID,
        AUTHOR,
        TITLE,
    }

    private static final int COVER_SIZE = 600;

    private final Context context;
    private final Supplier<Long> accountId;
    private final FSNode root = new RootNode();

    public EbooksComFSProvider(Context context, Supplier<Long> accountId) {
        // Keeps only the application context, so the provider holds no activity.
        this.context = context.getApplicationContext();
        this.accountId = accountId;
    }

    @Override
    public String getDisplayName() {
        return "ebookscom";
    }

    @Override
    public String getNodeId(FSNode node) {
        if (node instanceof EbooksComFSNode) {
            return ((EbooksComFSNode) node).getBook().uniqueId.toString();
        }
        // The root and foreign nodes get an empty id, which findNode maps back to the root.
        return "";
    }

    @Override
    public FSNode getRoot() {
        // A single RootNode instance is used, and the methods below recognise it by identity.
        return root;
    }

    @Override
    public FSNode getNode(EncodedFsNode id) {
        return findNode(id.getValue());
    }

    @Override
    public FSNode getParent(FSNode node) {
        // Books sit directly under the root; the root itself has no parent.
        return node instanceof EbooksComFSNode ? root : null;
    }

    /**
     * An empty id gives the root; a book id gives its cached book, or null when the book is not
     * in the cache.
     */
    @Override
    public FSNode findNode(String path) {
        if (TextUtils.isEmpty(path)) {
            return root;
        }
        // A string that is not a valid id, or a book missing from the cache, gives null.
        return findBook(path).map(EbooksComFSNode::new).orElse(null);
    }

    @Override
    public String getNodePath(FSNode node) {
        return node == root ? "/" : getNodeId(node);
    }

    @Override
    public Observable<? extends FSNode> listChildren(FSNode node) {
        // Only the root has children.
        if (node != root) {
            return Observable.empty();
        }
        // The account id is read from the supplier on each listing, so it is the account current
        // at that moment.
        return EbooksComCommands.loadBooks(context, accountId.get(), false)
                .map(EbooksComFSNode::new);
    }

    @Override
    public Optional<File> getLocalFile(String filename) {
        return Optional.empty();
    }

    @Override
    public boolean isDownloaded(FSNode fileNode) {
        return fileNode == root || fileNode instanceof EbooksComFSNode;
    }

    @Override
    public Observable<DownloadProgress> download(EncodedFsNode fileNodeId, File targetFile, EbooksComCommands.CancellationNotifier abortNotifier) {
        // Deferred, so the id is parsed and the target file opened only on subscribe. A bad id or
        // a file that cannot be opened reaches the subscriber as an error instead of being thrown.
        return Observable.defer(() -> {
            try {
                EbooksComBook.Id id = EbooksComBook.Id.parse(fileNodeId.getValue());
                return EbooksComCommands.downloadBook(id, new FileOutputStream(targetFile), abortNotifier);
            } catch (Exception e) {
                return Observable.error(e);
            }
        });
    }

    /**
     * The format of a book id: "pdf" or "epub".
     */
    @Override
    public String toEncodedName(String name) {
        // A name that does not parse as an id gives an empty string.
        return EbooksComBook.Id.tryParse(name)
                .map(id -> id.type == EbooksComBook.Type.Pdf ? "pdf" : "epub")
                .orElse("");
    }

    /**
     * Title and author from the cache, with the store cover; empty when the book is not cached.
     */
    @Override
    public Optional<ReaderBookMetadata> getBookMetadata(EncodedFsNode fileNodeId) {
        return findBook(fileNodeId.getValue()).map(this::toMetadata);
    }

    private ReaderBookMetadata toMetadata(EbooksComBook book) {
        ReaderBookMetadata metadata = new ReaderBookMetadata();
        metadata.title = book.title;
        metadata.author = book.authorDisplay != null ? book.authorDisplay : book.author;
        metadata.cover = loadCover(book.uniqueId.accountId);
        return metadata;
    }

    private Bitmap loadCover(long bookId) {
        try {
            // Blocks until the first bitmap arrives. Any failure, including a stream that ends
            // without a bitmap, is logged and returns null, so the metadata is still returned
            // without a cover.
            return EbooksComCommands.loadCoverBitmap(context, bookId, COVER_SIZE, COVER_SIZE)
                    .toBlocking()
                    .first();
        } catch (Exception e) {
            Logs.log.warnThrowableMessage(e, "Cannot load cover of book " + bookId);
            return null;
        }
    }

    private Optional<EbooksComBook> findBook(String uniqueId) {
        // Checking the id first means a malformed string never reaches the cache query.
        if (!EbooksComBook.Id.tryParse(uniqueId).isPresent()) {
            return Optional.empty();
        }
        return EbooksComBookContract.getCachedBook(context, uniqueId);
    }

    private static class RootNode extends FSBaseNode {
        RootNode() {
            super("ebookscom");
        }

        @Override
        public Type getType() {
            return Type.DIR;
        }

        @Override
        public Optional<String> getSubtitle() {
            return Optional.empty();
        }

        @Override
        public Optional<Long> getSize() {
            return Optional.empty();
        }

        @Override
        public Optional<Date> getModifiedDate() {
            return Optional.empty();
        }

        @Override
        public boolean matches(String query) {
            // The root accepts every query.
            return true;
        }
    }
}
