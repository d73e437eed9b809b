/*
 * Vertical hue strip. A hue bitmap is scaled to the view, and an arrow cursor is drawn in a left
 * margin at the selected height. A touch sets the hue from the vertical position, with hue falling
 * from the top toward the bottom, and reports the color array to the listener. The source bitmaps
 * are decoded on creation, recycled on detach and decoded again on reattach. The scaled strip is
 * rebuilt on every non-zero size change.
 */
package com.cyneren.ebooks.ebookreader.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evderio.ebookreader.R;

/**
 * Klasa realizuje selektor HUE.
 * 
 */
public class ColorPickerHue extends View implements View.OnTouchListener {
	Paint mPaint;
	Shader mLuar;
	Bitmap mBitmapHue;
	Bitmap mBitmap;
	Bitmap mBitmapArrow;
	private Context mContext;
	private float[] mMyColor = { 1, 1, 1 };
	private float mY = 0;

	private ChangeColorHueListener mChangeColorHueListener;

	public ColorPickerHue(Context context) {
		this(context, null);
		init(context);
	}

	public ColorPickerHue(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public ColorPickerHue(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		mBitmapArrow = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.color_picker_cursor);

		mBitmapHue = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.color_picker_hue);

		this.setOnTouchListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onDetachedFromWindow recycles both bitmaps, so a view that is attached again must decode
		// them anew before it draws.
		if (mBitmapArrow.isRecycled()) {
			mBitmapArrow = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_cursor);
		}
		if (mBitmapHue.isRecycled()) {
			mBitmapHue = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_hue);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mBitmapArrow.recycle();
		mBitmapHue.recycle();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The strip starts after the arrow's width, which leaves the left column free for the
		// cursor.
		canvas.drawBitmap(mBitmap, mBitmapArrow.getWidth(), 0, null);
		canvas.drawBitmap(mBitmapArrow, 0, mY - mBitmapArrow.getHeight() / 2,
				null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;

		if (event.getAction() == MotionEvent.ACTION_MOVE
				|| event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			mY = event.getY();

			if (mY < 0) {
				mY = 0;
			}
			if (mY > getMeasuredHeight()) {
				// Clamping just under the height keeps the hue slightly above 0 at the bottom. For
				// example, height 360 gives 360 - 359.999 = 0.001.
				mY = getMeasuredHeight() - 0.001f;
			}
			float hue = 360.0F - (360.0F / (float) getMeasuredHeight()) * mY;
			// At the top y is 0 and the formula gives 360, which is folded to 0 so that hue stays
			// in the range 0 to just under 360.
			if (hue == 360) {
				hue = 0;
			}
			setHue(hue);

			if (mChangeColorHueListener != null) {
				mChangeColorHueListener.ColorHueChanged(mMyColor);
			}

			invalidate();
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != 0 && h != 0) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}

			// mBitmap is only created here, at the width left after the arrow column and at the
			// full height, so drawing depends on a non-zero size having been set first.
			mBitmap = Bitmap.createScaledBitmap(mBitmapHue, w
					- mBitmapArrow.getWidth(), h, true);
			recalcPos();
		}
	}

	void setHue(float hue) {
		mMyColor[0] = hue;
	}

	public void setChangeColorHueListener(
			ChangeColorHueListener changeColorHueListener) {
		mChangeColorHueListener = changeColorHueListener;
	}

	public interface ChangeColorHueListener {
		public void ColorHueChanged(float[] color);
	}

	/**
	 * Keeps the given array itself, so later touches write the hue straight into the caller's
	 * array.
	 */
	public void setColor(float[] val) {
		mMyColor = val;
		recalcPos();
	}

	private void recalcPos() {
		// Example: hue 90 on a 360-pixel-high view puts the cursor at y 270.
		mY = (360.0F - mMyColor[0]) / 360.0F * getMeasuredHeight();
		invalidate();
	}

}
