/*
 * Draws two pin drawables that mark the start and end of a run of rects. setPinBounds places the
 * start pin on the left edge of the first rect and the end pin on the right edge of the last one.
 * draw paints both pins while the overlay is visible, and resetBounds collapses them to empty
 * rects.
 */
package com.evderio.ebookreader.readers.epub.engine.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.readers.epub.R;

import java.util.List;

public class PinOverlay extends AbstractOverlay {
	private Drawable endPin;
	private Drawable startPin;
		
	private int endPinHeight;
	private int endPinWidth;
	private int startPinHeight;
	private int startPinWidth;
	private Context context;
	
	public PinOverlay(Context context) {
		this.context = context;
		// This runs before the drawables are loaded, so here only the base reset takes effect.
		resetBounds();
		loadPinDrawables();
	}
	
	private Rect endPinBounds(Rect bounds) {
		// Centered horizontally on the rect's right edge, and stretched from its top to pin height
		// below its bottom; right 100, width 20, top 10, bottom 30 and height 40 give (90, 10,
		// 110, 70).
		return new Rect(bounds.right - endPinWidth/2, bounds.top, bounds.right + endPinWidth/2, bounds.bottom + endPinHeight);
	}
	
	private Rect startPinBounds(Rect bounds) {
		return new Rect(bounds.left - startPinWidth/2, bounds.top, bounds.left + startPinWidth/2, bounds.bottom + startPinHeight);
	}
	
	private void loadPinDrawables() {
		endPin = ContextCompat.getDrawable(context, R.drawable.rm_pin_end);
		startPin = ContextCompat.getDrawable(context, R.drawable.rm_pin_end);
		
		if (endPin != null) {
			endPinWidth = endPin.getIntrinsicWidth();
			endPinHeight = endPin.getIntrinsicHeight();
		}
		
		if (startPin != null) {
			startPinWidth = startPin.getIntrinsicWidth();
			startPinHeight = startPin.getIntrinsicHeight();
		}
	}
	
	@Override
	public synchronized void draw(Canvas canvas) {
		if(isVisible() && endPin != null && startPin != null){
			endPin.draw(canvas);
			startPin.draw(canvas);
		}
	}
	
	@Override
	public void resetBounds() {
		if (endPin != null && startPin != null) {
			endPin.setBounds(new Rect());
			startPin.setBounds(new Rect());
		}
		
		super.resetBounds();
	}
	
	public Rect getEndPinBounds() {
		return endPin.getBounds();
	}
	
	public Rect getStartPinBounds() {
		return startPin.getBounds();
	}
	
	public synchronized void setPinBounds(List<Rect> rects) {
		if (rects != null && rects.size() > 0) {
			startPin.setBounds(startPinBounds(rects.get(0)));
			endPin.setBounds(endPinBounds(rects.get(rects.size()-1)));
		}
	}
}
