/*
 * Color helpers that read the accent and primary colors from the current theme and apply them to
 * drawables, menu icons and a toolbar's overflow button. Drawables are tinted in place through a
 * color filter. The overflow button is found by its content description after layout, using
 * UtilsView.runWhenLaidOut to retry until it exists.
 */
package com.evderio.ebookreader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.R;

import java.util.ArrayList;

import rx.functions.Action0;

public class UtilsTint {
    private UtilsTint() {

    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context, R.attr.colorAccent);
    }

    private static int getThemeColor(Context context, @AttrRes int attribute) {
        int color;

        // The attribute is resolved against the context's theme, and Color.BLACK comes back when
        // it holds no color. The TypedArray is recycled right after the read, so it must not be
        // touched again.
        TypedArray a = context.obtainStyledAttributes(new int[]{attribute});
        color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    public static int getTintColor(Context context) {
        return getAccentColor(context);
    }

    public static int getPrimaryColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary);
    }

    private static void tintOverflowIcon(
            Context context,
            int descriptionTextId,
            Drawable target,
            View view,
            Action0 onSuccess) {
        ArrayList<View> foundViews = new ArrayList<>();
        String description = context.getString(descriptionTextId);
        view.findViewsWithText(foundViews, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // No match yet means onSuccess is not called, so the layout listener stays registered and
        // the search repeats on the next layout pass.
        if (foundViews.isEmpty()) {
            return;
        }

        ImageView overflow = (ImageView) foundViews.get(0);
        overflow.setImageDrawable(target);
        onSuccess.call();
    }

    public static Drawable getTintedDrawable(@DrawableRes int icon, Context context) {
        return getTintedDrawable(icon, context, getAccentColor(context));
    }

    /**
     * Icon with existing transparency and "tinted" color by overlay with specified color
     *
     * @return tinted icon
     */
    public static Drawable getTintedDrawable(@DrawableRes int icon, Context context, int color) {
        Drawable tintedDrawable = ContextCompat.getDrawable(context, icon);
        return tintDrawable(tintedDrawable, color);
    }

    public static Drawable tintDrawable(Drawable src, int color) {
        if (src == null)
            return null;

        // mutate() gives this drawable its own state, so the filter does not recolor other
        // drawables loaded from the same resource.
        src.mutate();
        // SRC_ATOP keeps the icon's alpha and paints the color over its visible pixels, so the
        // shape stays and only the color changes.
        src.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return src;
    }

    public static void tintMenu(Menu menu, int color) {
        for (int i = 0, len = menu.size(); i < len; i++) {
            MenuItem item = menu.getItem(i);
            tintMenuItem(item, color);
        }
    }

    public static void tintMenuWithAccent(Menu menu, Context context) {
        tintMenu(menu, getAccentColor(context));
    }

    public static void tintMenuItem(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        // Items without an icon pass null, which tintDrawable returns untouched; the icon is
        // changed in place, so no setIcon call is needed.
        tintDrawable(icon, color);
    }

    public static void tintOverflowIcon(Toolbar toolbar, @DrawableRes int overflowIcon) {
        tintToolbarOverflow(toolbar, overflowIcon);
    }

    public static void tintToolbarOverflow(Toolbar toolbar, @DrawableRes int overflowIcon) {
        // TODO: how find target icon not by description? Ideas?
        // the overflow button is looked up by its content description once the toolbar is laid out
        Context context = toolbar.getContext();
        try {

            // The full name carries its own package, so no default package is passed;
            // getIdentifier returns 0 when the platform has no such string.
            @SuppressLint("DiscouragedApi") int descriptionTextId = context.getResources().getIdentifier(
                    "android:string/action_menu_overflow_description", "string", null);
            Drawable drawable = getTintedDrawable(overflowIcon, toolbar.getContext(), getAccentColor(context));
            // The drawable and the id are prepared once here; the lambda only searches and swaps,
            // on each layout until it succeeds.
            UtilsView.runWhenLaidOut(toolbar, (view, onSuccess) -> tintOverflowIcon(context, descriptionTextId, drawable, view, onSuccess));
        } catch (Exception e) {
            SLogBase.rootLog.logError(e, "Can't tint toolbar overflow");
        }
    }
}
