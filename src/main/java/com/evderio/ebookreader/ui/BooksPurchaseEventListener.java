/*
 * Subclasses the shared global event listener, passing null for each of its three constructor
 * arguments.
 */
package com.evderio.ebookreader.ui;

import com.evderio.ebookreader.utils.GlobalEventListener;

class BooksPurchaseEventListener extends GlobalEventListener {

    protected BooksPurchaseEventListener() {
        super(null, null, null);
    }

}
