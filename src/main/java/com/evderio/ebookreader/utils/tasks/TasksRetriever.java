package com.evderio.ebookreader.utils.tasks;

import java.util.List;

/**
 * Lists the system's running tasks; a null filter keeps all of them.
 */
public interface TasksRetriever {
    List<SystemRunningTaskInfo> getRunningTasksFilteredByPackage(String packageNameFilter);
}
