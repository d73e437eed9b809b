/*
 * One loaded PDF page, built on an optional PdfPageActions that becomes empty once releaseActions
 * runs. It holds bounds, links with their rectangles, and per-character text data in PdfPageChars:
 * symbols, four position floats per character, and word and line indexes. From these it builds
 * rectangle lists for search hits, annotations and the text selection. setChars must run before
 * any text, selection, annotation or nearest-character method, because chars is null until then.
 * render and releaseActions lock on the page, so a render never runs on released actions.
 */
package com.evderio.ebookreader.readers.pdf.codec;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.Page;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.pdf.Logs;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.models.PageMatrix;
import com.evderio.ebookreader.readers.pdf.models.PageTextBox;
import com.evderio.ebookreader.readers.pdf.models.PdfElementTextCursor;
import com.evderio.ebookreader.readers.pdf.models.PdfLink;
import com.evderio.ebookreader.readers.pdf.models.PdfPageChars;
import com.evderio.ebookreader.readers.pdf.wrappers.PdfPageActions;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java8.util.Optional;

public class PdfPage {

    private final PdfDocument document;

    private final RectF bounds;
    private final RectF dirtyRect = new RectF();
    private final int pageWidth;
    private final int pageHeight;
    private final int pageNumber;
    /**
     * Copy-on-write lists, so they can be iterated while they are being cleared and refilled.
     */
    private List<RectF> linkRects = new CopyOnWriteArrayList<>(),
            hitRects = new CopyOnWriteArrayList<>(),
            annotationRects = new CopyOnWriteArrayList<>(),
            selectionRects = new CopyOnWriteArrayList<>();
    private PdfPageChars chars;
    /**
     * -1 means no search hit is selected.
     */
    private int currentHit = -1;
    private List<PdfLink> links = new ArrayList<>();
    private List<ReaderAnnotation> annotations = new ArrayList<>();
    /**
     * -1 means that end of the selection is open; updateSelectionRects then uses the first or last
     * character of the page.
     */
    private int selectionStart = -1,
            selectionEnd = -1;
    private BitmapColorInverter colorInverter = new BitmapColorInverter();

    private Optional<PdfPageActions> actions = Optional.empty();
    private Decoder decoder;


    /**
     * actions is set first because computeBounds reads it. Width and height are truncated by the
     * int cast; for example, 612.7 becomes 612.
     */
    PdfPage(Decoder decoder, PdfDocument document, Page page, int pageNumber) {
        actions = Optional.of(new PdfPageActions(page));
        this.decoder = decoder;
        this.document = document;
        this.bounds = computeBounds();
        this.pageWidth = (int) bounds.width();
        this.pageHeight = (int) bounds.height();
        this.pageNumber = pageNumber;
    }

    private static List findTextBoxes(String query, PdfPageActions actions) {
        return actions.searchText(query);
    }

    /**
     * Orders rectangles top to bottom, then left to right. Math.signum avoids truncating small
     * differences: a top difference of 0.4 would cast straight to 0, but signum makes it 1.
     */
    public static class RectFComparator implements Comparator<RectF> {
        @Override
        public int compare(RectF r1, RectF r2) {
            int sign = (int) Math.signum(r1.top - r2.top);
            return sign == 0 ? (int) Math.signum(r1.left - r2.left) : sign;
        }
    }

    /**
     * Returns an empty string when the page has no text or start is -1. When end is less than
     * start, readText returns just the character at start.
     */
    public String readTextRange(int start, int end) {

        return chars.getSymbols().length > 0 && start != -1 && end - start + 1 != -1 ?
                readText(start,
                        end) :
                "";

    }


    public String readTextUntil(int until) {
        return readText(0, until);
    }


    public String readTextFrom(int from) {
        int maxChar = chars.getSymbols().length - 1;
        return readText(from, maxChar);
    }


    /**
     * Both ends are inclusive, and start must be a valid index. A space is inserted wherever the
     * word index changes; symbols a, b, c with word indexes 0, 0, 1 give "ab c".
     */
    private String readText(int start, int end) {
        CharArrayWriter out = new CharArrayWriter();
        char[] symbols = chars.getSymbols();
        int[] wordIndexes = chars.getWordIndexes();

        out.append(symbols[start]);

        while (++start <= end) {
            if (wordIndexes[start - 1] != wordIndexes[start]) {
                out.append(' ');
            }
            out.append(symbols[start]);
        }

        return out.toString();
    }

    /**
     * Builds one rectangle per text line for characters start to end. Each rectangle takes left
     * and top from the line's first character and right and bottom from its last. end is clamped
     * to the last index and both ends to at least 0. For example, line indexes 0, 0, 1 over the
     * range 0 to 2 give two rectangles, and start greater than end gives none.
     */
    private List<RectF> buildLineRects(float[] positions, int[] lineIndex, int start, int end) {
        List<RectF> lineRects = new ArrayList<>();

        if (lineIndex.length == 0)
            return lineRects;

        end = end >= lineIndex.length ?
                lineIndex.length - 1 :
                end;

        start = start < 0 ?
                0 :
                start;

        end = end < 0 ?
                0 :
                end;

        int currentLine = -1;

        RectF rect = null;

        while (start <= end) {
            if (lineIndex[start] != currentLine) {
                if (rect != null)
                    lineRects.add(rect);

                currentLine = lineIndex[start];
                rect = new RectF();

                // Positions hold four floats per character: left, top, right and bottom.
                rect.left = positions[start * 4];
                rect.top = positions[start * 4 + 1];
            }

            if (rect != null) {
                rect.right = positions[start * 4 + 2];
                rect.bottom = positions[start * 4 + 3];
            }

            start++;
        }

        if (rect != null) {
            lineRects.add(rect);
        }

        return lineRects;
    }

    /**
     * An open start becomes character 0 and an open end becomes the last character. A selection
     * that continues from another page therefore covers this page up to the set end, or from the
     * set start onward.
     */
    private void updateSelectionRects() {

        int start = this.selectionStart == -1 ? 0 : this.selectionStart,
                end = this.selectionEnd == -1 ? chars.getLineIndex().length - 1 : this.selectionEnd;

        selectionRects.clear();
        selectionRects.addAll(buildLineRects(chars.getPositions(), chars.getLineIndex(), start, end));
    }

    private void renderWith(PageMatrix matrix, Bitmap bitmap, boolean inverse, PdfPageActions actions) {
        actions.render(matrix, bitmap);

        if (inverse) {
            colorInverter.invert(bitmap);
        }
    }

    private void loadLinks(PdfPageActions actions) {
        setLinks(actions.getLinks());
    }

    private static void applyTextData(float[] positions, int[] wordIndexes, char[] symbols, int[] lineIndex, PdfPageActions actions) {
        actions.extractCharData(positions,
                wordIndexes,
                symbols,
                lineIndex);
    }

    /**
     * linkRects is rebuilt in the same order as links, so entry i in one matches entry i in the
     * other.
     */
    private void setLinks(List<PdfLink> links) {
        this.links = links;
        linkRects.clear();

        for (PdfLink link : links)
            linkRects.add(link.getRect());
    }

    /**
     * direction is -1 or 1. With no hit selected this is true whenever hits exist; otherwise it is
     * true only when a step stays inside the list.
     */
    public boolean canNavigateHit(int direction) {
        return ((currentHit > 0 && direction == -1) || (currentHit < hitRects.size() - 1 && direction == 1) || (currentHit == -1 && !hitRects.isEmpty()));
    }

    public RectF computeBounds() {
        return actions.map(PdfPageActions::getBounds)
                .orElse(new RectF());
    }

    /**
     * From -1 the index jumps to the last hit (direction -1) or the first hit (direction 1).
     * Otherwise it steps, and leaving either end resets it to -1; with 3 hits, index 2 plus 1
     * becomes -1.
     */
    public void navigateHit(int direction) {
        if (!hitRects.isEmpty()) {

            if (currentHit == -1) {
                switch (direction) {
                    case -1:
                        currentHit = hitRects.size() - 1;
                        break;
                    case 1:
                        currentHit = 0;
                        break;
                }
            } else {
                currentHit += direction;
                if (currentHit < 0 || currentHit >= hitRects.size())
                    currentHit = -1;
            }
        }

    }

    public int countChars() {
        return actions.map(PdfPageActions::countChars)
                .orElse(0);
    }

    /**
     * The value is stored even when it is past the last symbol, which only logs a warning;
     * buildLineRects then clamps it to the line index length.
     */
    public void setSelectionEnd(int end) {
        this.selectionEnd = end;
        if (end >= chars.getSymbols().length) {
            Logs.pdfLog.warn("Potential crash");
        }
        updateSelectionRects();
    }

    public List<RectF> getSelectionRects() {
        return selectionRects;
    }

    public void setSelectionStart(int start) {
        this.selectionStart = start;

        updateSelectionRects();
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void setCurrentHit(int index) {
        this.currentHit = index;
    }

    public List<RectF> getAnnotationRects() {
        return annotationRects;
    }

    /**
     * Replaces the character data with a new PdfPageChars sized for charsCount, so any text data
     * set earlier is lost.
     */
    public void setChars(int charsCount) {
        chars = new PdfPageChars(charsCount);
    }

    public List<PdfLink> getLinks() {
        return links;
    }

    public List<RectF> getLinkRects() {
        return linkRects;
    }

    public RectF getBounds() {
        return bounds;
    }

    public PdfPageChars getChars() {
        return chars;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getCurrentHit() {
        return currentHit;
    }

    public List<RectF> getHitRects() {
        return hitRects;
    }

    /**
     * Returns the raw symbols without the word-break spaces that readText adds.
     */
    public String getText() {
        return new String(chars.getSymbols());
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public boolean hasText() {
        return chars.getSymbols().length > 0;
    }

    public void applyActions() {
        actions.ifPresent(this::loadLinks);
    }

    /**
     * Does nothing unless actions is still present and a decoder was given. It tells the decoder
     * first and then releases the native page.
     */
    public void closePage() {
        if (actions.isPresent() && decoder != null) {
            decoder.closePage(pageNumber);
            releaseActions();
        }
    }

    /**
     * Returns the character whose centre is nearest to (x, y) by straight-line distance, or -1
     * when the page has no characters. A character with bounds 10, 20, 14, 30 has its centre at
     * (12, 25). Characters 100000 or more away are never chosen.
     */
    public int findNearestChar(float x, float y) {
        int charsCount = chars.getSymbols().length;
        int result = -1;

        float[] positions = chars.getPositions();
        float minDistance = 100000, distance;

        for (int i = 0; i < charsCount; i++) {
            float left = positions[i * 4],
                    top = positions[i * 4 + 1],
                    right = positions[i * 4 + 2],
                    bottom = positions[i * 4 + 3];

            float centerX = left + (right - left) / 2.0F,
                    centerY = top + (bottom - top) / 2.0F;

            distance = (float) (Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2)));

            if (minDistance > distance) {
                result = i;
                minDistance = distance;
            }
        }

        return result;
    }

    /**
     * Returns null when there are no positions or the index is negative; the upper bound is not
     * checked.
     */
    public RectF getCharRect(int charIndex) {
        float[] positions = chars.getPositions();

        if (positions.length == 0 || charIndex < 0)
            return null;

        return new RectF(positions[charIndex * 4],
                positions[charIndex * 4 + 1],
                positions[charIndex * 4 + 2],
                positions[charIndex * 4 + 3]);
    }

    /**
     * Closes the page when the object is garbage-collected, under the same conditions as
     * closePage.
     */
    @Override
    protected void finalize() throws Throwable {
        closePage();
        super.finalize();
    }

    /**
     * Returns an empty list after the actions have been released.
     */
    public List<PageTextBox> searchText(String query) {
        return actions.map(pageActions -> findTextBoxes(query, pageActions))
                .orElse(new ArrayList<>());
    }

    public void setDirtyRect(float left, float top, float right, float bottom) {
        dirtyRect.set(left,
                top,
                right,
                bottom);
    }

    /**
     * Locks on the same monitor as releaseActions, so rendering cannot overlap a release; after a
     * release it does nothing.
     */
    public void render(PageMatrix matrix, Bitmap bitmap, boolean inverse) {
        synchronized (this) {
            actions.ifPresent(pa -> renderWith(matrix, bitmap, inverse, pa));
        }
    }

    /**
     * Each annotation covers characters on this page from its start character (if it starts here,
     * otherwise 0) to its end character (if it ends here, otherwise the last index). An annotation
     * from page 3 to page 5 therefore covers all of page 4. Nothing is added when the page has no
     * text, and every range must be non-null.
     */
    public void setAnnotations(List<ReaderAnnotation> annotations) {
        this.annotations.clear();
        this.annotations.addAll(annotations);
        annotationRects.clear();

        float[] positions = chars.getPositions();

        int[] lineIndex = chars.getLineIndex();

        int start,
                end;

        for (ReaderAnnotation ap : this.annotations) {
            if (chars.getSymbols().length > 0) {
                PositionTextCursor rangeStart = ap.range.start,
                        rangeEnd = ap.range.end;

                start = PdfElementTextCursor.getPage(rangeStart) == pageNumber ? PdfElementTextCursor.getCharacter(rangeStart) : 0;
                end = PdfElementTextCursor.getPage(rangeEnd) == pageNumber ? PdfElementTextCursor.getCharacter(rangeEnd) : chars.getLineIndex().length - 1;

                annotationRects.addAll(buildLineRects(positions,
                        lineIndex,
                        start,
                        end));
            }
        }
    }

    public void setTextData(float[] positions, int[] wordIndexes, char[] symbols, int[] lineIndex) {
        actions.ifPresent(pageActions -> applyTextData(positions,
                wordIndexes,
                symbols,
                lineIndex,
                pageActions));
    }

    /**
     * Maps the part of the page described by page, given as fractions of the bounds, onto width by
     * height pixels. Example: bounds 600 wide, width 300, left 0.5 and page width 0.5 send x = 300
     * to 0 and x = 600 to 300. The result holds scale X, skew Y, skew X, scale Y, translate X and
     * translate Y.
     */
    public float[] computeMatrix(int width, int height, RectF page) {
        Matrix matrix = new Matrix();

        matrix.postScale((float) width / bounds.width(),
                (float) height / bounds.height());

        matrix.postTranslate(-page.left * width,
                -page.top * height);

        matrix.postScale(1f / page.width(),
                1f / page.height());

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        return new float[]{
                matrixValues[Matrix.MSCALE_X],
                matrixValues[Matrix.MSKEW_Y],
                matrixValues[Matrix.MSKEW_X],
                matrixValues[Matrix.MSCALE_Y],
                matrixValues[Matrix.MTRANS_X],
                matrixValues[Matrix.MTRANS_Y]
        };
    }

    /**
     * Opens the selection end again and rebuilds the selection rectangles.
     */
    public void clearSelectionEnd() {
        selectionEnd = -1;
        updateSelectionRects();
    }

    /**
     * Opens the selection start again and rebuilds the selection rectangles.
     */
    public void clearSelectionStart() {
        selectionStart = -1;
        updateSelectionRects();
    }

    /**
     * After this, every method based on actions falls back to its default: empty bounds, zero
     * characters, no search results, and no rendering.
     */
    public void releaseActions() {
        synchronized (this) {

            actions.ifPresent(PdfPageActions::releasePage);
            actions = Optional.empty();

        }
    }
}
