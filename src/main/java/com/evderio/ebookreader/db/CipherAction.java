/*
 * Marker type shared by the database cipher action classes; it declares no methods.
 */
package com.evderio.ebookreader.db;

public interface CipherAction {
}
