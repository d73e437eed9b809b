/*
 * Answers a batch request for highlight texts once a page's characters are available. For each
 * indexed range, it converts the start and end cursors to page, line and offset coordinates and
 * reads the text under that range from the character rects. Non-empty results are collected with
 * their original index, and the collection is broadcast along with the page context's width.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import com.evderio.ebookreader.readers.epub.engine.action.EpubBroadcastSender;
import com.evderio.ebookreader.readers.epub.engine.views.pageview.PageContentConsumer;
import com.evderio.ebookreader.readers.epub.engine.views.pageview.PageContext;
import com.evderio.ebookreader.readers.epub.models.EpubElementTextCursor;
import com.evderio.ebookreader.readers.highlight.HighlightsMerger;
import com.evderio.ebookreader.readers.models.RangeTextCursor;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.StreamSupport;

public class HighlightsTextRequestsProcessor extends PageContentConsumer {

    private HighlightsMerger.MergeTextRequest request;

    public HighlightsTextRequestsProcessor(PageContext context,
                                           HighlightsMerger.MergeTextRequest request) {
        super(context);

        this.request = request;
    }

    /**
     * Ranges are processed in request order; each result keeps its request index, so a receiver
     * can match texts even when some ranges produced none.
     */
    @Override
    public void consume(List<CharRect> chars) {
        EpubHighlightTextRetriever textRetriever = new EpubHighlightTextRetriever(chars);

        List<HighlightsMerger.IndexedContainer<String>> containers = new ArrayList<>();

        StreamSupport.stream(request.ranges)
                .forEach(rangeContainer -> addTextForContainer(textRetriever, containers, rangeContainer));

        HighlightsMerger.MergeTextResponse response = new HighlightsMerger.MergeTextResponse(containers);

        EpubBroadcastSender.sendTextsForHighlights(context.getContext(), context.getPageWidth(), response);
    }

    /**
     * Each cursor's chapter index, element index and offset become page, line and offset. Blocking
     * returns at once, since the retriever's Observable.just or Observable.empty emits
     * synchronously. An empty emission yields null, and that range is left out of the response.
     */
    private static void addTextForContainer(EpubHighlightTextRetriever textRetriever,
                                            List<HighlightsMerger.IndexedContainer<String>> ranges,
                                            HighlightsMerger.IndexedContainer<RangeTextCursor> rangeContainer) {
        EpubHighlightCoordinate start = new EpubHighlightCoordinate(
                EpubElementTextCursor.getChapterIndex(rangeContainer.value.start),
                EpubElementTextCursor.getIndex(rangeContainer.value.start),
                EpubElementTextCursor.getOffset(rangeContainer.value.start)
        );

        EpubHighlightCoordinate end = new EpubHighlightCoordinate(
                EpubElementTextCursor.getChapterIndex(rangeContainer.value.end),
                EpubElementTextCursor.getIndex(rangeContainer.value.end),
                EpubElementTextCursor.getOffset(rangeContainer.value.end)
        );

        String text = textRetriever
                .retrieveText(new EpubHighlightRange(start, end))
                .toBlocking()
                .firstOrDefault(null);

        if (text != null) {
            HighlightsMerger.IndexedContainer<String> stringIndexedContainer =
                    new HighlightsMerger.IndexedContainer<>(rangeContainer.index, text);

            ranges.add(stringIndexedContainer);
        }
    }
}
