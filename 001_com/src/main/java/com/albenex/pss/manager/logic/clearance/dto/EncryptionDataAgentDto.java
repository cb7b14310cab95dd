package com.albenex.pss.manager.logic.clearance.dto;

public class EncryptionDataAgentDto {
	/**
	 * Protocol Version :1.0 Encryption Algorithm :AES_CBC_256
	 */
	public String protocol = "1.0";
	/**
	 * Default sent unless the caller overrides it.
	 */
	public String encryptionAlgorithm = "AES_CBC_256";
}
