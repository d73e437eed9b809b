/*
 * Combines annotations whose ranges overlap or sit next to each other into single annotations,
 * then sets each merged range's text as its label. mergeAnnotations sorts annotations by range
 * start, chains touching neighbours into groups and folds each group into its first annotation.
 * buildTextRequest turns the results into id-range pairs, and resolveTexts matches a
 * MergeTextResponse back by those same ids. Temporary ids come from a counter owned by each merger
 * instance and start again at -5 in a new one, so a response is only matched against results from
 * the merger that built the request.
 */
package com.evderio.ebookreader.readers.highlight;

import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.utils.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Merge highlights that overlap or lie next to each other
 */
public class HighlightsMerger {

    public HighlightsMerger() {
    }

    /**
     * Pairs a value with the temporary id of its MergeResults, so request ranges and response
     * texts can be matched by id.
     */
    public static class IndexedContainer<T extends Serializable> implements Serializable{
        public final long index;
        public final T value;

        public IndexedContainer(long index, T value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * This is an inner class, so it can only be created through a merger instance, via
     * buildTextRequest.
     */
    public class MergeTextRequest {

        public final List<IndexedContainer<RangeTextCursor>> ranges;

        MergeTextRequest(List<IndexedContainer<RangeTextCursor>> ranges) {
            this.ranges = Collections.unmodifiableList(ranges);
        }
    }

    public static class MergeTextResponse implements Serializable {

        public final List<IndexedContainer<String>> texts;

        public MergeTextResponse(List<IndexedContainer<String>> texts) {
            this.texts = Collections.unmodifiableList(texts);
        }

        /**
         * Linear search that returns the first text whose index equals the id. An empty result
         * makes resolveTexts drop that merge result.
         */
        Optional<String> findText(final long index) {
            return StreamSupport.stream(texts)
                    .filter(text -> text.index == index)
                    .map(text -> text.value).findFirst();
        }
    }

    private static IndexedContainer<RangeTextCursor> toRangeContainer(MergeResults x) {
        // The id is the temporary MergeResults id, not the annotation's stored id, which the
        // constructor has already set to -1.
        return new IndexedContainer<>(x.id, x.annotation.range);
    }

    public class MergeResults {
        /**
         * Taken from the enclosing merger's generator when the object is built: -5 for the first
         * result, then -6, -7 and so on.
         */
        public final long id = idGenerator.next();
        public final ReaderAnnotation annotation;
        public final List<Long> ids;

        MergeResults(ReaderAnnotation annotation, List<Long> ids) {
            this.annotation = annotation;
            // Overwrites the id of the kept annotation. Its original id was already stored first
            // in ids by mergeRange, which has to run before this constructor.
            this.annotation.id = -1;
            this.ids = new ArrayList<>(ids);
        }
    }

    private List<List<ReaderAnnotation>> groupOverlapping(List<ReaderAnnotation> items) {
        final List<List<ReaderAnnotation>> result = new ArrayList<>();
        // groupStarted makes sure the first annotation of a run is added only once, while every
        // following neighbour is added as a pair's second element.
        boolean groupStarted = false;
        List<ReaderAnnotation> group = new ArrayList<>();
        final List<ReaderAnnotation> sorted = sortByPosition(items);
        // compare each annotation with the next one; overlapping or adjacent ones join the current group
        for (int i = 0; i < sorted.size() - 1; i++) {
            final ReaderAnnotation current = sorted.get(i);
            final ReaderAnnotation last = sorted.get(i + 1);
            // Only neighbours in sorted order are compared. For example, with A~B, B~C and C not
            // touching D, the result is [[A,B,C]], and D, having no touching neighbour, ends up in
            // no group.
            if (current.overlaps(last) || current.isNear(last)) {
                if (!groupStarted) {
                    groupStarted = true;
                    group.add(current);
                }
                group.add(last);
            } else {
                // A break closes the current group. An annotation that touches neither neighbour
                // never enters a group, so it produces no merge result.
                if (!group.isEmpty())
                    result.add(group);
                group = new ArrayList<>();
                groupStarted = false;
            }
        }
        // Closes a group that runs to the last annotation; with fewer than two annotations the
        // loop never runs and the result is empty.
        if (!group.isEmpty())
            result.add(group);
        return result;
    }

    private class TemporaryIdGenerator {

        private final long base = -5L;
        private final int step = -1;
        private long current = -4L;

        private long next() {
            // Decrements before returning, so starting from -4 with step -1 the first call gives
            // -5.
            return current += step;
        }
    }

    private TemporaryIdGenerator idGenerator = new TemporaryIdGenerator();

    private static int compareByPosition(ReaderAnnotation a1, ReaderAnnotation a2) {
        // Sorts by range start only, and the end does not break ties.
        return a1.range.start.compareTo(a2.range.start);
    }

    private List<ReaderAnnotation> sortByPosition(List<ReaderAnnotation> items) {
        return StreamSupport.stream(items)
                .sorted((a1, a2) -> compareByPosition(a1, a2))
                .collect(Collectors.toList());
    }

    private void addMergeResult(List<MergeResults> list, Pair<ReaderAnnotation, List<Long>> rangeAndIds) {
        ReaderAnnotation annotation = rangeAndIds.first;
        // Normalizes the merged range in place before it is wrapped in a result.
        annotation.range.normalize();
        list.add(new MergeResults(annotation, rangeAndIds.second));
    }

    private void collectMerged(List<MergeResults> list, List<ReaderAnnotation> group) {
        // A group whose merge gives nothing adds no entry to the list.
        mergeRange(group).ifPresent(r -> addMergeResult(list, r));
    }

    private List<MergeResults> mergeGroups(List<List<ReaderAnnotation>> groups) {
        final List<MergeResults> result = new ArrayList<>();
        StreamSupport.stream(groups).forEach(group -> collectMerged(result, group));
        return result;
    }

    /**
     * Folds every later item into the first annotation's range and mutates that annotation in
     * place. The ids of the items that merged are collected, starting with the base's own id.
     */
    private static Optional<Pair<ReaderAnnotation, List<Long>>> mergeRange(List<ReaderAnnotation> items) {
        if (items.size() < 1)
            return Optional.empty();
        final List<Long> ids = new ArrayList<>();
        final ReaderAnnotation base = items.get(0);
        ids.add(base.id);
        for (int i = 0; i < items.size() - 1; i++) {
            final ReaderAnnotation last = items.get(i + 1);
            RangeTextCursor mergedRange = RangeTextCursor.merge(base.range, last.range);
            if (mergedRange != null) {
                base.range = mergedRange;
                ids.add(last.id);
            } else if (ids.size() <= 1)
                return Optional.empty();
        }
        return Optional.of(Pair.create(base, ids));
    }

    /**
     * Builds a request for the texts of the merged ranges
     */
    public MergeTextRequest buildTextRequest(List<MergeResults> items) {
        List<IndexedContainer<RangeTextCursor>> ranges = StreamSupport.stream(items)
                .map(x -> toRangeContainer(x)).collect(Collectors.toList());
        return new MergeTextRequest(ranges);
    }

    public List<MergeResults> mergeAnnotations(List<ReaderAnnotation> items) {
        // Works on a copy of the list, but the annotations are shared: the first annotation of
        // each merged group has its range and id changed.
        return mergeGroups(groupOverlapping(StreamSupport.stream(items).collect(Collectors.toList())));
    }

    /**
     * Keeps only the results for which the response holds a text and sets that text as the
     * annotation's label; the same MergeResults objects are returned, not copies.
     */
    public List<MergeResults> resolveTexts(List<MergeResults> merged, final MergeTextResponse response) {
        final List<MergeResults> result = new ArrayList<>();
        StreamSupport.stream(merged).forEach(element -> applyResponseText(response, result, element));
        return result;
    }

    private static void applyResponseText(MergeTextResponse response, List<MergeResults> result, MergeResults element) {
        response.findText(element.id).ifPresent(s -> applyMergedText(element, result, s));
    }

    private static void applyMergedText(MergeResults element, List<MergeResults> result, String text) {
        element.annotation.label = text;
        result.add(element);
    }
}
