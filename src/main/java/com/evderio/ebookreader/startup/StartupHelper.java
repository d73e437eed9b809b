/*
 * An empty final class: it declares no fields or methods.
 */
package com.evderio.ebookreader.startup;

public final class StartupHelper {
}
