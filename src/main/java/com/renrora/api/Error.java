package com.renrora.api;

/** One error of an API answer: a code (e.g. credits_insufficient) and a message to show. */
public class Error {

	/**
	 * code is "" when the error element has no code attribute.
	 */
	private String code, message;

	public Error(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() { return code; }
	public String getMessage() { return message; }
}
