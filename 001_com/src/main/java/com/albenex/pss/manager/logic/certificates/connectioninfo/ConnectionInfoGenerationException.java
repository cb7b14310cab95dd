/*
 * Checked exception for failures while building signed connection info, such as an undecodable
 * signing chain or key.
 */
package com.albenex.pss.manager.logic.certificates.connectioninfo;

public class ConnectionInfoGenerationException extends Exception {

	private static final long serialVersionUID = -141415501399538672L;

	public ConnectionInfoGenerationException(String message) {
		super(message);
	}

	public ConnectionInfoGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
