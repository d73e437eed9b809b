/*
 * An action-mode view holder whose protected constructor passes a null view and a null action-mode
 * manager to its parent.
 */
package com.evderio.ebookreader.getbooks;

import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DownloadsViewHolder extends ActionModeManager.ViewHolder {

    protected DownloadsViewHolder() {
        super(null, null);
    }
}
