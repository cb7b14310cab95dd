/*
 * Transfer agent error raised when an agent with the same id is already stored.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

public class TransferAgentAlreadyExistsException extends TransferAgentException {

	private static final long serialVersionUID = -1953162398065838326L;

	public TransferAgentAlreadyExistsException(final String message) {
		super(message);
	}

}
