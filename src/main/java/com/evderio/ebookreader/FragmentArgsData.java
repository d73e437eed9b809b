/*
 * Fragment argument stored in a Bundle under getName, and removed after one read when single-use.
 */
package com.evderio.ebookreader;

import java.io.Serializable;

public interface FragmentArgsData extends Serializable {
	String getName();
	boolean isSingleUse();
}
