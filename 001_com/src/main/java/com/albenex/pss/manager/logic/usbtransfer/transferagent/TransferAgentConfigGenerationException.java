/*
 * Checked exception for a failed agent configuration build. It carries a reason code instead of
 * message text (getMessage() returns null), so callers branch on getReason().
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

public class TransferAgentConfigGenerationException extends Exception {

	private static final long serialVersionUID = -5973028251374568839L;

	public static enum TransferAgentConfigGenerationExceptionReason {
		/**
		 * Each constant except USB_TRANSFER_DISABLED matches one check in
		 * TransferAgentConfigBuilder.build.
		 */
		NO_ECMS_URL, MALFORMED_ECMS_URL, NO_BASE_URI, MALFORMED_BASE_URI, NO_CSR_TEMPLATE, NO_REGISTRATION_CODE, USB_TRANSFER_DISABLED;
	}

	private final TransferAgentConfigGenerationExceptionReason reason;

	public TransferAgentConfigGenerationException(final TransferAgentConfigGenerationExceptionReason reason) {
		this.reason = reason;
	}

	public TransferAgentConfigGenerationExceptionReason getReason() {
		return this.reason;
	}

}
