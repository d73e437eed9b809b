/*
 * Maps the numeric codes in the sync service's error replies to named RequestError values.
 * getErrorByCode scans the values in order and throws a plain Exception for any code not listed.
 */
package com.evderio.ebookreader.network.onlinesync;

public class Errors {
	public static enum RequestError {
		USER_NOT_FOUND_OR_ALREADY_EXISTS(5),
		INVALID_SIGNATURE(1),
		NO_HTTPS_CONNECTION(3),
		MEMBER_ALREADY_EXISTS(100);
		
		public final int code;
		
		private RequestError(int c) {
			code = c;
		}
		
		public static RequestError getErrorByCode(int c) throws Exception {
			for (RequestError er : RequestError.values()) {
				if (er.code == c) return er;
			}
			throw new Exception("Invalid error code");
		}
	}
}
