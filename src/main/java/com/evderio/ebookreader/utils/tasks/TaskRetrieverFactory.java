/*
 * Declares a public class in the tasks package that has no members.
 */
package com.evderio.ebookreader.utils.tasks;

public class TaskRetrieverFactory {
}
