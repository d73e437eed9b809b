/*
 * Records a book's downloading state in the downloads store, and removes a book together with its
 * download record and notification. Both updateState overloads build a DownloadModel through
 * inflateDownloadModel and hand it to saveToDownloads. saveToDownloads keeps the notification id
 * already stored for the same account and encoded node, or takes the next fresh one, before
 * insert-or-update. The first overload writes only when the book is in the cache. deleteBook reads
 * the book row first because its fsNodeSrc keys both the notification lookup and the download
 * deletion.
 */
package com.evderio.ebookreader;

import android.content.Context;

import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSNode;
import com.evderio.ebookreader.clouds.ebookscom.db.DownloadsContract;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.models.DownloadModel;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.GetBooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.DownloadingState;
import com.evderio.ebookreader.utils.SLog;

import java8.util.Optional;

public class BooksStateManager {

    // Updates DownloadsDb with appropriate state and adds book to the downloads if needed.
    public static void updateState(Context context, EbooksComBook.Id id, DownloadingState state,
                                   GetBooksContract.ErrorReason errorReason) {
        // The cached book is looked up by the id's string form; when it is absent, neither the
        // state nor a download model is written.
        Optional<EbooksComBook> optionalBook = EbooksComBookContract.getCachedBook(context, id.toString());

        optionalBook.ifPresent((book) -> {
            // The state is set directly here and is also carried in the model that saveToDownloads
            // writes below.
            DownloadsContract.setState(context, id, state);

            // The cached book is wrapped as an FSNode so the provider registered under "ebookscom"
            // can encode it for storage.
            final FSNode fsNode = new EbooksComFSNode(book);
            final String identifier = "ebookscom";

            DownloadModel downloadModel = inflateDownloadModel(
                    book.accountId,
                    identifier,
                    fsNode,
                    state,
                    errorReason);

            saveToDownloads(context, downloadModel);
        });
    }

    public static void updateState(Context context, FSNode fsNode, DownloadingState state,
                                   GetBooksContract.ErrorReason errorReason) {

        // Nodes passed in here are stored under the fixed provider identifier "android" and
        // account id 1, so repeated calls for the same node look up the same existing item and
        // keep its notification id.
        final String cloudUID = "android";
        final long id = 1L;

        DownloadModel downloadModel = inflateDownloadModel(
                id,
                cloudUID,
                fsNode,
                state,
                errorReason);

        saveToDownloads(context, downloadModel);
    }

    // Deletes book from the Books.db, Downloads.db, cancel notification
    public static void deleteBook(Context context, long bookId, long cloudAccountId) {
        Optional<Book> optionalBook = BooksContract.getBook(context, bookId);
        optionalBook.ifPresent(book -> {
            cancelNotificationForBook(context, book, cloudAccountId);
            DownloadsContract.delete(context, cloudAccountId, book.fsNodeSrc);
        });
        // Runs even when the book was not found, so the books-store delete is always attempted.
        BooksContract.deleteBook(context, bookId, cloudAccountId);
    }

    // To prevent re-notification showing we need to cancel notification for book
    private static void cancelNotificationForBook(Context context, Book book, long accountId) {
        Optional<Integer> optionalId = DownloadsContract.getDownloadItemNotificationId(
                context,
                accountId,
                book.fsNodeSrc);
        // A notification is cancelled only when the download item has a stored notification id.
        optionalId.ifPresent(id -> UtilNotification.cancelNotificationAndRemoveEmptyGroup(context, id));
    }

    // saveToDownloads inserts DownloadModel to DownloadsDb. We should save original notification id
    // if present and set it to model that we're going to save.
    private static void saveToDownloads(final Context context, DownloadModel downloadModel) {
        Optional<DownloadModel> optionalModel = DownloadsContract.getDownloadItem(
                context,
                downloadModel.getCloudUserId(),
                downloadModel.getFsNode());

        // For example, if the existing item has notification id 7, the new model also gets 7 and
        // its notification is reused; with no existing item, a new id is drawn.
        int notificationId = optionalModel.map(DownloadModel::getNotificationId)
                .orElse(UtilNotification.getNextNotificationId());

        downloadModel.setNotificationId(notificationId);

        SLog.TEMP.d("notification id: save" + downloadModel.getNotificationId());

        DownloadsContract.insertOrUpdate(context, downloadModel);
    }


    private static DownloadModel inflateDownloadModel(final long accountId,
                                                      final String identifier,
                                                      final FSNode fsNode,
                                                      final DownloadingState state,
                                                      final GetBooksContract.ErrorReason errorReason) {
        DownloadModel downloadModel = new DownloadModel();
        downloadModel.setCloudUserId(accountId);
        downloadModel.setFsProviderIdentifier(identifier);
        // The identifier must match a registered provider, because the node is encoded by the
        // provider found through that same identifier.
        downloadModel.setFsNode(EbookReaderApp.getFSProviders()
                .byIdentifier(identifier)
                .encodeFsNode(fsNode));
        downloadModel.setState(state);
        // A null error reason is stored as -1.
        downloadModel.setErrorId(errorReason == null ? -1L : errorReason.getId());
        return downloadModel;
    }
}
