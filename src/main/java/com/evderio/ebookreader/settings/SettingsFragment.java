/*
 * Adds nothing to SettingsFragmentBase, so it behaves exactly as that base class.
 */
package com.evderio.ebookreader.settings;

public class SettingsFragment extends SettingsFragmentBase {
}
