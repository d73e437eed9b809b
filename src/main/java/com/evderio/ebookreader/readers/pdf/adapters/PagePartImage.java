/*
 * One rectangular tile of a PDF page, drawn into its own bitmap by the shared Decoder. render
 * turns the tile rectangle into a transform matrix from the page and queues a decode request. When
 * the request completes, the callback swaps in the new bitmap and reports partRect to the loader
 * listener. updateVisibility compares the tile with viewRect: it starts a render when the tile
 * comes into view and recycles the bitmap when it leaves. getBitmap returns null and requests a
 * render whenever there is no usable bitmap.
 */
package com.evderio.ebookreader.readers.pdf.adapters;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.models.PageMatrix;

public class PagePartImage {

	private final PdfPage page;
	private Rect partRect;
	private final float scaleX;
	private final float scaleY;
	/**
	 * The field is volatile, so getBitmap sees the bitmap last assigned by replaceBitmap without
	 * any locking.
	 */
	private volatile Bitmap bitmap;
	private volatile Rect viewRect;
	private boolean visible;
	private OnPartImageLoaderListener loaderListener;
	private final Decoder decoder;
	private DayNightMode dayNightMode;
	private final int partIndex;
	private boolean highPriority = false;

	public PagePartImage(Decoder decoder, Rect actualViewRect,
						 PdfPage page, float scaleX, float scaleY, Rect partRect, int partIndex) {
		this.decoder = decoder;
		this.page = page;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.partRect = partRect;
		visible = false;
		viewRect = actualViewRect;
		this.partIndex = partIndex;
	}
	
	public void clearLoaderListener(){
		loaderListener =null;
	}
	
	public void setDayNightMode(DayNightMode mode){
		dayNightMode = mode;
	}

	private void replaceBitmap(Bitmap newBitmap) {
		recycle();
		bitmap = newBitmap;
	}

	private void render() {

		int w = partRect.width();
		int h = partRect.height();

		// Dividing partRect by scaleX and scaleY gives the rectangle that computeMatrix treats as
		// fractions of the page bounds; for example, left 500 and width 250 with scaleX 1000
		// become left 0.5 and width 0.25.
		float[] matrixValues = page.computeMatrix(w,
				h,
				new RectF(partRect.left / scaleX,
						partRect.top / scaleY,
						(partRect.left + partRect.width()) / scaleX,
						(partRect.top + partRect.height()) / scaleY));


		// The six values come in computeMatrix's order: scale X, skew Y, skew X, scale Y,
		// translate X, translate Y.
		PageMatrix matrix = new PageMatrix(matrixValues[0],
				matrixValues[1],
				matrixValues[2],
				matrixValues[3],
				matrixValues[4],
				matrixValues[5]);


		// The request is tagged with this object's hashCode and partIndex, and each call creates a
		// new Listener for the result.
		decoder.renderPage(page,
				hashCode(),
				partIndex,
				matrix,
				partRect.width(),
				partRect.height(),
				dayNightMode,
				new Listener());

	}

	public void setLoaderListener(OnPartImageLoaderListener listener) {
		loaderListener = listener;
	}

	public void setHighPriority() {
		this.highPriority = true;
	}

	/**
	 * While no bitmap exists or it has been recycled, this returns null and queues a render; every
	 * such call queues another one. Callers draw the tile once onPartImageLoaded fires.
	 */
	public Bitmap getBitmap() {
		Bitmap bm = bitmap;
		if (bm == null || bm.isRecycled()) {
			render();
			return null;
		}
		return bm;
	}

	public int getLeft() {
		return partRect.left;
	}

	public int getTop() {
		return partRect.top;
	}

	/**
	 * Work happens only when visibility changes. A tile that starts to overlap viewRect is
	 * rendered; a tile that stops overlapping has its bitmap recycled but keeps the reference, so
	 * a later getBitmap sees isRecycled and renders again.
	 */
	public boolean updateVisibility() {
		boolean newVisibility = viewRect.contains(partRect) || Rect.intersects(viewRect, partRect);
		if (newVisibility != visible) {
			if (newVisibility) {
				render();
			} else {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		visible = newVisibility;
		return newVisibility;
	}

	/**
	 * The recycled bitmap stays in the field; getBitmap's isRecycled check is what triggers a
	 * fresh render.
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	private class Listener implements Decoder.DecoderListener<Bitmap> {

		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(int progress) {

		}

		/**
		 * replaceBitmap recycles the previous bitmap before storing the new one, and only then is
		 * the listener told that the tile is ready.
		 */
		@Override
		public void onCompleted(Bitmap t) {
			replaceBitmap(t);

			if (loaderListener != null) {
				loaderListener.onPartImageLoaded(partRect);
			}
		}

		@Override
		public void onStop() {

		}

		/**
		 * After setHighPriority the value is always 10. Otherwise the tile gets HIGH_PRIORITY when
		 * it overlaps viewRect at the moment it is asked, and LOW_PRIORITY when it does not.
		 */
		@Override
		public int getPriority() {
			return highPriority ?
					10 :
					viewRect.contains(partRect) || Rect.intersects(viewRect, partRect) ?
							Decoder.HIGH_PRIORITY :
							Decoder.LOW_PRIORITY;
		}

		@Override
		public void onError(int errorCode) {

		}

	}

	public interface OnPartImageLoaderListener {
		void onPartImageLoaded(Rect partRect);
	}

}
