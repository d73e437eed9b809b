package com.evderio.ebookreader.clouds.ebookscom;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;

/**
 * Loggers of the store module: log for the store commands and screens, general for the store and
 * help pages.
 */
public class Logs {

    public static final SLog log = new SLog("ebookscom", SLogBase.rootLog);

    public static final SLog general = new SLog("general", log);

}
