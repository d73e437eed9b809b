/*
 * Renders rectangular patches of a PDF page through the shared decoder, using the page, decoder
 * and listener-hash fields inherited from PageView. drawPage converts the patch's pixel rectangle
 * into fractions of the slice and asks the page for a transform matrix covering that region. It
 * then hands the render request to the decoder together with the listener that receives the
 * result.
 */
package com.jalvator.ebooks.ebookreader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.jalvator.ebooks.ebookreader.model.Decoder;

import org.melrodex.droids.mupdf.codec.MuPdfPage;

public class PdfPageView extends PageView {

    public PdfPageView(Context c, int pageNumber, Point parentSize, Decoder decoder) {
        super(c, parentSize, decoder, pageNumber);
    }

    public PdfPageView(Context c, MuPdfPage page, Point viewSize, Decoder decoder) {
        super(c, viewSize, decoder, page);
    }

    /**
     * Always returns an empty array, so these pages report no link areas.
     */
    @Override
    protected LinkInfo[] getLinkInfo() {
        return new LinkInfo[0];
    }

    @Override
    protected void drawPage(int aviId, int pageSliceBoundsSizeX, int pageSliceBoundsSizeY, // slice bounds size
            int patchBoundsX, int patchBoundsY, int patchBoundsWidth, int patchBoundsHeight, boolean daySettings,
            Decoder.DecoderListener<Bitmap> decoderListener) {
        // Without a loaded page, the listener still receives start, stop and error code 0 in that
        // order, so the caller sees a complete cycle ending in an error.
        if (mPage == null) {
            decoderListener.onStart();
            decoderListener.onStop();
            decoderListener.onError(0);
        } else {
            // Only aviId values 1 and -1 record the listener's hash; any other id renders without
            // updating either field.
            switch (aviId) {
            case 1: {
                mHashHqDecoderListener = decoderListener.hashCode();
                break;
            }
            case -1: {
                mHashLqDecoderListener = decoderListener.hashCode();
                break;
            }
            }
            // The output box is in patch pixels starting at the origin, and the patch size is
            // passed to renderPage as both of its width and height pairs.
            int[] viewBox = new int[] { 0, 0, patchBoundsWidth, patchBoundsHeight };
            // Example: a 1000x2000 slice with a 250x500 patch at (250, 500) gives left 0.25, top
            // 0.25, right 0.5 and bottom 0.5.
            RectF patchViewBox = new RectF((float) patchBoundsX / (float) pageSliceBoundsSizeX,
                    (float) patchBoundsY / (float) pageSliceBoundsSizeY, ((float) patchBoundsX + patchBoundsWidth)
                            / (float) pageSliceBoundsSizeX, ((float) patchBoundsY + patchBoundsHeight)
                            / (float) pageSliceBoundsSizeY);
            float[] mat = mPage.calculateFz(patchBoundsWidth, patchBoundsHeight, patchViewBox);
            mDecoder.renderPage(mPage, hashCode(), aviId, viewBox, mat, patchBoundsWidth, patchBoundsHeight,
                    patchBoundsWidth, patchBoundsHeight, daySettings, decoderListener);
        }
    }
}
