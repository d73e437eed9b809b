/*
 * Plain holder for an error code and message; code is a boxed Integer, so it may be null.
 */
package com.evderio.ebookreader.sync.models.sync;

public class ErrorDescription {

	private Integer code;
	private String message;

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Produces text such as [code:404; message:Not found], printing null for unset fields.
		return "[code:" + code + "; message:" + message + "]";
	}
}
