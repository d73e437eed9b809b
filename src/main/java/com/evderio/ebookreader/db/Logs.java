/*
 * Holds the database code's logger, a child of the root log.
 */
package com.evderio.ebookreader.db;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;

public class Logs {
	public static final SLog log = new SLog("db", SLogBase.rootLog);
}
