/*
 * Empty class with no fields or methods.
 */
package com.evderio.ebookreader.changelog;

public class ChangelogDevData
{
}
