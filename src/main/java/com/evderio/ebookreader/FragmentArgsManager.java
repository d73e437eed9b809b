/*
 * Moves FragmentArgsData into a Bundle under the data's own name and reads it back from a
 * fragment's arguments. Data marked single-use is removed on its first read, so a second read
 * returns null.
 */
package com.evderio.ebookreader;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evderio.ebookreader.utils.SLogBase;

import java.io.Serializable;

public class FragmentArgsManager {

	private Fragment fragment;

	public FragmentArgsManager(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Returns false and stores nothing when either argument is null; an entry with the same name
	 * is overwritten.
	 */
	public static boolean putArgs(FragmentArgsData data, Bundle b) {
		if(data == null || b == null)
			return false;

		b.putSerializable(data.getName(), data);

		return true;
	}

	private Bundle getArguments() {
		return fragment.getArguments();
	}

	@Nullable
	public <D extends FragmentArgsData> D getArgData(String name) {
		if(hasArg(name) == false)
			return null;

		Serializable s = getArguments().getSerializable(name);

		FragmentArgsData f;
		try {
			f = (FragmentArgsData)s;
		} catch(ClassCastException ex) {
			SLogBase.DEFAULT.logException(ex, "Cannot cast data. Name: " + name);
			f = null;
		}

		if(f == null)
			return null;

		if(f.isSingleUse())
			getArguments().remove(name);

		return (D) f;
	}

	public <D extends FragmentArgsData> D getData(String name) {
		return getArgData(name);
	}

	public boolean hasData(String name) {
		return hasArg(name);
	}

	/**
	 * False when the fragment has no arguments Bundle at all.
	 */
	public boolean hasArg(String name) {
		return getArguments() != null && getArguments().containsKey(name);
	}
}
