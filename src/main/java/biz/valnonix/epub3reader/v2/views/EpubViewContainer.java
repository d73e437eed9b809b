/*
 * A FrameLayout that hosts an EpubView2. Each setEpubView call adds the view as another child and
 * does not remove earlier ones. It also holds the reflowable margin constants: 0 horizontal and 40
 * vertical.
 */
package biz.valnonix.epub3reader.v2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EpubViewContainer extends FrameLayout {

    public static final int REFLOWABLE_MARGIN_HORIZONTAL = 0;
    public static final int REFLOWABLE_MARGIN_VERTICAL = 40;

    public EpubViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EpubViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubViewContainer(Context context) {
        super(context);
    }

    public void setEpubView(EpubView2 view) {
        addView(view);
    }
}
