/*
 * Lists this app's tasks through ActivityManager.getAppTasks and turns each into a
 * SystemRunningTaskInfo holding the base package, base class and top class names. It then keeps
 * only tasks whose base package equals the filter, or every task when the filter is null. It gives
 * the same TasksRetriever result as TasksRetrieverPre23Impl but targets API level M.
 */
package com.evderio.ebookreader.utils.tasks;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

@TargetApi(Build.VERSION_CODES.M)
public class TasksRetrieverAbove22Impl implements TasksRetriever {

    private ActivityManager activityManager;

    public TasksRetrieverAbove22Impl(Context context) {
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public List<SystemRunningTaskInfo> getRunningTasksFilteredByPackage(String packageNameFilter) {

        // getAppTasks returns only the tasks that belong to the calling application.
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        return StreamSupport.stream(tasks).
                map(appTask -> mapRunningTask(appTask)).
                filter(taskInfo -> (packageNameFilter == null || taskInfo.baseActivityPackageName.equals(packageNameFilter))).
                collect(Collectors.toList());
    }

    /**
     * Builds the result from three separate getTaskInfo reads, one per copied field.
     */
    final SystemRunningTaskInfo mapRunningTask(ActivityManager.AppTask appTask){
        return new SystemRunningTaskInfo(
                appTask.getTaskInfo().baseActivity.getPackageName(),
                appTask.getTaskInfo().baseActivity.getClassName(),
                appTask.getTaskInfo().topActivity.getClassName());
    }
}
