package org.melrodex.droids.mupdf.codec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.readers.pdf.models.CodecPageInfo;
import com.jalvator.ebooks.ebookreader.model.Decoder;
import com.jalvator.ebooks.ebookreader.model.PdfHighlight;
import com.jalvator.ebooks.ebookreader.model.PdfPageChars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.melrodex.core.codec.PageTextBox;

/**
 * One opened page of a MuPdfDocument on the MuPDF engine: drawing, search hits, the characters
 * that the decoder fills in, the highlights on the page and the highlight being edited. The
 * static calls work on page handles, as the decoder's scans do. Coordinates are page points.
 */
public class MuPdfPage {

    private static final int NO_INDEX = -1;
    private static final AtomicLong sLastHandle = new AtomicLong();
    private static final Map<Long, Page> sOpenPages = new ConcurrentHashMap<Long, Page>();

    private final MuPdfDocument mDocument;
    private final Decoder mDecoder;
    private final int mPageNumber;
    private final RectF mBounds;
    private final RectF mVisibleBounds = new RectF();
    private long mPageHandle;
    private PdfPageChars mPageChars = new PdfPageChars(0);
    private final List<RectF> mSearchBoxes = new CopyOnWriteArrayList<RectF>();
    private int mSearchBoxIndex = NO_INDEX;
    private String mLastSearchPattern;
    private final List<RectF> mHighLightBoxes = new CopyOnWriteArrayList<RectF>();
    private final List<RectF> mEditHighLightBoxes = new CopyOnWriteArrayList<RectF>();
    private int mEditStart = NO_INDEX;
    private int mEditEnd = NO_INDEX;

    /**
     * Sorts boxes top to bottom, then left to right.
     */
    public static class RectFComporator extends PdfPage.RectFComparator {
    }

    private MuPdfPage(MuPdfDocument document, Decoder decoder, int pageNumber, long pageHandle) {
        mDocument = document;
        mDecoder = decoder;
        mPageNumber = pageNumber;
        mPageHandle = pageHandle;
        float[] box = new float[4];
        getBounds(document.getDocumentHandle(), pageHandle, box);
        mBounds = new RectF(box[0], box[1], box[2], box[3]);
    }

    /**
     * A page that the decoder closes (through recycle) on its queue.
     */
    public static MuPdfPage openPage(Decoder decoder, int pageNumber) {
        return openPage(decoder.getDocument(), pageNumber, decoder);
    }

    public static MuPdfPage openPage(MuPdfDocument document, int pageNumber) {
        return openPage(document, pageNumber, null);
    }

    private static MuPdfPage openPage(MuPdfDocument document, int pageNumber, Decoder decoder) {
        long handle = open(document.getDocumentHandle(), pageNumber + 1);
        return new MuPdfPage(document, decoder, pageNumber, handle);
    }

    /**
     * Opens page number (counted from 1) and gives its handle.
     */
    public static long open(long documentHandle, int number) {
        Page page = MuPdfDocument.getByHandle(documentHandle).getFitzDocument().loadPage(number - 1);
        long handle = sLastHandle.incrementAndGet();
        sOpenPages.put(handle, page);
        return handle;
    }

    public static void free(long documentHandle, long pageHandle) {
        Page page = sOpenPages.remove(pageHandle);
        if (page != null) {
            page.destroy();
        }
    }

    /**
     * Writes left, top, right, bottom into box.
     */
    public static void getBounds(long documentHandle, long pageHandle, float[] box) {
        Rect bounds = page(pageHandle).getBounds();
        box[0] = bounds.x0;
        box[1] = bounds.y0;
        box[2] = bounds.x1;
        box[3] = bounds.y1;
    }

    /**
     * The boxes of every hit of pattern on the page, case-insensitive.
     */
    public static List<PageTextBox> search(long documentHandle, long pageHandle, String pattern) {
        List<PageTextBox> boxes = new ArrayList<PageTextBox>();
        for (Rect hit : page(pageHandle).search(pattern)) {
            PageTextBox box = new PageTextBox();
            box.set(hit.x0, hit.y0, hit.x1, hit.y1);
            boxes.add(box);
        }
        return boxes;
    }

    private static Page page(long pageHandle) {
        Page page = sOpenPages.get(pageHandle);
        if (page == null) {
            throw new IllegalStateException("no open page with handle " + pageHandle);
        }
        return page;
    }

    public MuPdfDocument getDocument() {
        return mDocument;
    }

    public long getPageHandle() {
        return mPageHandle;
    }

    /**
     * 0 marks a page whose handle was freed.
     */
    public void setPageHandle(long pageHandle) {
        mPageHandle = pageHandle;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public RectF getPageBounds() {
        return mBounds;
    }

    public int getWidth() {
        return (int) mBounds.width();
    }

    public int getHeight() {
        return (int) mBounds.height();
    }

    public CodecPageInfo getInfo() {
        return new CodecPageInfo(getWidth(), getHeight(), 0, 0, 0);
    }

    /**
     * The part of the page on screen, in page points.
     */
    public void setVisibleBounds(float left, float top, float right, float bottom) {
        mVisibleBounds.set(left, top, right, bottom);
    }

    /**
     * Gets arrays for size characters, which the decoder then fills.
     */
    public void setSize(int size) {
        mPageChars = new PdfPageChars(size);
    }

    public PdfPageChars getPageChars() {
        return mPageChars;
    }

    public boolean hasPageChars() {
        return mPageChars.getSymbols().length > 0;
    }

    /**
     * Closes the page: through the decoder's queue when it has one, else at once.
     */
    public void recycle() {
        if (mPageHandle == 0) {
            return;
        }
        if (mDecoder != null) {
            mDecoder.closePage(mPageHandle);
        } else {
            free(mDocument.getDocumentHandle(), mPageHandle);
            mPageHandle = 0;
        }
    }

    /**
     * The six values of the matrix that maps the part of the page given in fractions of its size
     * (e.g. left 0.5, right 1 for its right half) onto width x height pixels.
     */
    public float[] calculateFz(int width, int height, RectF part) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / mBounds.width(), (float) height / mBounds.height());
        matrix.postTranslate(-part.left * width, -part.top * height);
        matrix.postScale(1f / part.width(), 1f / part.height());
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], values[Matrix.MSKEW_X],
                values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    /**
     * Draws the page through matrix into bitmap, at the origin of viewBox (left, top, right,
     * bottom); inverse turns the colours round for night reading. Does nothing once closed.
     */
    public void render(int[] viewBox, float[] matrix, Bitmap bitmap, boolean inverse) {
        Page page = sOpenPages.get(mPageHandle);
        if (page == null) {
            return;
        }
        AndroidDrawDevice device = new AndroidDrawDevice(bitmap);
        try {
            page.run(device, new com.artifex.mupdf.fitz.Matrix(matrix[0], matrix[1],
                    matrix[2], matrix[3], matrix[4] + viewBox[0], matrix[5] + viewBox[1]));
            device.close();
        } finally {
            device.destroy();
        }
        if (inverse) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                int color = pixels[i];
                pixels[i] = Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color),
                        255 - Color.blue(color));
            }
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    // ---------------------------------------------------- search

    public List<RectF> getSearchBoxes() {
        return mSearchBoxes;
    }

    public void setLastSearchPattern(String pattern) {
        mLastSearchPattern = pattern;
    }

    /**
     * Finds pattern on this page and selects its first hit in the direction of the search.
     */
    public void searchText(int direction, String pattern) {
        List<PageTextBox> boxes = search(mDocument.getDocumentHandle(), mPageHandle, pattern);
        Collections.sort(boxes, new RectFComporator());
        mSearchBoxes.clear();
        mSearchBoxes.addAll(boxes);
        mLastSearchPattern = pattern;
        mSearchBoxIndex = NO_INDEX;
        nextSearchBox(direction);
    }

    public int getSearchBoxIndex() {
        return mSearchBoxIndex;
    }

    public void setSearchBoxIndex(int index) {
        mSearchBoxIndex = index;
    }

    public boolean hasNextSearchBox(int direction) {
        return (mSearchBoxIndex > 0 && direction == -1)
                || (mSearchBoxIndex < mSearchBoxes.size() - 1 && direction == 1)
                || (mSearchBoxIndex == NO_INDEX && !mSearchBoxes.isEmpty());
    }

    /**
     * From no hit, 1 selects the first and -1 the last; moving past either end leaves no hit.
     */
    public void nextSearchBox(int direction) {
        if (mSearchBoxes.isEmpty()) {
            return;
        }
        if (mSearchBoxIndex == NO_INDEX) {
            mSearchBoxIndex = direction == -1 ? mSearchBoxes.size() - 1 : direction == 1 ? 0 : NO_INDEX;
        } else {
            mSearchBoxIndex += direction;
            if (mSearchBoxIndex < 0 || mSearchBoxIndex >= mSearchBoxes.size()) {
                mSearchBoxIndex = NO_INDEX;
            }
        }
    }

    // ---------------------------------------------------- characters and text

    /**
     * The character whose centre is nearest to the point; -1 on a page without text.
     */
    public int findNearestChar(float x, float y) {
        float[] positions = mPageChars.getPositions();
        int result = NO_INDEX;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < mPageChars.getSymbols().length; i++) {
            float centerX = (positions[i * 4] + positions[i * 4 + 2]) / 2f;
            float centerY = (positions[i * 4 + 1] + positions[i * 4 + 3]) / 2f;
            double distance = Math.hypot(centerX - x, centerY - y);
            if (distance < minDistance) {
                result = i;
                minDistance = distance;
            }
        }
        return result;
    }

    /**
     * The box of the character; null when there is no such character.
     */
    public RectF getBoxByPosition(int index) {
        if (index < 0 || index >= mPageChars.getSymbols().length) {
            return null;
        }
        float[] positions = mPageChars.getPositions();
        return new RectF(positions[index * 4], positions[index * 4 + 1], positions[index * 4 + 2],
                positions[index * 4 + 3]);
    }

    public String getText() {
        return new String(mPageChars.getSymbols());
    }

    /**
     * Characters start to end, both included, with a space where a word ends.
     */
    public String getText(int start, int end) {
        char[] symbols = mPageChars.getSymbols();
        int[] words = mPageChars.getWordIndexes();
        StringBuilder text = new StringBuilder();
        for (int i = Math.max(start, 0); i <= end && i < symbols.length; i++) {
            if (text.length() > 0 && words[i - 1] != words[i]) {
                text.append(' ');
            }
            text.append(symbols[i]);
        }
        return text.toString();
    }

    public String getTextFrom(int start) {
        return getText(start, mPageChars.getSymbols().length - 1);
    }

    public String getTextTill(int end) {
        return getText(0, end);
    }

    // ---------------------------------------------------- highlights

    /**
     * One box per line of each highlight's part on this page.
     */
    public void setHighLights(List<PdfHighlight> highlights) {
        mHighLightBoxes.clear();
        int last = mPageChars.getSymbols().length - 1;
        for (PdfHighlight highlight : highlights) {
            int start = highlight.getPage() == mPageNumber ? highlight.getCharacter() : 0;
            int end = highlight.getEndPage() == mPageNumber ? highlight.getEndCharacter() : last;
            mHighLightBoxes.addAll(lineBoxes(start, end));
        }
    }

    public List<RectF> getHighLightBoxes() {
        return mHighLightBoxes;
    }

    public List<RectF> getEditHighLightsBoxes() {
        return mEditHighLightBoxes;
    }

    public void setEditHighLightStartPoint(float x, float y) {
        setEditHighLightStartIndex(findNearestChar(x, y));
    }

    public void setEditHighLightEndPoint(float x, float y) {
        setEditHighLightEndIndex(findNearestChar(x, y));
    }

    public void setEditHighLightStartIndex(int index) {
        mEditStart = index;
        updateEditBoxes();
    }

    public void setEditHighLightEndIndex(int index) {
        mEditEnd = index;
        updateEditBoxes();
    }

    public void clearHighLightStartPoint() {
        setEditHighLightStartIndex(NO_INDEX);
    }

    public void clearHighLightEndPoint() {
        setEditHighLightEndIndex(NO_INDEX);
    }

    /**
     * With one end set, the edited highlight runs on to the page's edge; with none, it is not on
     * this page.
     */
    private void updateEditBoxes() {
        mEditHighLightBoxes.clear();
        if (mEditStart != NO_INDEX || mEditEnd != NO_INDEX) {
            mEditHighLightBoxes.addAll(lineBoxes(mEditStart == NO_INDEX ? 0 : mEditStart,
                    mEditEnd == NO_INDEX ? mPageChars.getSymbols().length - 1 : mEditEnd));
        }
    }

    /**
     * One box per text line over the characters start to end, both included.
     */
    private List<RectF> lineBoxes(int start, int end) {
        List<RectF> boxes = new ArrayList<RectF>();
        float[] positions = mPageChars.getPositions();
        int[] lines = mPageChars.getLineIndex();
        RectF box = null;
        for (int i = Math.max(start, 0); i <= end && i < lines.length; i++) {
            if (box == null || lines[i] != lines[i - 1]) {
                box = new RectF(positions[i * 4], positions[i * 4 + 1], positions[i * 4 + 2], positions[i * 4 + 3]);
                boxes.add(box);
            } else {
                box.union(positions[i * 4], positions[i * 4 + 1], positions[i * 4 + 2], positions[i * 4 + 3]);
            }
        }
        return boxes;
    }
}
