package com.evderio.ebookreader.readers;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;

/**
 * lifecycleLog and loading nest under readerLog, which nests under the root log.
 */
public class Logs {
    public static final SLog readerLog = new SLog("reader", SLogBase.rootLog);
    public static final SLog lifecycleLog = new SLog("lifecycle", readerLog);
    public static final SLog loading = new SLog("loading", readerLog);
}
