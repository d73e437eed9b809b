/*
 * Stand-in for com.afollestad.materialcab.MaterialCab (the old Java API, 0.1.x, which no registry
 * serves; the served 1.x/2.x are a Kotlin rewrite without this API). A contextual action bar: the
 * Toolbar with the given id in the activity's layout is shown with the menu and title while the
 * bar is active, and hidden when it finishes. Its navigation (close) button finishes it.
 */
package com.afollestad.materialcab;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class MaterialCab {

    public interface Callback {
        boolean onCabCreated(MaterialCab cab, Menu menu);

        boolean onCabItemClicked(MenuItem item);

        boolean onCabFinished(MaterialCab cab);
    }

    private final AppCompatActivity context;
    @IdRes
    private final int attacherId;
    @MenuRes
    private int menuRes;
    private CharSequence title;
    private Toolbar toolbar;
    private Callback callback;
    private boolean active;

    /** The toolbar is looked up when the bar starts, so the layout need not exist yet. */
    public MaterialCab(AppCompatActivity context, @IdRes int attacherId) {
        this.context = context;
        this.attacherId = attacherId;
    }

    public MaterialCab setMenu(@MenuRes int menuRes) {
        this.menuRes = menuRes;
        if (toolbar != null) {
            inflateMenu();
        }
        return this;
    }

    /** Null until the bar has been started once. */
    public Menu getMenu() {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    public MaterialCab setTitle(CharSequence title) {
        this.title = title;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
        return this;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Shows the bar. If the callback's onCabCreated returns false the bar finishes right away.
     */
    public MaterialCab start(Callback callback) {
        this.callback = callback;
        View attacher = context.findViewById(attacherId);
        if (!(attacher instanceof Toolbar)) {
            throw new IllegalStateException("The contextual action bar needs a Toolbar with the given id in the layout");
        }
        toolbar = (Toolbar) attacher;
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(item -> callback != null && callback.onCabItemClicked(item));
        inflateMenu();
        toolbar.setVisibility(View.VISIBLE);
        active = true;
        if (callback != null && !callback.onCabCreated(this, toolbar.getMenu())) {
            finish();
        }
        return this;
    }

    /**
     * Hides the bar unless the callback's onCabFinished returns false. Does nothing while the bar
     * is not active.
     */
    public void finish() {
        if (!active) {
            return;
        }
        if (callback == null || callback.onCabFinished(this)) {
            active = false;
            toolbar.setVisibility(View.GONE);
        }
    }

    private void inflateMenu() {
        toolbar.getMenu().clear();
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
    }
}
