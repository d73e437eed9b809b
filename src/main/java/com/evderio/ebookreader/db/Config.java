/*
 * Holds no members or values; it only declares the type.
 */
package com.evderio.ebookreader.db;

public class Config {
}
