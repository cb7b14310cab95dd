package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * The data a remote service returned could not be read or applied.
 */
public class ConfigurationUpdateException extends Exception {
	private static final long serialVersionUID = 4386201530930612237L;

	public ConfigurationUpdateException(final String message) {
		super(message);
	}

	/**
	 * Carries the read or apply failure as the cause, when there is one.
	 */
	public ConfigurationUpdateException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
