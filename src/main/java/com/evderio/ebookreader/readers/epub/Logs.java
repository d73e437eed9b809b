/*
 * Declares a tree of named SLog loggers for the EPUB reader, with each logger built from a name
 * and a parent. All of them descend from epubLog, which hangs off SLogBase.rootLog. Static finals
 * are set in source order, so every parent must be declared above its children, or the child would
 * receive a null parent.
 */
package com.evderio.ebookreader.readers.epub;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.SLogLvl;

public class Logs {
    public static final SLog epubLog = new SLog("epub", SLogBase.rootLog);

    public static final SLog uiLog = new SLog("ui", epubLog);
    public static final SLog lifecycleLog = new SLog("lifecycle", uiLog);
    public static final SLog fragment = new SLog("fragment", uiLog);
    public static final SLog navigationLog = new SLog("navigation", uiLog);
    public static final SLog paging = new SLog("paging", navigationLog);
    public static final SLog layoutLog = new SLog("layout", uiLog);
    public static final SLog viewLog = new SLog("view", uiLog);
    /**
     * This is the only logger built with an explicit level. It is created with SLogLvl.DISABLED,
     * while the others use the two-argument constructor.
     */
    public static final SLog inputLog = new SLog("input", viewLog, SLogLvl.DISABLED);

    public static final SLog paginationLog = new SLog("pagination", epubLog);
    public static final SLog unpackerLog = new SLog("unpacker", epubLog);
    public static final SLog details = new SLog("details", unpackerLog);
    public static final SLog book = new SLog("book", epubLog);
    public static final SLog searchLog = new SLog("search", epubLog);
    public static final SLog highlightsLog = new SLog("highlights", epubLog);

    public static final SLog jsLog = new SLog("js", epubLog);
}
