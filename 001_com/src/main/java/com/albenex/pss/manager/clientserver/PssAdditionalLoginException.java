package com.albenex.pss.manager.clientserver;

/**
 * Subclass to explain that this login exception was for an *additionally* connected client.
 */
public class PssAdditionalLoginException extends PssLoginException {

	private static final long serialVersionUID = 2700361229485832795L;

	public PssAdditionalLoginException(PssLoginException e) {
		// Keeps the connection error and message but drops the original cause and stack trace.
		super(e.getConnectionError(), e.getMessage());
	}
}
