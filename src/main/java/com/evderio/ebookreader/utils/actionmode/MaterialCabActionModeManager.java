/*
 * Backs the selection manager with a MaterialCab toolbar, built at construction from the given
 * view id and menu resource. startActionMode starts the cab with this object as its callback and
 * then labels the cab's navigation button. onCabCreated tints and configures the menu, menu clicks
 * go to the shared handling, and onCabFinished resets the selection. The activity comes in at
 * construction, so context and delegate are set from the start.
 */
package com.evderio.ebookreader.utils.actionmode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialcab.MaterialCab;

import java.lang.reflect.Field;

public class MaterialCabActionModeManager extends ActionModeManager implements MaterialCab.Callback {
    private MaterialCab materialCab = null;
    
    public MaterialCabActionModeManager(AppCompatActivity activity, @IdRes int cabId ,@MenuRes int menuResId, @IdRes int selectAllItemId, @IdRes int deselectAllItemId, @StringRes int titleFormatRes, @StringRes Integer navigationDescriptionRes, Listener listener) {
        super(activity, activity.getDelegate(), selectAllItemId, deselectAllItemId, titleFormatRes, navigationDescriptionRes, listener);

        materialCab = new MaterialCab(activity, cabId).setMenu(menuResId);
    }
    
    @Override
    protected void invalidateActionMode() {
        // Runs configureMenu again on the cab's existing menu, so only item visibility and the
        // listener's menu changes are refreshed.
        configureMenu(materialCab.getMenu());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (materialCab != null) {
            materialCab.setTitle(title);
        }
    }


    /**
     * Enables the CAB.
     */
    @Override
    public void startActionMode() {
        super.startActionMode();

        materialCab.start(this);
        
        // Applied on every start, and only when a description resource was given at construction.
        String navDescription = getNavigationDescription();
        if (navDescription != null) {
            materialCab.getToolbar().setNavigationContentDescription(navDescription);
        }
    }

    @Override
    public boolean onCabFinished(MaterialCab cab) {
        // Resets the shared selection, title and allSelected whenever the cab reports it has
        // finished.
        clearActionMode();
        return true;
    }

    @Override
    public boolean onCabCreated(MaterialCab cab, Menu menu) {
        tintMenu(menu);
        configureMenu(menu);

        // Force menu icons to be visible in the overflow menu.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Field field = menu.getClass().getDeclaredField("mOptionalIconsVisible");
                field.setAccessible(true);
                field.setBoolean(menu, true);
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public boolean onCabItemClicked(MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * End the current CAB session.
     */
    @Override
    public void finishActionMode() {
        if (materialCab != null) {
            // The cab is closed first; the base ListView restore runs after it.
            materialCab.finish();
        }
        super.finishActionMode();
    }

    @Override
    public boolean isActive() {
        // Follows the cab's own state rather than a field kept here.
        return materialCab.isActive();
    }
}
