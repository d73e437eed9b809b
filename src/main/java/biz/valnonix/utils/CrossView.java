/*
 * Draws two lines crossing at a stored point across the whole view, and prints the point's
 * coordinates at the top-left corner. Either setPoint overload moves the point, and the new
 * position is drawn on the next onDraw pass.
 */
package biz.valnonix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class CrossView extends View {
	Paint mPaint = new Paint(Color.BLACK);
	Point mPos = new Point();
	
	public CrossView(Context context) {
		super(context);
	}
	
	public CrossView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CrossView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawLine(mPos.x, 0, mPos.x, getHeight(), mPaint);
		canvas.drawLine(0, mPos.y, getWidth(), mPos.y, mPaint);
		// Using -ascent as the baseline puts the top of the text at the view's top edge.
		canvas.drawText(mPos.toString(), 0, -mPaint.ascent(), mPaint);
	}
	
	public void setPoint(float x, float y) {
		// The cast truncates toward zero, so 12.9 becomes 12 and -0.7 becomes 0.
		mPos.set((int)x, (int)y);
	}

	public void setPoint(int x, int y) {
		mPos.set(x, y);
	}
}
