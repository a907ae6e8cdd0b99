/*
 * Multi-exception built with the VALIDATE_FAILED message from a list of validation failures.
 */
package com.ixderio;

import com.ixderio.catalog.ApiMessages;

import java.util.List;

/**
 * APIValidateException stores the exceptions of a failed validation.
 */
public class APIValidateException extends APIMultiException {
	public APIValidateException(List<? extends Throwable> exceptions) {
		super(ApiMessages.VALIDATE_FAILED, exceptions);
	}

	public String toString() {
		// With no message of its own but a nested cause, only that cause's text is shown.
		if (itsMessage == null && itsNested != null) {
			return itsNested.toString();
		}
		else {
			return super.toString();
		}
	}
}
