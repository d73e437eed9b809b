/*
 * Error value used as the left side of Either results; it wraps the Throwable that caused it, and
 * subclasses add a generic unknown case and a download case that records its download id.
 */
package com.evderio.ebookreader.utils;

public class Failure {

	public final Throwable cause;

	public Failure(Throwable cause) {
		this.cause = cause;
	}

	/**
	 * Used when no cause is available; it carries a fresh RuntimeException with the message
	 * "Unknown".
	 */
	public static class Unknown extends Failure {
		public Unknown() {
			super(new RuntimeException("Unknown"));
		}
	}

	public static class DownloadError extends Failure {

		public final long downloadId;

		public DownloadError(Throwable cause, long downloadId) {
			super(cause);
			this.downloadId = downloadId;
		}
	}




}
