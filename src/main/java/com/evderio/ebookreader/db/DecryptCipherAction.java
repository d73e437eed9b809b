/*
 * Cipher action type with no fields or behaviour of its own.
 */
package com.evderio.ebookreader.db;

public class DecryptCipherAction implements CipherAction {
}
