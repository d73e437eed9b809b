/*
 * Empty abstract base type for command objects.
 */
package com.evderio.ebookreader.utils;

public abstract class Command {
}
