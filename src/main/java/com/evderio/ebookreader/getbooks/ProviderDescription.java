package com.evderio.ebookreader.getbooks;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

/**
 * How a registered FSProvider is presented: its view id, title and icon, and whether books are
 * picked from it with a file picker.
 */
public class ProviderDescription {
    @IdRes
    public final int id;
    @StringRes
    public final int title;
    @DrawableRes
    public final int icon;
    public final boolean supportsPicker;

    public ProviderDescription(@IdRes int id, @StringRes int title, @DrawableRes int icon, boolean supportsPicker) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.supportsPicker = supportsPicker;
    }
}
