/*
 * Public class that declares no members, so it provides no constants.
 */
package com.evderio.ebookreader;

public class Constants {
}
