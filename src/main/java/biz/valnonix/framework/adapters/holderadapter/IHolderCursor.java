/*
 * Describes a view holder whose layout is inflated with a supplied LayoutInflater and whose data
 * arrives as a Cursor. It also takes a constants Bundle and listeners and creates a holder from an
 * inflated view.
 */
package biz.valnonix.framework.adapters.holderadapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IHolderCursor {
    ViewGroup inflateLayout(LayoutInflater layoutInflater, Context context);

    /**
     * Bundle for passing some useful constants
     */
    void preSetData(Bundle bundle);

    void setData(Cursor data);

    IHolderCursor createHolder(View inflateView);
	
	/**
	 * Set listeners
	 */
	void setListeners(Object... args);
}
