package com.evderio.ebookreader.ui;

/**
 * Preference screen base with an Rx lifecycle (bindToLifecycle), as SettingsFragmentBase uses it.
 * The framework preference fragment with the lifecycle comes from rxlifecycle-components.
 */
public abstract class RxPreferenceFragment extends com.trello.rxlifecycle.components.RxPreferenceFragment {
}
