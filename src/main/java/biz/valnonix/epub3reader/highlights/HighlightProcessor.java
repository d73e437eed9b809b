/*
 * Manages text highlights on a reader page: a list of saved highlights, one highlight being
 * selected or edited, and the drawers that paint them. prepareSelection records a touch point.
 * startSelection snaps that point to the nearest character rect on the page, then either opens a
 * saved highlight containing that character for editing or starts a one-character selection. The
 * updateSelection methods then move the selection's ends as the user drags. addCurrentToStored
 * copies the selection into the saved list, merging overlaps, and records what was added and
 * removed for the caller to read; draw paints saved highlights, then the current selection, then
 * its pins.
 */
package biz.valnonix.epub3reader.highlights;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import biz.valnonix.epub3reader.R;
import biz.valnonix.epub3reader.highlights.drawer.AbstractDrawer;
import biz.valnonix.epub3reader.highlights.drawer.PinDrawer;
import biz.valnonix.epub3reader.highlights.drawer.SelectionDrawer;

import java.util.ArrayList;
import java.util.List;

public class HighlightProcessor extends AbstractDrawer {

    /**
     * Saved highlights kept in position order: addStoredHighlight rebuilds the list so entries
     * reported as NO_INTERSECT_AFTER come before a new highlight and NO_INTERSECT_BEFORE entries
     * come after it.
     */
    private List<Highlight> mStoredHighlights;
    /**
     * Highlights dropped since the last clearAddedAndRemoved, read by the caller through
     * getHighlightToBeRemoved.
     */
    private ArrayList<Highlight> mToBeRemoved;

    /**
     * Copy of the highlight saved by the last addStoredHighlight, after any merging; null after
     * clearAddedAndRemoved.
     */
    private Highlight mAddedHighlight;
    /**
     * Passed as the first value to every Highlight.set call on the current selection.
     */
    private int mParagraphIndex;
    // list of char rect in current page
    private ArrayList<CharRect> mCharRectList;
    // point for selection can be null
    private PointF mPointForSelection;
    /**
     * Selection being drawn and edited; never null, since each reset puts in a new empty
     * Highlight.
     */
    private Highlight mCurrentHighlight;
    /**
     * Saved highlight opened for editing; it stays out of mStoredHighlights while edited and is
     * null when the selection is new.
     */
    private Highlight mEditableHighlight;
    /**
     * End of the selection that stays put while a pin is dragged; null means both ends follow the
     * touch points.
     */
    private SymbolNode mFixedSymbolNode;

    /**
     * Paints the current selection in the editing color.
     */
    private SelectionDrawer mCurrentDrawer;
    /**
     * Paints the saved-highlight rects added through addStoredHighlightRect.
     */
    private SelectionDrawer mHighlightDrawer;
    private PinDrawer mPinDrawer;

    private HighLighRectCalculator mHighLighRectCalculator;
    /**
     * Scale applied to touch coordinates before they are compared with pin bounds.
     */
    private float mDevicePixelRatio;

    public HighlightProcessor(Context context, HighLighRectCalculator hlRectCalculator) {
        // Only this processor and the saved-highlight drawer are enabled here; the selection
        // drawer and pins wait for showCurrentHighlight.
        enable();
        Resources resources = context.getResources();
        mHighLighRectCalculator = hlRectCalculator;
        mPinDrawer = new PinDrawer(context);
        mCurrentHighlight = new Highlight();
        mCurrentDrawer = new SelectionDrawer(resources.getColor(R.color.reader_highlight_editing));
        mHighlightDrawer = new SelectionDrawer(resources.getColor(R.color.reader_highlight));
        mHighlightDrawer.enable();
        mStoredHighlights = new ArrayList<>();
        mToBeRemoved = new ArrayList<>();
    }

    public void setCurrentHighlightColor(int color) {
        mCurrentDrawer.setColor(color);
    }

    public void showCurrentHighlight() {
        mPinDrawer.enable();
        mCurrentDrawer.enable();
    }

    public void hideCurrentHighlight() {
        mFixedSymbolNode = null;
        mPointForSelection = null;
        mPinDrawer.disable();
        mCurrentDrawer.disable();
        // An edited highlight is not put back: it is queued in mToBeRemoved so the caller drops
        // it.
        if (mEditableHighlight != null) {
            removeStoredHighlight(mEditableHighlight);
        }
        // A fresh Highlight rather than null keeps getCurrentHighlight and
        // setCurrentHighlightSpinePercent working.
        mCurrentHighlight = new Highlight();
        mEditableHighlight = null;
    }

    public void updateCurrentHighlightRects(List<Rect> rectList) {
        // One copy serves both drawers, so later changes to the caller's list do not reach them.
        ArrayList<Rect> renderRects = new ArrayList<>(rectList);
        mCurrentDrawer.update(renderRects);
        mPinDrawer.update(renderRects);
    }

    public void prepareSelection(float x, float y) {
        // Only records the touch; startSelection needs the page's char rects before it can turn
        // this point into a character.
        mPointForSelection = new PointF(x, y);
        mCurrentHighlight = new Highlight();
    }

    public void startSelection(List<CharRect> charRectList) {
        // A null list leaves the previous char rects and selection untouched.
        if (charRectList != null) {
            mCharRectList = new ArrayList<>(charRectList);
            CharRect closestCharRect = null;
            if (mPointForSelection != null) {
                closestCharRect = getNearestCharRect(mPointForSelection.x, mPointForSelection.y);
            }
            if (closestCharRect != null) {
                // If the tapped character lies inside a saved highlight, that highlight becomes
                // the edited one and leaves the saved list, so it is not drawn twice.
                mEditableHighlight = findHighlightContainingNode(closestCharRect.getSymbolNode());
                mStoredHighlights.remove(mEditableHighlight);
                mCurrentDrawer.clear();
                showCurrentHighlight();
                // Both drawers are cleared before the callback recomputes rects, so rects of the
                // old selection and of the removed highlight do not stay on screen.
                mHighlightDrawer.clear();
                mHighLighRectCalculator.recalculateRect();
                if (mEditableHighlight != null) {
                    // Editing starts from the saved highlight's own ends; otherwise the selection
                    // is the single tapped character, with start equal to end.
                    mCurrentHighlight.set(
                            mParagraphIndex,
                            mEditableHighlight.getStartNodeNum(),
                            mEditableHighlight.getStartPos(),
                            mEditableHighlight.getEndNodeNum(),
                            mEditableHighlight.getEndPos()
                    );
                } else {
                    mCurrentHighlight.set(
                            mParagraphIndex,
                            closestCharRect.getNodeNumber(),
                            closestCharRect.getSymbolPosition(),
                            closestCharRect.getNodeNumber(),
                            closestCharRect.getSymbolPosition()
                    );
                }
            }
        }

    }

    public boolean updateSelectionOnScroll(float x1, float y1, float x2, float y2) {
        boolean selectionHasChanged = false;
        // With no fixed end, the two touch points set both ends; with a fixed end, only the second
        // point moves the free end. Nothing changes when no char rects are known.
        if (mFixedSymbolNode == null) {
            CharRect startCharRect = getNearestCharRect(x1, y1);
            CharRect endCharRect = getNearestCharRect(x2, y2);
            if (startCharRect != null && endCharRect != null) {
                mCurrentHighlight.set(
                        mParagraphIndex,
                        startCharRect.getNodeNumber(),
                        startCharRect.getSymbolPosition(),
                        endCharRect.getNodeNumber(),
                        endCharRect.getSymbolPosition()
                );
                selectionHasChanged = true;
            }
        } else {
            CharRect endCharRect = getNearestCharRect(x2, y2);
            if (endCharRect != null) {
                mCurrentHighlight.set(
                        mParagraphIndex,
                        mFixedSymbolNode.getNode(),
                        mFixedSymbolNode.getCharacter(),
                        endCharRect.getNodeNumber(),
                        endCharRect.getSymbolPosition()
                );
                selectionHasChanged = true;
            }
        }
        return selectionHasChanged;
    }

    public boolean updateSelectionOnDown(float x, float y) {
        boolean selectionHasChanged = false;
        // No prepared point means no selection yet, so this touch starts one from the last char
        // rects.
        if (mPointForSelection == null) {
            mPointForSelection = new PointF(x, y);
            startSelection(mCharRectList);
            selectionHasChanged = true;
        } else {
            // Pin bounds are compared in scaled coordinates: with a ratio of 2, a touch at (100,
            // 300) becomes (200, 600). The char-rect lookup below keeps the unscaled point.
            mFixedSymbolNode = getNodeOppositeNearestPin(
                    (int) (x * mDevicePixelRatio),
                    (int) (y * mDevicePixelRatio));
            // Null when the pins have no bounds; the selection is then left as it was.
            if (mFixedSymbolNode != null) {
                CharRect endCharRect = getNearestCharRect(x, y);
                if (endCharRect != null) {
                    mCurrentHighlight.set(
                            mParagraphIndex,
                            mFixedSymbolNode.getNode(),
                            mFixedSymbolNode.getCharacter(),
                            endCharRect.getNodeNumber(),
                            endCharRect.getSymbolPosition()
                    );
                    selectionHasChanged = true;
                }
            }
        }
        return selectionHasChanged;
    }

    public Highlight getCurrentHighlight() {
        return mCurrentHighlight;
    }

    public void setStoredHighlightColor(int color) {
        mHighlightDrawer.setColor(color);
    }

    /**
     * Returns the live list, not a copy; addStoredHighlight may later point the field at a new
     * list, so a reference returned earlier can go stale.
     */
    public synchronized List<Highlight> getStoredHighlights() {
        return mStoredHighlights;
    }

    /**
     * Copies the elements into the held list rather than keeping the caller's list; the drawer is
     * cleared because its rects belong to the old highlights.
     */
    public synchronized void setStoredHighlights(List<Highlight> hlList) {
        mHighlightDrawer.clear();
        mStoredHighlights.clear();
        mStoredHighlights.addAll(hlList);
    }

    public void addStoredHighlightRect(Rect rect) {
        mHighlightDrawer.add(rect);
    }

    /**
     * Queued even if the highlight was not in the list, as with an edited highlight that already
     * left it.
     */
    public void removeStoredHighlight(Highlight h) {
        mStoredHighlights.remove(h);
        mToBeRemoved.add(h);
    }

    /**
     * Saving can merge or drop highlights, so the old rects no longer match and are cleared.
     */
    public void addCurrentToStored(boolean saveNew) {
        mHighlightDrawer.clear();
        addStoredHighlight(mCurrentHighlight, saveNew);
    }

    /**
     * Walks the page's char rects in order, starting at the one matching the highlight's start and
     * stopping after the one matching its end, which is included. The result is empty if the start
     * is not on this page, and it runs to the end of the list if the end is not. For chars 'a',
     * 'b', '\n', 'c' with start at 'b' and end at 'c', the result is "bc".
     */
    private String getTextFromHighlight(Highlight hl) {
        StringBuilder result = new StringBuilder();
        boolean writeMode = false;
        if (mCharRectList != null) {
            for (CharRect rect : mCharRectList) {
                if (isSameNode(hl.getStart(), rect)) {
                    writeMode = true;
                }
                if (writeMode) {
                    // i don't want to include '\n'
                    if (rect.getSymbol() != '\n') {
                        result.append(rect.getSymbol());
                    }
                }
                if (isSameNode(hl.getEnd(), rect)) {
                    break;
                }
            }
        }
        return result.toString();
    }

    /**
     * Compares node and character only; the spine is not checked.
     */
    private boolean isSameNode(SymbolNode node, CharRect rect) {
        return (
                node.getNode() == rect.getNodeNumber() &&
                        node.getCharacter() == rect.getSymbolPosition()
        );
    }

    private void addStoredHighlight(Highlight hl, boolean saveNew) {
        // Clears the previous results so that added and removed describe this call alone.
        clearAddedAndRemoved();
        // A copy, so later changes to the current selection do not alter what is saved.
        Highlight highlight = Highlight.newInstance(hl);
        if (mEditableHighlight != null) {
            // An edited highlight saved unchanged is reported as added. It left the stored list
            // when the edit started, so it goes back in its place, and the edit ends.
            if (mEditableHighlight.equals(hl) && saveNew) {
                // Skips the entries that lie before it to find its sorted slot.
                int index = 0;
                while (index < mStoredHighlights.size() && mStoredHighlights.get(index)
                        .getIntersection(mEditableHighlight) == IntersectionType.NO_INTERSECT_AFTER) {
                    index++;
                }
                mStoredHighlights.add(index, mEditableHighlight);
                mAddedHighlight = mEditableHighlight;
                mEditableHighlight = null;
                return;
            }
            // A changed edit replaces the original, which is reported as removed.
            removeStoredHighlight(mEditableHighlight);
        }
        // For the first highlight, no ordering or merging is needed.
        if (mStoredHighlights.size() == 0) {
            String text = getTextFromHighlight(highlight);
            highlight.setText(text);
            mStoredHighlights.add(highlight);
        } else {
            ArrayList<Highlight> newHighlights = new ArrayList<>();
            IntersectionType intersect;
            boolean isAdded = false;
            if (saveNew) {
                // Each overlapping entry is merged into the new highlight and queued for removal,
                // and the grown highlight is inserted just before the first entry after it.
                // Example: saved A, B, C, with B overlapping the new highlight and C after it,
                // gives A, merge(B, new), C, with B removed.
                for (Highlight h : mStoredHighlights) {
                    intersect = h.getIntersection(highlight);
                    switch (intersect) {
                        case NO_INTERSECT_AFTER:
                            newHighlights.add(h);
                            break;
                        case INTERSECT:
                            highlight = Highlight.merge(h, highlight);
                            mToBeRemoved.add(h);
                            break;
                        case NO_INTERSECT_BEFORE:
                            if (!isAdded) {
                                String text = getTextFromHighlight(highlight);
                                highlight.setText(text);
                                newHighlights.add(highlight);
                                isAdded = true;
                            }
                            newHighlights.add(h);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Without saving nothing is merged, and every stored highlight is kept.
                newHighlights.addAll(mStoredHighlights);
            }
            // Nothing came after the new highlight, or the list was not walked, so it goes at the
            // end.
            if (!isAdded) {
                String text = getTextFromHighlight(highlight);
                highlight.setText(text);
                newHighlights.add(highlight);
            }
            mStoredHighlights = newHighlights;
        }
        // A copy of the saved, possibly merged highlight.
        mAddedHighlight = Highlight.newInstance(highlight);
    }

    public Highlight getAddedHighlight() {
        return mAddedHighlight;
    }

    /**
     * Live list, emptied by the next clearAddedAndRemoved or save.
     */
    public ArrayList<Highlight> getHighlightToBeRemoved() {
        return mToBeRemoved;
    }

    public void clearAddedAndRemoved() {
        mAddedHighlight = null;
        mToBeRemoved.clear();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing order sets layering: saved highlights at the bottom, then the selection, then
        // its pins on top.
        if (isEnabled()) {
            mHighlightDrawer.draw(canvas);
            mCurrentDrawer.draw(canvas);
            mPinDrawer.draw(canvas);
        }
    }

    private CharRect getNearestCharRect(float x, float y) {
        // Strict less-than keeps the first of equally close rects; the result is null when no
        // rects are known.
        float closestSquaredDist = Float.MAX_VALUE;
        CharRect closestCharRect = null;
        if (mCharRectList != null) {
            for (CharRect rect : mCharRectList) {
                float squaredDist = rect.getSquaredDistance(x, y);
                if (squaredDist < closestSquaredDist) {
                    closestSquaredDist = squaredDist;
                    closestCharRect = rect;
                }
            }
        }
        return closestCharRect;
    }

    /**
     * return the stored highlight which includes the node, or null
     */
    private Highlight findHighlightContainingNode(SymbolNode charNode) {
        Highlight hlResult = null;
        // If stored highlights overlap, the first match in list order wins.
        for (Highlight highlight : getStoredHighlights()) {
            if (highlight.isNodeInside(charNode)) {
                hlResult = highlight;
                break;
            }
        }
        return hlResult;
    }

    private SymbolNode getNodeOppositeNearestPin(int x, int y) {
        SymbolNode fixedSymbolNode;
        Rect upRect = mPinDrawer.getBoundsUp();
        Rect downRect = mPinDrawer.getBoundsDown();
        if (upRect != null && downRect != null) {
            // Only vertical distance counts. Example: pins centred at y 400 and 900 with a touch
            // at 500 give 10000 against 160000, so the upper pin is dragged and the end stays
            // fixed. A tie picks the lower pin as the dragged one.
            int squaredDistFromUpRect = (upRect.centerY() - y) * (upRect.centerY() - y);
            int squaredDistFromDownRect = (downRect.centerY() - y) * (downRect.centerY() - y);
            boolean upRectIsTheClosest = squaredDistFromUpRect < squaredDistFromDownRect;
            // the pin being dragged moves, the opposite end stays fixed
            fixedSymbolNode =
                    upRectIsTheClosest ?
                            SymbolNode.newInstance(mCurrentHighlight.getEnd()) :
                            SymbolNode.newInstance(mCurrentHighlight.getStart());
        } else {
            fixedSymbolNode = null;
        }
        return fixedSymbolNode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Highlight h : mStoredHighlights) {
            builder.append(h).append("   ");
        }
        return builder.toString();
    }

    public void setParagraphIndex(int i) {
        mParagraphIndex = i;
    }

    public void clear() {
        mHighlightDrawer.clear();
    }

    /**
     * Applies only to the current selection object; a reset replaces that object and drops the
     * value.
     */
    public void setCurrentHighlightSpinePercent(int spinePercent) {
        mCurrentHighlight.setSpinePercent(spinePercent);
    }

    public void setDevicePixelRatio(float devicePixelRatio) {
        mDevicePixelRatio = devicePixelRatio;
    }

    /**
     * Callback that startSelection uses to get highlight rects recomputed after the drawers are
     * cleared.
     */
    public interface HighLighRectCalculator {
        void recalculateRect();
    }
}
