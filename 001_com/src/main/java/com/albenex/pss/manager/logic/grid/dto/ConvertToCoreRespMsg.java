package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message, sent from Worker in response to a request
 * to convert to a Core, reporting the result.
 */
public class ConvertToCoreRespMsg {

	/**
	 * Outcome of a conversion; every value except SUCCESS is a failure.
	 */
	public enum ConvertToCoreRespType {
		SUCCESS,
		PATH_UNREACHABLE,
		READ_FAILED,
		WRITE_FAILED, NO_CONFIG_FILE,
		TEST_FILE_MISMATCH,
	}

	public long workerId;
	public boolean primary;
	public ConvertToCoreRespType type;
}
