/*
 * Base checked exception for transfer agent operations, with an optional cause;
 * TransferAgentAlreadyExistsException extends it.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

public class TransferAgentException extends Exception {

	private static final long serialVersionUID = -5023777209503481003L;

	public TransferAgentException(final String message, final Throwable throwable) {
		super(message, throwable);
	}

	public TransferAgentException(final String message) {
		super(message);
	}

}
