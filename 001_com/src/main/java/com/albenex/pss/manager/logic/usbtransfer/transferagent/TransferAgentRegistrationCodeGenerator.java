package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.util.StringUtil;

/**
 * Makes the one-time registration code of a transfer agent configuration: a fresh secure random
 * code each call, which the agent later presents as its access code.
 */
public class TransferAgentRegistrationCodeGenerator {

	/**
	 * Passed as the length to StringUtil.generateSecureRandom.
	 */
	private static final int CODE_LENGTH = 32;

	public String generate() {
		return StringUtil.generateSecureRandom(CODE_LENGTH);
	}

}
