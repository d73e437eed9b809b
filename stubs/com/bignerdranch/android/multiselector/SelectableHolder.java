/*
 * Stand-in for com.bignerdranch.android.multiselector.SelectableHolder (recyclerview-multiselect,
 * whose served 0.2 build is support-library based and unusable with androidx). A row holder whose
 * look MultiSelector switches between normal, selection mode and selected.
 */
package com.bignerdranch.android.multiselector;

public interface SelectableHolder {
    void setSelectable(boolean selectable);

    void setActivated(boolean activated);

    int getAdapterPosition();
}
