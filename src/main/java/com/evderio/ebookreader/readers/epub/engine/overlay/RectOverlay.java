/*
 * Keeps a list of rects and paints each one onto the canvas while the overlay is visible; drawing
 * and every list change are synchronized on the overlay.
 */
package com.evderio.ebookreader.readers.epub.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evderio.ebookreader.utils.CheckDevice;

import java.util.ArrayList;
import java.util.List;

public class RectOverlay extends AbstractOverlay {
	private List<Rect> rects = new ArrayList<Rect>();
	private Paint strokePaint = new Paint();
	private Paint highlightPaint = new Paint();

	public RectOverlay(int color) {
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(0f);
		highlightPaint.setColor(Color.RED);
	}

	public RectOverlay(List<Rect> rects, int color) {
		this(color);
		this.rects.addAll(rects);
		show();
	}

	@Override
	public synchronized void draw(Canvas canvas) {
		if (rects != null && isVisible()) {
			for (Rect rect : rects) {
				canvas.drawRect(rect, strokePaint);
			}
		}
	}
	
	public synchronized void addRect (Rect rect) {
		// When CheckDevice's check is true, a rect equal to one already held is dropped; otherwise
		// duplicates are kept.
		if (CheckDevice.isAmazon()) {
			for (Rect rectCurrent : rects) {
				if (rectCurrent.equals(rect)) {
					return;
				}
			}

			rects.add(rect);
		} else {
			rects.add(rect);
		}
	}
	
	public synchronized void clear() {
		rects.clear();
	}
	
	public synchronized void setRects(List<Rect> rectNewList) {
		rects.clear();
		rects.addAll(rectNewList);
	}

}
