package biz.valnonix.epub3reader.utils;

import android.view.View;

import com.evderio.ebookreader.utils.UtilsView;

/**
 * The reader library's name for the view helpers of UtilsView.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void measureExactly(View view, int width, int height) {
        UtilsView.measureExactly(view, width, height);
    }
}
