package com.albenex.pss.manager.model;

/**
 * A shareable key that can't be stored because another key has its fingerprint or description.
 */
public class KeyConstraintViolationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can pass through callers that do not declare it.
	 */
	public KeyConstraintViolationException(String message) {
		super(message);
	}
}
