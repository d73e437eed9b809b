/*
 * Drives touch selection and the in-memory highlight list for one page, and draws three overlays:
 * stored highlights, the selection being edited and its drag pins. A gesture runs startTouch, then
 * updateCharRects with the page's character rects. That call finds the character nearest the
 * touch, pulls any highlight under it out of the list as pending, and seeds the editing bounds.
 * updateSelection or setSelectionRange then moves the selection ends, and commitSelection applies
 * the edit. reset ends the gesture and puts the pending highlight back unless a commit happened.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.overlay.AbstractOverlay;
import com.evderio.ebookreader.readers.epub.engine.overlay.PinOverlay;
import com.evderio.ebookreader.readers.epub.engine.overlay.RectOverlay;

import java.util.ArrayList;
import java.util.List;

public class HighlightProcessor extends AbstractOverlay {

    private HighlightRectCalculator rectCalculator;
    private List<CharRect> charRects;

    private PinOverlay pinOverlay;
    private RectOverlay editingOverlay;
    private RectOverlay highlightOverlay;

    private PointF startPoint;

    /**
     * Selection being edited; replaced with a fresh default on startTouch and reset, and mutated
     * in place by updateBounds.
     */
    private Highlight editingHighlight;
    private Highlight lastHighlight;
    /**
     * Highlight taken out of the list when a touch lands on it; reset re-adds it unless the
     * gesture was committed.
     */
    private Highlight pendingHighlight;
    private List<Highlight> highlights;
    private int page;
    private Highlight touchedHighlight;
    /**
     * Set by commitSelection and cleared by reset; decides whether reset restores or drops
     * pendingHighlight.
     */
    private boolean committed;
    /**
     * Copy of the end that stays fixed while dragging; null until the first drag move of a
     * gesture.
     */
    private SymbolNode anchor;
    private float scale;
    /**
     * Highlights dropped by the latest commit or reset, including those absorbed by merges.
     */
    private ArrayList<Highlight> removedHighlights;

    public HighlightProcessor(Context context, HighlightRectCalculator calculator) {
        editingHighlight = new Highlight();
        highlights = new ArrayList<>();
        removedHighlights = new ArrayList<>();
        committed = false;
        show();

        pinOverlay = new PinOverlay(context);
        rectCalculator = calculator;
        editingOverlay = new RectOverlay(ContextCompat.getColor(context, R.color.reader_highlight_editing));
        highlightOverlay = new RectOverlay(ContextCompat.getColor(context, R.color.reader_highlight));
        highlightOverlay.show();
    }

    /**
     * With a touched highlight, the selection starts as that highlight's span; otherwise it
     * collapses to the single touched character. The current page field is used in both cases.
     */
    private void setEditingBounds(Highlight touchedHighlight, CharRect endChar) {
        int line0, offset0, line1, offset1;

        if (touchedHighlight != null) {
            line0 = touchedHighlight.getStartLine();
            offset0 = touchedHighlight.getStartOffset();
            line1 = touchedHighlight.getEndLine();
            offset1 = touchedHighlight.getEndOffset();
        } else {
            line0 = endChar.getLine();
            offset0 = endChar.getOffset();
            line1 = line0;
            offset1 = offset0;
        }

        editingHighlight.updateBounds(page, line0, offset0, line1, offset1);
    }

    /**
     * Walks charRects in list order, starts collecting at the character matching the start node
     * and stops after the one matching the end node, skipping newlines. Matching ignores the page,
     * and if the start is never found the text is empty. For characters a, b, newline, c, with
     * start at b and end at c, the text is "bc".
     */
    private void fillText(Highlight target) {
        StringBuilder sb = new StringBuilder();

        boolean enclosed = false;

        if (charRects != null) {
            for (CharRect charRect : charRects) {
                if (matchesNode(target.getStart(), charRect)) {
                    enclosed = true;
                }

                if (enclosed && charRect.getChar() != '\n') {
                    sb.append(charRect.getChar());
                }

                if (matchesNode(target.getEnd(), charRect)) {
                    break;
                }
            }
        }

        target.setText(sb.toString());
    }

    private void commitPending() {
        if (pendingHighlight != null) {
            highlights.add(pendingHighlight);
            pendingHighlight = null;
        }
    }

    /**
     * Committing the same span as the touched highlight with removeTouched toggles it off: it is
     * recorded as removed and lastHighlight holds a copy. Otherwise the touched highlight is
     * replaced by the new span.
     */
    private void applyHighlight(Highlight current, boolean removeTouched) {
        // Clearing first makes removedHighlights and lastHighlight describe only this commit.
        clearRemoved();

        // Works on a copy so later edits to the editing highlight cannot change the stored one.
        Highlight target = Highlight.copy(current);

        if (touchedHighlight != null) {
            if (!touchedHighlight.isZeroLength()) {
                if (touchedHighlight.equals(current) && removeTouched) {
                    lastHighlight = Highlight.copy(touchedHighlight);
                    moveToRemoved(touchedHighlight);
                    return;
                } else {
                    // Records the old span as removed even when removePending already took it out
                    // of highlights.
                    moveToRemoved(touchedHighlight);
                }
            }
        }

        if (highlights.size() == 0) {
            fillText(target);
            highlights.add(target);
        } else {
            List<Highlight> newHighlights = new ArrayList<>();
            // Only with removeTouched are overlapping highlights folded into the new span, each
            // absorbed one recorded as removed. Without it, the new span is added beside existing
            // ones even if they overlap.
            if (removeTouched) {
                for (Highlight existing : highlights) {
                    if (existing.overlaps(target)) {
                        target = Highlight.merge(existing, target);
                        removedHighlights.add(existing);
                    } else {
                        newHighlights.add(existing);
                    }
                }
            } else {
                newHighlights.addAll(highlights);
            }
            // Filled after merging so the text covers the whole merged span, replacing the text
            // merge copied from the first highlight.
            fillText(target);
            newHighlights.add(target);

            highlights = newHighlights;
        }

        // A zero-length result is still stored but is not reported as the last highlight.
        lastHighlight = target.isZeroLength() ? null : Highlight.copy(target);
    }

    private Highlight findHighlightAt(SymbolNode node) {
        return findHighlight(node);
    }

    private CharRect findRectAt(PointF point) {
        return point == null
                ? null
                : nearestRect(point.x, point.y);
    }

    /**
     * Linear scan by squared center distance: null entries are skipped, ties keep the earlier
     * rect, and an empty or missing list yields null.
     */
    private CharRect nearestRect(float x, float y) {
        if (charRects == null) {
            return null;
        }

        CharRect minRect = null;
        float minDistance = Float.MAX_VALUE;

        for (CharRect charRect : charRects) {
            if (charRect == null) {
                continue;
            }
            float d = charRect.centerDistanceSquared(x, y);
            if (d < minDistance) {
                minDistance = d;
                minRect = charRect;
            }
        }

        return minRect;
    }

    // The node opposite to the pin closest to the touch stays fixed while dragging
    private SymbolNode anchorNodeAt(int x, int y) {
        Rect pinStartBounds = pinOverlay.getStartPinBounds();
        Rect pinEndBounds = pinOverlay.getEndPinBounds();

        if (pinStartBounds == null || pinEndBounds == null) {
            return null;
        }

        // Only vertical distance counts. With the start pin centered at y=100, the end pin at
        // y=300 and a touch at y=120, 400 < 32400, so the end becomes the anchor and the start
        // moves. Equal distances anchor the start.
        int d0 = pinStartBounds.centerY() - y;
        int d1 = pinEndBounds.centerY() - y;

        // Copies are needed because updateBounds rewrites the editing highlight's nodes in place;
        // a shared node would move along with the drag.
        return d0 * d0 < d1 * d1
                ? SymbolNode.copyOf(editingHighlight.getEnd())
                : SymbolNode.copyOf(editingHighlight.getStart());
    }

    /**
     * Returns the first highlight in list order whose inclusive span contains the node, or null.
     */
    private Highlight findHighlight(SymbolNode node) {
        for (Highlight highlight : getHighlights()) {
            if (highlight.contains(node)) {
                return highlight;
            }
        }
        return null;
    }

    /**
     * Matches on line and offset only; the page is not compared.
     */
    private boolean matchesNode(SymbolNode node, CharRect charRect) {
        return node.getLine() == charRect.getLine()
                && node.getOffset() == charRect.getOffset();
    }

    /**
     * The lookup uses Highlight.equals, so the stored instance with the same bounds becomes
     * pending. When the touched highlight is absent, pendingHighlight keeps its earlier value, and
     * that value is what gets removed.
     */
    private void removePending() {
        if (highlights.contains(touchedHighlight)) {
            int touchedIndex = highlights.indexOf(touchedHighlight);

            if (touchedIndex != -1) {
                pendingHighlight = highlights.get(touchedIndex);
            }
        }

        highlights.remove(pendingHighlight);
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Keeps the same list object and replaces its contents with the given highlights.
     */
    public synchronized void setHighlights(List<Highlight> highlights) {
        highlightOverlay.clear();
        this.highlights.clear();
        this.highlights.addAll(highlights);
    }

    public void refreshPins() {
        pinOverlay.show();
        editingOverlay.show();
    }

    /**
     * Copies the list so later changes by the caller do not shift the rects used here. Nothing
     * further happens until the start point maps to a character.
     */
    public void updateCharRects(List<CharRect> charRects) {
        if (charRects == null) {
            return;
        }

        this.charRects = new ArrayList<>(charRects);

        CharRect endChar = findRectAt(startPoint);

        if (endChar == null) {
            return;
        }

        // Must run before removePending, which reads touchedHighlight, and before
        // setEditingBounds, which copies its span.
        touchedHighlight = findHighlightAt(endChar.getNode());

        removePending();

        editingOverlay.clear();
        highlightOverlay.clear();
        rectCalculator.recalculateRects();
        setEditingBounds(touchedHighlight, endChar);
        refreshPins();
    }

    /**
     * The same rect list feeds both the editing overlay and pin placement.
     */
    public void setRects(List<Rect> rects) {
        List<Rect> bigRects = new ArrayList<>(rects);

        editingOverlay.setRects(bigRects);
        pinOverlay.setPinBounds(bigRects);
    }

    /**
     * The first call of a gesture only records the point and seeds the selection through
     * updateCharRects; later calls drag one end.
     */
    public boolean updateSelection(float x, float y) {
        if (startPoint == null) {
            startPoint = new PointF(x, y);
            updateCharRects(charRects);
            return true;
        }

        // The anchor is chosen again on every move from the scaled point, while the moving end is
        // found from the unscaled point among the char rects.
        anchor = anchorNodeAt((int) (scale * x), (int) (scale * y));

        if (anchor == null) {
            return false;
        }

        CharRect endChar = nearestRect(x, y);

        if (endChar == null) {
            return false;
        }

        editingHighlight.updateBounds(page, anchor.getLine(), anchor.getOffset(), endChar.getLine(), endChar.getOffset());

        return true;
    }

    /**
     * Until a drag has fixed an anchor, both ends come from the given points. Once an anchor
     * exists, the start point is ignored.
     */
    public boolean setSelectionRange(float startX, float startY, float endX, float endY) {
        if (anchor == null) {
            CharRect startChar = nearestRect(startX, startY);
            CharRect endChar = nearestRect(endX, endY);

            if (startChar == null || endChar == null) {
                return false;
            }

            editingHighlight.updateBounds(page, startChar.getLine(), startChar.getOffset(), endChar.getLine(), endChar.getOffset());
            return true;
        }

        CharRect endChar = nearestRect(endX, endY);

        if (endChar == null) {
            return false;
        }

        editingHighlight.updateBounds(page, anchor.getLine(), anchor.getOffset(), endChar.getLine(), endChar.getOffset());

        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Stored highlights are drawn first, then the selection, with the pins on top.
        if (isVisible()) {
            highlightOverlay.draw(canvas);
            editingOverlay.draw(canvas);
            pinOverlay.draw(canvas);
        }
    }

    /**
     * Marking committed makes the next reset drop the pending highlight instead of restoring it.
     */
    public void commitSelection(boolean removeTouched) {
        highlightOverlay.clear();

        applyHighlight(editingHighlight, removeTouched);

        committed = true;
    }

    public void invalidateArea(Rect invalidateRect) {
        highlightOverlay.addRect(invalidateRect);
    }

    public void clearHighlightOverlay() {
        highlightOverlay.clear();
    }

    public void clearRemoved() {
        lastHighlight = null;
        removedHighlights.clear();
    }

    public Highlight getLastHighlight() {
        return lastHighlight;
    }

    public Highlight.Bounds getEditingBounds() {
        return editingHighlight.getBounds();
    }

    public ArrayList<Highlight> getRemovedHighlights() {
        return removedHighlights;
    }

    /**
     * Returns the live list, not a copy; applyHighlight may later swap in a new list object.
     */
    public synchronized List<Highlight> getHighlights() {
        return highlights;
    }

    /**
     * A touched highlight is recorded as removed, and the pending highlight returns to the list
     * only if nothing was committed. All gesture state is then cleared for the next touch.
     */
    public void reset() {
        anchor = null;
        startPoint = null;

        pinOverlay.resetBounds();

        editingOverlay.hide();

        if (touchedHighlight != null) {
            moveToRemoved(touchedHighlight);
        }

        if (!committed) {
            commitPending();
        } else {
            pendingHighlight = null;
        }

        highlightOverlay.clear();
        rectCalculator.recalculateRects();

        editingHighlight = new Highlight();
        touchedHighlight = null;
        committed = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (Highlight highlight : highlights) {
            sb.append(highlight).append("   ");
        }

        return sb.toString();
    }

    /**
     * Keeps the current charRects; the selection is seeded once updateCharRects runs with this
     * start point.
     */
    public void startTouch(float x, float y) {
        startPoint = new PointF(x, y);
        editingHighlight = new Highlight();
    }

    /**
     * List removal matches by bounds through Highlight.equals, so any stored highlight with the
     * same span is removed.
     */
    public void moveToRemoved(Highlight highlight) {
        highlights.remove(highlight);
        removedHighlights.add(highlight);
    }

    public void setEditingPosition(int position) {
        editingHighlight.setPosition(position);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Invoked by updateCharRects and reset right after the highlight overlay is cleared.
     */
    public interface HighlightRectCalculator {
        void recalculateRects();
    }
}
