/*
 * Defines shared loggers: "pdf" under the root log, and "ui" beneath "pdf".
 */
package com.evderio.ebookreader.readers.pdf;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;

public class Logs {

    public static final SLog pdfLog = new SLog("pdf", SLogBase.rootLog);
    public static final SLog uiLog = new SLog("ui", pdfLog);
}
