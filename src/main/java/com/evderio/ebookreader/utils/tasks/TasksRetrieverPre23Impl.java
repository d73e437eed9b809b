/*
 * Lists running tasks through the older ActivityManager.getRunningTasks and turns each into a
 * SystemRunningTaskInfo with the base package, base class and top class names. It keeps only tasks
 * whose base package equals the filter, or all of them when the filter is null. It gives the same
 * TasksRetriever result as TasksRetrieverAbove22Impl.
 */
package com.evderio.ebookreader.utils.tasks;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class TasksRetrieverPre23Impl implements TasksRetriever {

    private ActivityManager activityManager;

    public TasksRetrieverPre23Impl(Context context) {
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public List<SystemRunningTaskInfo> getRunningTasksFilteredByPackage(String packageNameFilter) {

        // 1024 is the most tasks requested; the returned list may hold fewer.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1024);
        return StreamSupport.stream(tasksInfo).
            map(runningTask -> mapRunningTask(runningTask)).
            filter(taskInfo -> (packageNameFilter == null || taskInfo.baseActivityPackageName.equals(packageNameFilter))).
            collect(Collectors.toList());
    }

    final SystemRunningTaskInfo mapRunningTask(ActivityManager.RunningTaskInfo runningTaskInfo){
        return new SystemRunningTaskInfo(
                runningTaskInfo.baseActivity.getPackageName(),
                runningTaskInfo.baseActivity.getClassName(),
                runningTaskInfo.topActivity.getClassName());
    }
}
