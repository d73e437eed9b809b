/*
 * Handles the provider call "order", which shifts the order_id of every collection in an inclusive
 * range up or down by one in a single UPDATE. Any other method name does nothing, and null is
 * always returned.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.os.Bundle;

import com.evderio.ebookreader.utils.cpao.CallContentProviderAccessObject;

import java.util.Locale;

public class CollectionsOrderAccessObject extends CallContentProviderAccessObject
{
	public CollectionsOrderAccessObject() {
		super("order");
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if ("order".equals(method)) {
			long fromOrderId = extras.getLong("order-from");
			long toOrderId = extras.getLong("order-to");
			boolean increment = extras.getBoolean("increment");
			// With order-from 2, order-to 5 and increment true, this builds "UPDATE Collections
			// SET order_id=order_id+1 WHERE order_id BETWEEN ? AND ?", moving positions 2..5 to
			// 3..6. Missing extras read as 0 and false.
			String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s=%s%s1 WHERE %s BETWEEN ? AND ?", "Collections", "order_id", "order_id", (increment ? "+" : "-"), "order_id");
			getDatabase().execSQL(sql, new String[] { String.valueOf(fromOrderId), String.valueOf(toOrderId) });
		}
		return null;
	}
}
