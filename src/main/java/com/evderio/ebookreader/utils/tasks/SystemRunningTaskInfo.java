package com.evderio.ebookreader.utils.tasks;

/**
 * One running task: the package and class of its base activity and the class of its top one.
 */
public class SystemRunningTaskInfo {
    public final String baseActivityPackageName;
    public final String baseActivityClassName;
    public final String topActivityClassName;

    public SystemRunningTaskInfo(String baseActivityPackageName, String baseActivityClassName, String topActivityClassName) {
        this.baseActivityPackageName = baseActivityPackageName;
        this.baseActivityClassName = baseActivityClassName;
        this.topActivityClassName = topActivityClassName;
    }
}
