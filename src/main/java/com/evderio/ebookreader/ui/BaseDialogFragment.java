/*
 * Empty base for the app's dialog fragments, inheriting RxLifecycle lifecycle binding unchanged.
 */
package com.evderio.ebookreader.ui;

import com.trello.rxlifecycle.components.support.RxDialogFragment;

public class BaseDialogFragment extends RxDialogFragment {
}
