/*
 * Describes a view holder that supplies a layout ID and an inflated view, creates a holder from an
 * inflated view, and receives a constants Bundle, data of any type, and listeners.
 */
package biz.valnonix.framework.adapters.holderadapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public interface IHolder {
    ViewGroup getInflateView(Context parent);

    int getLayoutResourceID();

    /**
     * Bundle for passing some useful constants
     */
    void preSetData(Bundle bundle);

    void setData(Object data);

    IHolder createHolder(View inflateView);
	
	/**
	 * Set listeners
	 */
	void setListeners(Object... args);
}
