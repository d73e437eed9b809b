/*
 * Declares the same set of methods as IHolderCursor, but createHolder returns
 * AbstractHolderCursor, and the two interfaces are not related by inheritance, so neither type can
 * stand in for the other.
 */
package biz.valnonix.framework.adapters.holders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface AbstractHolderCursor {
    ViewGroup inflateLayout(LayoutInflater layoutInflater, Context context);

    /**
     * Bundle for passing some useful constants
     */
    void preSetData(Bundle bundle);

    void setData(Cursor data);

    AbstractHolderCursor createHolder(View inflateView);
	
	/**
	 * Set listeners
	 */
	void setListeners(Object... args);
}
