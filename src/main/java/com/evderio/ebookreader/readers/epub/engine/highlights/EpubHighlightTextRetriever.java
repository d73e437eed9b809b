/*
 * Recovers the text under a highlight range from a page's character rectangles. Each rect whose
 * position falls inside the range is kept in list order, and their characters are concatenated.
 * The result is emitted as a one-item Observable, or as an empty one when no character matched.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import com.evderio.ebookreader.readers.highlight.HighlightTextRetriever;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;

public class EpubHighlightTextRetriever implements HighlightTextRetriever<EpubHighlightRange> {

    private List<CharRect> charRects;

    public EpubHighlightTextRetriever(List<CharRect> charRects) {
        this.charRects = charRects;
    }

    private String joinChars(List<CharRect> charRects) {
        return StreamSupport.stream(charRects)
                .map(CharRect::getChar)
                .map(String::valueOf)
                .collect(Collectors.joining());
    }

    private List<CharRect> filterRects(List<CharRect> charRects,
                                       EpubHighlightRange range) {
        return StreamSupport.stream(charRects)
                .filter(charRect -> isRectInRange(range, charRect))
                .collect(Collectors.toList());
    }

    /**
     * Both ends are inclusive, so a range whose start equals its end still yields the single
     * character at that position.
     */
    private boolean isNodeInRange(SymbolNode node,
                                  EpubHighlightRange range) {
        EpubHighlightCoordinate nodeCoordinate = new EpubHighlightCoordinate(node.getPage(), node.getLine(), node.getOffset());

        return nodeCoordinate.compareTo(range.getStart()) >= 0
                && nodeCoordinate.compareTo(range.getEnd()) <= 0;
    }

    private boolean isRectInRange(EpubHighlightRange range,
                                  CharRect charRect) {
        return isNodeInRange(charRect.getNode(), range);
    }

    /**
     * A reversed range, with its end before its start, matches no character and so completes
     * empty.
     */
    @Override
    public Observable<String> retrieveText(EpubHighlightRange range) {
        List<CharRect> rectsInRange = filterRects(charRects, range);

        String text = joinChars(rectsInRange);

        return text != null && !text.isEmpty()
                ? Observable.just(text)
                : Observable.empty();
    }
}
