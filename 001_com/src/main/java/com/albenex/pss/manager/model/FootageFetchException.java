package com.albenex.pss.manager.model;

/**
 * Footage held by another site can't be fetched from it (see Logic.findOrCreateVdsFootageExport).
 */
public class FootageFetchException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message says why the footage could not be fetched.
	 */
	public FootageFetchException(String message) {
		super(message);
	}
}
