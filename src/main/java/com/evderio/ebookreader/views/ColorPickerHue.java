/*
 * Draws a vertical hue strip to the right of a cursor bitmap; the cursor's y position encodes the
 * hue, running from 360 at the top down to 0 at the bottom. Touches clamp y into the strip,
 * convert it to a hue, write it into the shared hsv array and notify the listener. setColor does
 * the reverse and places the cursor from hsv[0]. Both source bitmaps are recycled on detach and
 * decoded again on attach, and the scaled strip is rebuilt on each size change.
 */
package com.evderio.ebookreader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evderio.ebookreader.readers.base.R;

public class ColorPickerHue extends View implements View.OnTouchListener {

    private float[] hsv = {1.0f, 1.0f, 1.0f};

    private float cursorY = 0;
    Bitmap cursorBitmap;
    Bitmap hueBitmap;
    private int cursorHalfHeight;

    private ChangeColorHueListener listener;
    /**
     * Strip height in pixels, which leaves out half a cursor at each end.
     */
    private int height;

    public ColorPickerHue(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerHue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cursorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable._color_picker_cursor);
        hueBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_picker_hue);
        cursorHalfHeight = cursorBitmap.getHeight() / 2;
        setOnTouchListener(this);
    }

    private void updateCursor() {
        // Example: height 300, hue 90 gives (270 / 360) * 300 + cursorHalfHeight = 225 + cursorHalfHeight.
        cursorY = (360 - hsv[0]) / 360 * height + cursorHalfHeight;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cursorBitmap.isRecycled()) {
            cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable._color_picker_cursor);
        }
        if (hueBitmap.isRecycled()) {
            hueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_hue);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cursorBitmap.recycle();
        hueBitmap.recycle();

        super.onDetachedFromWindow();
    }

    Bitmap scaledHueBitmap;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // scaledHueBitmap is created only in onSizeChanged, so drawing depends on a non-zero
        // layout having happened first.
        canvas.drawBitmap(scaledHueBitmap, cursorBitmap.getWidth(), cursorHalfHeight, null);
        canvas.drawBitmap(cursorBitmap, 0, cursorY - cursorBitmap.getHeight() / 2, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because createScaledBitmap rejects zero dimensions.
        if (w == 0 || h == 0) return;

        height = h - 2 * cursorHalfHeight;
        // The old scaled copy is recycled before it is replaced, so each resize keeps only one
        // scaled bitmap.
        if(scaledHueBitmap != null && !scaledHueBitmap.isRecycled()){
            scaledHueBitmap.recycle();
            scaledHueBitmap = null;
        }
        scaledHueBitmap = Bitmap.createScaledBitmap(hueBitmap, w - cursorBitmap.getWidth(), height, true);
        updateCursor();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE ||
                event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_UP) {

            cursorY = event.getY();
            if (cursorY < cursorHalfHeight) cursorY = cursorHalfHeight;
            // Pulling the bottom edge up by 0.001 keeps the computed hue slightly above 0 rather
            // than at exactly 0.
            if (cursorY > cursorHalfHeight + height)
                cursorY = cursorHalfHeight + height - 0.001f;

            // Example: height 300, cursorY 150 + cursorHalfHeight gives 360 - 1.2 * 150 = 180.
            float hue = 360 - 360.0f / height * (cursorY - cursorHalfHeight);
            // The top edge yields 360, which is the same hue as 0, so the stored hue stays in the
            // range 0 up to but not including 360.
            if (hue == 360) hue = 0;
            setHue(hue);
            // The listener receives the same array object that this view writes into.
            if (listener != null) listener.onHueChanged(hsv);
            invalidate();
            return true;
        }
        return false;
    }

    public void setChangeColorHueListener(ChangeColorHueListener listener) {
        this.listener = listener;
    }

    public void setColor(float[] hsv) {
        this.hsv = hsv;
        updateCursor();
    }

    void setHue(float hue) {
        hsv[0] = hue;
    }

    public interface ChangeColorHueListener {
        void onHueChanged(float[] hsv);
    }
}
