/*
 * Draws a saturation/value square for one hue: a vertical white-to-black gradient is multiplied by
 * a horizontal white-to-pure-hue gradient, so x gives saturation and y gives value, and a cursor
 * bitmap marks the chosen point. The square is inset on every side by half the cursor bitmap's
 * height, so the cursor can sit on the square's edges without being clipped. Touches move the
 * cursor, write saturation and value into the hsv array and notify the listener. setColor and
 * setHue work the other way: they rebuild the shader and place the cursor. width and height stay
 * zero until onSizeChanged has run.
 */
package com.evderio.ebookreader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evderio.ebookreader.readers.base.R;

public class ColorPicker extends View {

    /**
     * setColor stores the caller's array reference, so touch writes land in that same array.
     */
    private float[] hsv = {1.0f, 1.0f, 1.0f};

    Paint paint;
    Shader shader;
    private float cursorX = 0;
    private float cursorY = 0;
    private Bitmap cursorBitmap;
    private int cursorOffset;
    private int width;
    private int height;

    private ChangeColorValSatListener listener;
    private ComposeShader composedShader = null;

    public interface ChangeColorValSatListener {
        void onColorChanged(float[] hsv);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        cursorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable._color_picker_target);
        // A single offset taken from the bitmap height pads both axes.
        cursorOffset = cursorBitmap.getHeight() / 2;

        setOnTouchListener(this::onTouch);
    }

    private boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            cursorX = clampX(event.getX());
            cursorY = clampY(event.getY());

            // Example: with width 200, height 200 and offset 10, a touch at (110, 60) gives
            // saturation (110-10)/200 = 0.5 and value 1 - (60-10)/200 = 0.75.
            setSaturation(1f / width * (cursorX - cursorOffset));
            setValue(1.0f - (1.0f / height) * (cursorY - cursorOffset));

            notifyListener();
            invalidate();
            return true;
        }
        return false;
    }

    private void updateCursorPosition() {
        // This is the inverse of the touch mapping. Saturation 0.5 with width 200 and offset 10
        // puts the cursor back at x 110.
        cursorX = clampX(hsv[1] * width + cursorOffset);
        cursorY = clampY((1 - hsv[2]) * height + cursorOffset);
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onColorChanged(hsv);
        }
    }

    private float clampX(float x) {
        float clamped = x;
        if (x < cursorOffset) {
            clamped = cursorOffset;
        } else if (x > width + cursorOffset) {
            clamped = width + cursorOffset;
        }
        return clamped;
    }

    private float clampY(float y) {
        float clamped = y;
        if (y < cursorOffset) {
            clamped = cursorOffset;
        } else if (y > height + cursorOffset) {
            clamped = height + cursorOffset;
        }
        return clamped;
    }

    private void updateShader() {
        // Before measurement no composed shader is built. onDraw builds it later through the paint
        // == null path.
        if (getMeasuredWidth() > 0) {
            Shader satShader = new LinearGradient(0, 0, width, 0, 0xFFFFFFFF, Color.HSVToColor(new float[]{hsv[0], 1f, 1f}), Shader.TileMode.CLAMP);
            composedShader = new ComposeShader(shader, satShader, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setSaturation(float sat) {
        hsv[1] = sat;
    }

    private void setValue(float val) {
        hsv[2] = val;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null paint signals that the gradients must be rebuilt. onSizeChanged clears it so the
        // vertical gradient picks up the new height.
        if (paint == null) {
            paint = new Paint();
            shader = new LinearGradient(0, 0, 0, height, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
            updateShader();
        }
        paint.setShader(composedShader);
        canvas.save();
        // Shifts the square by the inset, so the rectangle drawn from 0,0 lands inside the
        // padding.
        canvas.translate(cursorOffset, cursorOffset);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.restore();

        // The cursor position is its center, so half the bitmap size is subtracted on each axis.
        canvas.drawBitmap(cursorBitmap, cursorX - cursorBitmap.getWidth() / 2, cursorY - cursorBitmap.getHeight() / 2, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) return;
        // Example: w 220 with offset 10 gives a square width of 200.
        width = w - (2 * cursorOffset);
        height = h - (2 * cursorOffset);
        paint = null;
        updateCursorPosition();
    }

    public void setChangeColorValSatListener(ChangeColorValSatListener listener) {
        this.listener = listener;
    }

    public void setColor(float[] hsv) {
        this.hsv = hsv;
        updateShader();
        updateCursorPosition();
    }

    public void setHue(float hue) {
        this.hsv[0] = hue;
        updateShader();
        notifyListener();
        invalidate();
    }
}
