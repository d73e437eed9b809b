/*
 * Unchecked exception carrying no message or extra state.
 */
package com.evderio.ebookreader.clouds;

public class AuthException extends RuntimeException {

}
