package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response returned by the grid worker for ScrambledDataReqMsg
 */
public class ScrambledDataRespMsg extends IndexedResponseMsg {
	/**
	 * Textual description of any error. Null if no error occurred
	 */
	public String error;
	/**
	 * If no error occurred, the result of the worker's attempted decryption. If set, the key was ok. If clear, the
	 * key was not ok to decrypt the data.
	 */
	public boolean keyOk;
	/**
	 * The data processed by the grid worker
	 */
	public byte[] data;
}
