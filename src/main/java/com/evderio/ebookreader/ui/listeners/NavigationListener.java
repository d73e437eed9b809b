/*
 * Callbacks that a navigation host implements: a drawer section was picked, a collection was
 * picked, or a fragment should be displayed.
 */
package com.evderio.ebookreader.ui.listeners;

import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.NavDrawerFragment;

public interface NavigationListener {
    void onSectionSelected(NavDrawerFragment.Section section);
    void onCollectionSelected(Collection collection);
    void showFragment(BaseFragment fragment);
}
