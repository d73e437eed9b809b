/*
 * Draws a saturation/value square for the current hue and lets the user pick a point on it by
 * touch. A vertical white-to-black gradient is multiplied with a horizontal gradient from white to
 * the pure hue. Moving right raises saturation, and moving down lowers value. Touches and setColor
 * both move the target marker and update the color array, and every redraw reports that array to
 * the listener. setHue rebuilds the horizontal gradient and redraws.
 */
package com.cyneren.ebooks.ebookreader.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evderio.ebookreader.R;

public class ColorPicker extends View implements View.OnTouchListener {
	Paint mPaint;
	Shader mLuar;
	Bitmap mBitmapTarget;
	private Context mContext;
	/**
	 * Hue in degrees, then saturation and value from 0 to 1, the layout Color.HSVToColor expects.
	 */
	private float[] mMyColor = { 1, 1, 1 }; //h, s, v
	private float mX = 0;
	private float mY = 0;
	private ChangeColorValSatListener mChangeColorValSatListener;
	
	public ColorPicker(Context context) {
		this(context, null);
		init(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mBitmapTarget = ((BitmapDrawable) mContext.getResources().getDrawable(
				R.drawable.color_picker_target)).getBitmap();
		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mPaint is null on the first draw and after every non-zero size change, so the vertical
		// gradient is rebuilt here for the current height.
		if (mPaint == null) {
			mPaint = new Paint();
			mLuar = new LinearGradient(0, 0, 0, getMeasuredHeight(),
					Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			updateShader();
		}
		mPaint.setShader(mShader);
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
		canvas.drawBitmap(mBitmapTarget,
				mX - mBitmapTarget.getWidth() / 2, mY - mBitmapTarget.getHeight() / 2, null);
		// The listener runs on every draw, not only after touches, so it also fires for redraws
		// caused by setHue, setColor or a resize.
		if(mChangeColorValSatListener != null){
			mChangeColorValSatListener.ColorValSatChanged(mMyColor);
		}
	}

	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_MOVE
				|| event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			mX = event.getX();
			mY = event.getY();
			// Coordinates are clamped to the view so that saturation and value stay within 0 to 1.
			if (mX < 0) {
				mX = 0;
			}
			if (mX > getMeasuredWidth()) {
				mX = getMeasuredWidth();
			}
			if (mY < 0) {
				mY = 0;
			}
			if (mY > getMeasuredHeight()) {
				mY = getMeasuredHeight();
			}
			// Example: with width 200, a touch at x 50 gives saturation 0.25. With height 100, y
			// 20 gives value 0.8, because value falls toward the bottom.
			this.setSat((1 / (float) getMeasuredWidth()) * mX);
			this.setVal(1 - (1 / (float) getMeasuredHeight()) * mY);

			invalidate();
			handled = true;
		}

		return handled;
	}

	public void setHue(float hue) {
		mMyColor[0] = hue;
		updateShader();
		invalidate();
	}

	private void setSat(float sat) {
		mMyColor[1] = sat;
	}

	private void setVal(float val) {
		mMyColor[2] = val;
	}

	private LinearGradient mGradient = null;
	private ComposeShader mShader = null;

	private void updateShader() {
		// Skipped before layout, when the width is still 0 and the horizontal gradient would have
		// no length.
		if (getMeasuredWidth() > 0) {
			mGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0,
					Color.WHITE, Color.HSVToColor(new float[] { mMyColor[0], 1,
							1 }), Shader.TileMode.CLAMP);
			mShader = new ComposeShader(mLuar, mGradient, PorterDuff.Mode.MULTIPLY);
		}
	}

	public void setChangeColorValSatListener(ChangeColorValSatListener changeColorValSatListener) {
		mChangeColorValSatListener = changeColorValSatListener;
	}

	public interface ChangeColorValSatListener {
		public void ColorValSatChanged(float [] color);
	}

	public void setColor(float[] val) {

		mMyColor = val;
		updateShader();
		recalcPos();

		
	}
	/**
	 * Inverse of the touch mapping. Saturation 0.25 on width 200 puts the marker at x 50, and
	 * value 0.8 on height 100 puts it at y 20.
	 */
	private void recalcPos(){
		mX = mMyColor[1] * getMeasuredWidth();
		mY = getMeasuredHeight() * (1-mMyColor[2]);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != 0 && h != 0) {
			mPaint = null;
			recalcPos();
		}

	}
}
