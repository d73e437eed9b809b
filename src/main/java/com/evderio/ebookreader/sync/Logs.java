/*
 * Holds the shared logger for sync code, tagged syncann under the root log.
 */
package com.evderio.ebookreader.sync;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;

public class Logs {

    public static final SLog log = new SLog("syncann", SLogBase.rootLog);

}
