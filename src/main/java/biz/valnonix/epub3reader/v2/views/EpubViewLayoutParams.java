/*
 * Layout params that carry an inscribeInParent flag. The XML and copy constructors leave the flag
 * at its default of false. The boolean-only constructor uses WRAP_CONTENT for both width and
 * height.
 */
package biz.valnonix.epub3reader.v2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class EpubViewLayoutParams extends ViewGroup.LayoutParams {
    public boolean inscribeInParent;

    public EpubViewLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public EpubViewLayoutParams(int width, int height, boolean inscribeInParent) {
        super(width, height);
        this.inscribeInParent = inscribeInParent;
    }

    public EpubViewLayoutParams(boolean inscribeInParent) {
        super(WRAP_CONTENT, WRAP_CONTENT);
        this.inscribeInParent = inscribeInParent;
    }


    public EpubViewLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

}
