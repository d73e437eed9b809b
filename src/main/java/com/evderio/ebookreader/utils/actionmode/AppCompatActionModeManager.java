/*
 * Backs the selection manager with an AppCompat support action mode. startActionMode asks the
 * activity's delegate for a mode with this object as its callback. The mode then drives the
 * create, prepare, item-click and destroy callbacks. The mode counts as active exactly while the
 * ActionMode reference is held. The constructor supplies no context, delegate or listener, so
 * setActivity must be called before a mode can start.
 */
package com.evderio.ebookreader.utils.actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;

public class AppCompatActionModeManager extends ActionModeManager implements ActionMode.Callback {
    private int menuResId;
    /**
     * Non-null only from the return of startSupportActionMode until destroy. invalidateActionMode
     * uses it, so it may only run while a mode is active.
     */
    private ActionMode actionMode;


    @Override
    protected void invalidateActionMode() {
        actionMode.invalidate();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (actionMode != null) {
            actionMode.setTitle(title);
        }
    }


    /**
     * Enables the CAB.
     */
    @Override
    public void startActionMode() {

        // Without a delegate nothing happens, so a manager that has not been given an activity
        // cannot start a mode.
        AppCompatDelegate delegate = getDelegate();
        if (delegate != null) {
            super.startActionMode();
            actionMode = delegate.startSupportActionMode(this);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // clearActionMode runs before the reference is dropped, so its empty title still reaches
        // the closing mode.
        clearActionMode();
        actionMode = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean handled = false;
        AppCompatDelegate delegate = getDelegate();
        if (delegate != null) {
            MenuInflater inflater = delegate.getMenuInflater();
            inflater.inflate(menuResId, menu);

            // actionMode is assigned only after startSupportActionMode returns, so a title stored
            // earlier is applied to the mode directly here.
            CharSequence title = getTitle();
            if (title != null) {
                mode.setTitle(title);
            }

            tintMenu(menu);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs on creation and after each invalidate, so the select-all and deselect-all
        // visibility follows allSelected.
        configureMenu(menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * End the current CAB session.
     */
    @Override
    public void finishActionMode() {
        if (getDelegate() != null) {
            if (actionMode != null) {
                // Finishing the mode leads to onDestroyActionMode, which clears the selection and
                // the reference.
                actionMode.finish();
            }
            super.finishActionMode();
        }
    }

    @Override
    public boolean isActive() {
        return (actionMode != null);
    }

    protected AppCompatActionModeManager(int menuResId, int selectAllItemId, int deselectAllItemId, int titleFormatRes) {
        super(null, null, selectAllItemId, deselectAllItemId, titleFormatRes, null, null);
        this.menuResId = menuResId;
    }
}
