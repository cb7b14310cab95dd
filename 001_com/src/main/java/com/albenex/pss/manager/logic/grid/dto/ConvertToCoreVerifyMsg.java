package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message, sent from Host to Worker controller, telling the worker
 * to confirm it can read a given path.
 */
public class ConvertToCoreVerifyMsg {
	public String configPath;
	public boolean primary;
	/**
	 * The worker's reply is checked against this sequence, which gives the TEST_FILE_MISMATCH
	 * outcome.
	 */
	public String randomSequence;
}
