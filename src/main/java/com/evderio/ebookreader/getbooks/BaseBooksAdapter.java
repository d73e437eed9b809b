/*
 * Shared base for book list adapters built on CompositeAdapter. It keeps the context and
 * action-mode manager passed in, a main-thread handler for subclasses, and a subscription group
 * that clearSubscriptions empties. Subclasses supply getItem, and only items in the queued state
 * count as selectable.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evderio.ebookreader.getbooks.models.Item;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.evderio.ebookreader.utils.adapters.CompositeAdapter;

import java8.util.Optional;

import rx.subscriptions.CompositeSubscription;

public abstract class BaseBooksAdapter extends CompositeAdapter {
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final ActionModeManager actionModeManager;

	public abstract Optional<Item> getItem(int position);

	public BaseBooksAdapter(Context context, ActionModeManager actionModeManager) {
		this.context = context;
		this.actionModeManager = actionModeManager;
	}

	private final CompositeSubscription subscriptions = new CompositeSubscription();

	protected ActionModeManager getActionModeManager() {
		return actionModeManager;
	}

	private Optional<String> searchQuery = Optional.empty();

	public Context getContext() {
		return context;
	}

	public void clearSubscriptions() {
		subscriptions.clear();
	}

	/**
	 * Positions with no item, such as headers, give an empty Optional and so are not selectable.
	 */
	@Override
	public boolean isSelectable(int position) {
		return getItem(position).map(Item::isQueued).orElse(false);
	}
}
