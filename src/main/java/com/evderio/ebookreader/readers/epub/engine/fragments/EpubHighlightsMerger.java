/*
 * Merges reader annotations in two steps matched by an integer serial. requestMerge has
 * HighlightsMerger merge the items, keeps the merge results in a pending list under the serial,
 * and passes a text request to the listener. When the caller later returns the text through
 * onMergeResponse with the same serial, the stored results are resolved against it. Each resolved
 * result is then reported as a merged annotation plus the highlight ids it replaces. The pending
 * list is the only shared state, so a response whose serial has no pending entry is ignored.
 */
package com.evderio.ebookreader.readers.epub.engine.fragments;

import com.evderio.ebookreader.readers.highlight.HighlightsMerger;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

public class EpubHighlightsMerger {
    private final Listener listener;
    private HighlightsMerger highlightsMerger = new HighlightsMerger();
    /**
     * Pairs of serial and merge results that are waiting for text. buildRequest adds entries and
     * applyResults removes them. If a serial is repeated, lookup and removal both act on the
     * earliest entry.
     */
    private List<Pair<Integer, List<HighlightsMerger.MergeResults>>> pendingResults = new ArrayList<>();

    public EpubHighlightsMerger(Listener listener) {
        this.listener = listener;
    }

    /**
     * Yields the results of the first pending entry with this serial, or empty when none matches.
     */
    private Optional<List<HighlightsMerger.MergeResults>> findResults(int serial) {
        return StreamSupport.stream(pendingResults)
                .filter(r -> r.first == serial)
                .map(r -> r.second)
                .findFirst();
    }

    /**
     * Reports the annotation before the ids it absorbed, then drops the pending entry so a
     * repeated response with this serial finds nothing.
     */
    private void applyResults(int serial, HighlightsMerger.MergeResults mergeResults) {
        listener.onAnnotationMerged(mergeResults.annotation);
        StreamSupport.stream(mergeResults.ids).forEach(listener::onHighlightRemoved);
        removePending(serial);
    }

    private void processResponse(HighlightsMerger.MergeTextResponse response, int serial, List<HighlightsMerger.MergeResults> results) {
        StreamSupport.stream(highlightsMerger.resolveTexts(results, response))
                .forEach(r -> applyResults(serial, r));
    }

    /**
     * Nothing is stored and null is returned when merging produces no results; otherwise the
     * results are recorded as pending before the request is built from them.
     */
    private HighlightsMerger.MergeTextRequest buildRequest(int serial, List<ReaderAnnotation> items) {
        List<HighlightsMerger.MergeResults> mergedAnnotations = highlightsMerger.mergeAnnotations(items);
        if (mergedAnnotations.size() > 0) {
            pendingResults.add(Pair.create(serial, mergedAnnotations));
            return highlightsMerger.buildTextRequest(mergedAnnotations);
        }

        return null;
    }

    private void removePending(int serial) {
        for (int i = 0; i < pendingResults.size(); i++) {
            Pair<Integer, List<HighlightsMerger.MergeResults>> results = pendingResults.get(i);
            if (results.first == serial) {
                pendingResults.remove(i);
                return;
            }
        }
    }

    public void requestMerge(int serial, List<ReaderAnnotation> items) {
        HighlightsMerger.MergeTextRequest request = buildRequest(serial, items);
        if (request == null) {
            return;
        }

        // With no text ranges the listener is not asked, although the merge results were already
        // stored as pending.
        if (!request.ranges.isEmpty()) {
            listener.onMergeRequest(serial, request);
        }
    }

    public void onMergeResponse(int serial, HighlightsMerger.MergeTextResponse response) {
        findResults(serial)
                .ifPresent(r -> processResponse(response, serial, r));
    }

    public interface Listener {
        void onHighlightRemoved(long id);

        void onAnnotationMerged(ReaderAnnotation annotation);

        void onMergeRequest(int serial, HighlightsMerger.MergeTextRequest request);
    }
}
