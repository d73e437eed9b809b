/*
 * Wraps a platform GestureDetector and also reports each finger lift to the listener's onUp, which
 * the stock listener interface lacks. Every event goes to the detector first. For ACTION_UP, the
 * value returned by onUp replaces the detector's result; for any other action, the detector's
 * result is returned.
 */
package biz.valnonix.epub3reader.highlights;

import android.content.Context;
import androidx.core.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class HLCustomGestureDetector {

    public interface CustomGestureListener extends GestureDetector.OnGestureListener {
        boolean onUp(MotionEvent e);
    }

    private CustomGestureListener mListener;
    private GestureDetector mGestureDetector;

    public HLCustomGestureDetector(Context context, CustomGestureListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = mGestureDetector.onTouchEvent(ev);

        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_UP:
                result = mListener.onUp(ev);
                break;
        }

        return result;
    }
}
