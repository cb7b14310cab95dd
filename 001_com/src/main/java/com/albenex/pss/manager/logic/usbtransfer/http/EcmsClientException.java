/*
 * Checked exception raised by the Ecms client, carrying a message and, optionally, the underlying
 * cause.
 */
package com.albenex.pss.manager.logic.usbtransfer.http;

public class EcmsClientException extends Exception {

	private static final long serialVersionUID = 2502343698086641262L;

	public EcmsClientException(String message) {
		super(message);
	}

	public EcmsClientException(String message, Throwable t) {
		super(message, t);
	}

}
