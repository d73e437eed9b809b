/*
 * Produces the text covered by a PDF highlight range as an Observable. When every page in the
 * range has a view whose decoded page is ready, the text is read synchronously from those pages
 * and joined in page order. If any page is not ready, the whole range is handed to the Decoder,
 * and its listener feeds the single result or error to the subscriber. The supplier decides which
 * page views count as available.
 */
package com.evderio.ebookreader.readers.pdf.views.hgtext.pdf;

import android.content.Context;

import com.evderio.ebookreader.readers.highlight.HighlightTextRetriever;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.views.PdfPageView;

import rx.Observable;
import rx.Subscriber;

/**
 * The highlight's text retriever in PDF,
 * has methods to read highlighted text from cached and not cached pages.
 */
public class PdfHighlightTextRetriever implements HighlightTextRetriever<PdfHighlightRange> {

    private Context context;
    private PdfPageViewSupplier pageViewSupplier;
    private Decoder decoder;



    public PdfHighlightTextRetriever(Context context, Decoder decoder, PdfPageViewSupplier pageViewSupplier) {
        this.context = context;
        this.decoder = decoder;
        this.pageViewSupplier = pageViewSupplier;
    }



    /**
     * Example: page 3 offset 10 to page 5 offset 20 reads page 3 from offset 10, all of page 4,
     * then page 5 up to offset 20, with no separator between pages.
     */
    public Observable<String> retrieveText(PdfHighlightRange range) {
        StringBuilder str = new StringBuilder();
        int startPage = range.getStart().page;
        int endPage = range.getEnd().page;
        int startOffset = range.getStart().offset;
        int endOffset = range.getEnd().offset;

        // A negative page on either end yields an Observable that completes without emitting
        // anything.
        if (startPage >= 0 && endPage >= 0) {
            // for each page:
            for (int page = startPage; page <= endPage; page++) {

                // extract the text:
                PdfPageView pageView = pageViewSupplier.get(page);
                // Text already gathered for earlier pages is discarded, and the decoder is asked
                // for the whole range, not only the missing pages.
                if (pageView == null) {
                    return Observable.create(subscriber ->
                        requestHighlightText(startPage, startOffset, endPage, endOffset, subscriber)
                    );

                } else {
                    PdfPage decodedPage = pageView.getPage();
                    if (decodedPage == null) {
                        return Observable.create(subscriber ->
                                requestHighlightText(startPage, startOffset, endPage, endOffset, subscriber)
                        );
                    }

                    // A single-page range needs both offsets on one page, so it takes a different
                    // read than the first page of a multi-page range.
                    if (page == startPage) {
                        if (startPage == endPage)
                            str.append(decodedPage.readTextRange(startOffset, endOffset));
                        else
                            str.append(decodedPage.readTextFrom(startOffset));
                    } else if (page == endPage)
                        str.append(decodedPage.readTextUntil(endOffset));
                    else
                        str.append(decodedPage.getText());

                }
            }

            return Observable.just(str.toString());
        } else {
            return Observable.empty();
        }
    }


    /**
     * Runs the decoder request only when the Observable is subscribed, because it is called from
     * inside Observable.create.
     */
    private void requestHighlightText(
            int startPage,
            int startOffset,
            int endPage,
            int endOffset,
            Subscriber subscriber
    ) {
        // Only the completion and error callbacks reach the subscriber; start, progress and stop
        // are ignored.
        Decoder.DecoderListener listener = new Decoder.DecoderListener<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int totalProgress) {

            }

            @Override
            public void onCompleted(String text) {
                // Skips delivery when the subscriber has already gone, because the decoder may
                // finish after the subscriber unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(text);
                    subscriber.onCompleted();
                }
            }

            @Override
            public void onError(int errorCode) {
                if (!subscriber.isUnsubscribed()) {
                    // The numeric decoder error code is wrapped into a Throwable message, since
                    // the subscriber expects an exception.
                    subscriber.onError(new Throwable("errorCode: " + errorCode));
                }
            }

            @Override
            public int getPriority() {
                return Decoder.MEDIUM_PRIORITY;
            }

            @Override
            public void onStop() {

            }


        };

        decoder.getHighlightText(startPage, startOffset, endPage, endOffset, listener);
    }



    /**
     * Returns null for a page with no view, which makes retrieveText fall back to the decoder.
     */
    public interface PdfPageViewSupplier {
        PdfPageView get(int pageNum);
    }
}
