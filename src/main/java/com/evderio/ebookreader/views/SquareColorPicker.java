/*
 * Combines a hue strip, a saturation/value square and two swatches inflated from one layout, with
 * an hsv array as the current choice. Hue changes from the strip feed the square through setHue.
 * Changes from the square tint the "new" swatch and replace the stored array. setColor pushes one
 * color into both child views and tints the "current" swatch, and applyColor also tints the "new"
 * one. getColor converts the stored hsv back into a color int.
 */
package com.evderio.ebookreader.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evderio.ebookreader.readers.base.R;

public class SquareColorPicker extends FrameLayout {

    private float[] hsv = new float[3];
    private ColorPicker colorPicker;
    private ColorPickerHue huePicker;
    private Drawable newColorSample;
    private Drawable currentColorSample;

    public SquareColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SquareColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_color_picker, this, false));
        newColorSample = findViewById(R.id.color_sample_new).getBackground();
        currentColorSample = findViewById(R.id.color_sample_current).getBackground();

        tintDrawable(currentColorSample, getColor());
        tintDrawable(newColorSample, getColor());

        Color.colorToHSV(getColor(), hsv);

        huePicker = findViewById(R.id.color_picker_viewHue);
        huePicker.setChangeColorHueListener(this::onHueChanged);

        colorPicker = findViewById(R.id.color_picker_viewSatBri);
        colorPicker.setChangeColorValSatListener(this::onSatValChanged);

        // This call re-tints the current swatch and overwrites the children's starting state. The
        // new swatch keeps the tint set above.
        setColor(Color.BLACK);
    }

    private void onHueChanged(float[] hsv) {
        float hue = hsv[0];
        setHue(hue);
        colorPicker.setHue(hue);
    }

    private void onSatValChanged(float[] hsv) {
        int color = Color.HSVToColor(hsv);
        setNewColor(color);
        // setColor hands this same array to both child views, so the three normally share one
        // array and a write made by any of them is seen by all.
        this.hsv = hsv;
    }

    private void tintDrawable(Drawable d, int color) {
        d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private float getHue() {
        return hsv[0];
    }

    private void setNewColor(int color) {
        tintDrawable(newColorSample, color);
    }

    public void applyColor(int color) {
        setColor(color);
        setNewColor(color);
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the view square at the smaller size. Example: width 400 and height 300 both become
        // 300, and the width spec, including its mode, is used for both.
        if(MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec)) {
            widthMeasureSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);

        huePicker.setColor(hsv);
        // Updates the hue before setColor so the square's shader and cursor both reflect the new
        // color.
        colorPicker.setHue(getHue());
        colorPicker.setColor(hsv);

        tintDrawable(currentColorSample, color);
    }

}
