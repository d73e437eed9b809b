/*
 * Base for dialogs that let the user pick a color with a hue strip plus a saturation/value square.
 * setUpContent converts the subclass's initial color to HSV, seeds both pickers with it and paints
 * the old-color swatch. After that, the hue callback writes the hue into the shared HSV array and
 * pushes it to the square, while the square's callback repaints the new-color swatch and replaces
 * the array. getColor turns whatever the array holds back into an ARGB int.
 */
package com.belnevo.ebookreader.dialog;

import android.graphics.Color;
import android.view.View;

import com.evderio.ebookreader.R;
import com.cyneren.ebooks.ebookreader.preferences.ColorPicker;
import com.cyneren.ebooks.ebookreader.preferences.ColorPickerHue;

public abstract class AbstractColorDialogFragment extends AbstractDialogFragment {
    private View mViewNewColor;
    private View mViewOldColor;

    private ColorPicker mViewSatVal;
    private ColorPickerHue mViewHue;

    /**
     * Current pick as {hue, saturation, value}, with hue 0..360 and saturation and value 0..1 as
     * Color.colorToHSV fills them.
     */
    private float[] mCurrentColorHsv = new float[3];

    @Override
    protected void setUpContent(View content) {
        if (content != null) {
            int initColor = getInitColor();
            // Fills the HSV array in place; for example, opaque red 0xFFFF0000 becomes {0, 1, 1}.
            Color.colorToHSV(initColor, mCurrentColorHsv);

            mViewHue = ((ColorPickerHue) content.findViewById(R.id.color_picker_viewHue));
            mViewHue.setColor(mCurrentColorHsv);
            mViewHue.setChangeColorHueListener(new ChangeColorHueImplementation());

            mViewOldColor = content.findViewById(R.id.color_picker_warnaLama);
            mViewNewColor = content.findViewById(R.id.color_picker_warnaBaru);

            mViewSatVal = ((ColorPicker) content.findViewById(R.id.color_picker_viewSatBri));
            mViewSatVal.setHue(getHue());
            mViewSatVal.setChangeColorValSatListener(new ChangeColorValSatImplementation());
            mViewSatVal.setColor(mCurrentColorHsv);

            // The old-color swatch keeps the starting color for comparison; only the new-color
            // swatch is repainted later.
            mViewOldColor.setBackgroundColor(initColor);
        }
    }

    private class ChangeColorHueImplementation implements ColorPickerHue.ChangeColorHueListener {
        @Override
        public void ColorHueChanged(float[] color) {
            // Only the hue slot changes, so the saturation and value already chosen are kept when
            // the hue strip moves.
            setHue(color[0]);
            mViewSatVal.setHue(getHue());
        }
    }

    private class ChangeColorValSatImplementation implements ColorPicker.ChangeColorValSatListener {
        @Override
        public void ColorValSatChanged(float[] color) {
            mViewNewColor.setBackgroundColor(Color.HSVToColor(color));
            // Stores the passed array itself; a later hue change then writes into its slot 0.
            mCurrentColorHsv = color;
        }
    }

    /**
     * Result read by subclasses on confirm; alpha is always 0xFF because the HSV array carries no
     * alpha, so a translucent initial color comes back opaque.
     */
    public int getColor() {
        return Color.HSVToColor(mCurrentColorHsv);
    }

    protected float getHue() {
        return mCurrentColorHsv[0];
    }

    protected void setHue(float hue) {
        mCurrentColorHsv[0] = hue;
    }

    /**
     * Color shown when the dialog opens; read once from setUpContent while the view is built.
     */
    protected abstract int getInitColor();
}
