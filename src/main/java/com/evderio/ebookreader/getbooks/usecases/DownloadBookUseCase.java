/*
 * Downloads one book file to a target file, reporting progress. It returns right(Nothing) on
 * success and left(DownloadError) carrying an ErrorReason code on failure. perform picks one of
 * two paths. When the system download provider is enabled and the provider is EbooksComFSProvider,
 * it uses DownloadManagerCommands with the URL given to the constructor. Otherwise it uses the
 * provider's own download stream on the node. Either way perform blocks the calling thread until
 * the transfer ends, and any exception is mapped through toErrorReason.
 */
package com.evderio.ebookreader.getbooks.usecases;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.clouds.InvalidBookException;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.clouds.virtualfs.EncodedCompositeFsNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class DownloadBookUseCase extends BaseUseCase<DownloadBookUseCase.Request, Either.Nothing> {

    /**
     * Used only on the provider path; the DownloadManager path polls on its own fixed 500 ms
     * interval.
     */
    private final int pollIntervalMs = 500;
    /**
     * Read only on the DownloadManager path; the provider path downloads from the node.
     */
    private String url;
    private final ProgressListener progressListener;

    public interface ProgressListener {
        void onProgress(FSProvider.DownloadProgress progress);
    }

    public static class Request {
        private final FSProvider provider;
        private final EbooksComCommands.CancellationNotifier cancellationNotifier;
        private final EncodedCompositeFsNode node;
        private final File target;
        /**
         * Passed to DownloadManagerCommands as an existing DownloadManager id. If that id's status
         * is unknown or failed, a new download is enqueued.
         */
        private final long downloadId;

        public Request(
            EbooksComCommands.CancellationNotifier cancellationNotifier,
            FSProvider provider,
            EncodedCompositeFsNode node,
            File target,
            long downloadId) {
            this.downloadId = downloadId;
            this.cancellationNotifier = cancellationNotifier;
            this.provider = provider;
            this.node = node;
            this.target = target;
        }
    }


    public DownloadBookUseCase(
        String url,
        BaseUseCase.JobLifecycleBinder jobLifecycleBinder,
        ProgressListener progressListener) {

        super(jobLifecycleBinder);
        this.url = url;
        this.progressListener = progressListener;
    }

    /**
     * Only e.getCause() is inspected, so an exception with no cause, or with a cause of another
     * type, maps to UNKNOWN.
     */
    private ErrorReason toErrorReason(Exception e) {
        ErrorReason reason = ErrorReason.UNKNOWN;

        // cause of this exception is real cause of exception
        Throwable cause = e.getCause();

        if (cause instanceof InvalidBookException) {
            // A recoverable InvalidBookException maps to BOOK_CORRUPTED_STORE and any other to
            // BOOK_CORRUPTED.
            boolean isRecoverable = ((InvalidBookException)cause).getRecoverable();

            reason = isRecoverable ? ErrorReason.BOOK_CORRUPTED_STORE : ErrorReason.BOOK_CORRUPTED;
        }
        else if (cause instanceof UnknownHostException) {
            reason = ErrorReason.NO_INTERNET_CONNECTION;
        }
        else if (cause instanceof SocketException) {
            // A "Socket closed" message is read as a cancelled transfer. A SocketException with no
            // message stays UNKNOWN.
            if (Objects.toString(cause.getMessage(), "").contains("Socket closed")) {
                reason = ErrorReason.CANCELED;
            }
        }

        return reason;
    }

    @Override
    protected Either<Failure, Either.Nothing> perform(DownloadBookUseCase.Request request) {
        long downloadId = request.downloadId;
        EncodedCompositeFsNode node = request.node;

        try {
            // Both conditions must hold; a disabled system downloads app or any other provider
            // falls through to provider.download.
            if (DownloadManagerCommands.isDownloadManagerEnabled() && request.provider instanceof EbooksComFSProvider) {
                // Used by startDownload to save any newly enqueued DownloadManager id against this
                // node.
                String nodeId = node.node.getId();

                DownloadManagerCommands
                    .startDownload(
                        EbookReaderAppBase.getAppContext(),
                        url,
                        request.target,
                        progressListener,
                        downloadId,
                        nodeId,
                        request.cancellationNotifier
                    );
            }
            else {
                // sample forwards at most the latest progress value per 500 ms window and drops
                // the ones in between. toBlocking().forEach calls the listener on this thread and
                // rethrows a stream error into the catch below.
                request.provider
                    .download(node.node, request.target, request.cancellationNotifier)
                    .sample(pollIntervalMs, TimeUnit.MILLISECONDS)
                    .toBlocking()
                    .forEach(progressListener::onProgress);
            }

        } catch (Exception e) {
            // The node goes to the failed log and the throwable to the get-books log.
            Logs.failedLog.warnFormatted("%s", node);
            Logs.getBooksLog.warnThrowable(e);

            // The failure carries the numeric code of the mapped ErrorReason along with the
            // exception.
            return Either.left(
                new Failure.DownloadError(e, toErrorReason(e).getCode()));
        }

        return Either.right(new Either.Nothing());
    }
}
