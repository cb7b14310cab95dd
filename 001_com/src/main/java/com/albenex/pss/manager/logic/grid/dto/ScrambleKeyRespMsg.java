package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response sent by grid worker with an encryption key
 */
public class ScrambleKeyRespMsg {
	/**
	 * Textual description of any error. Null if no error occurred
	 */
	public String error;
	/**
	 * If no error occurred, the response from the grid worker. If set, indicate whether the key is ok or not. If
	 * clear, indicate that a new key should be generated.
	 */
	public boolean keyOk;
	/**
	 * If a key was requested by setting the createIfMissing flag, contains the encryption key. Else, leave as null.
	 */
	public byte[] key;
	/**
	 * Requested behaviour when the grid worker could not find a key
	 */
	public boolean createIfMissing;
}
