package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response for NewScrambleKeyReqMsg
 */
public class NewScrambleKeyRespMsg extends IndexedResponseMsg {
	/**
	 * Textual description of any error. Null if no error occurred
	 */
	public String error;
	/**
	 * The key id as stored in the KVS
	 */
	public String key;
}
