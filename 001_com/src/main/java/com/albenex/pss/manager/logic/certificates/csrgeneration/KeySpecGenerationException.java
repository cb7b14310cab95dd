/*
 * Checked exception for a failure while building a key spec, keeping its cause.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

public class KeySpecGenerationException extends Exception {

	private static final long serialVersionUID = 5820300038993260099L;

	public KeySpecGenerationException(String message, Exception cause) {
		super(message, cause);
	}

}
