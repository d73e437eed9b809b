package com.bignerdranch.android.multiselector;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holders are held weakly, so tracking never keeps one reachable. An entry counts only while the
 * holder's getAdapterPosition() still equals its key position.
 */
class WeakHolderTracker {
    private SparseArray<WeakReference<SelectableHolder>> a = new SparseArray();

    // Remembers the holder bound at the position
    public void a(SelectableHolder holder, int position) {
        this.a.put(position, new WeakReference(holder));
    }

    // Returns the holder still bound at the position, dropping stale entries
    public SelectableHolder b(int position) {
        // A missing entry, a collected holder and a holder now at another position all give null.
        WeakReference<SelectableHolder> holderRef = this.a.get(position);
        if (holderRef == null) {
            return null;
        }
        SelectableHolder result = holderRef.get();
        if (result == null || result.getAdapterPosition() != position) {
            this.a.remove(position);
            return null;
        }
        return result;
    }

    // Returns all holders that are still bound
    public List<SelectableHolder> c() {
        List<SelectableHolder> result = new ArrayList();
        for (int i = this.a.size() - 1; i >= 0; i--) {
            // Each position goes through b(), so stale entries are dropped and only live,
            // still-matching holders are returned.
            SelectableHolder holder = b(this.a.keyAt(i));
            if (holder != null) {
                result.add(0, holder);
            }
        }
        return result;
    }
}
