/*
 * Holds a wrapped content key and its key id; the algorithm defaults to RSA-OAEP.
 */
package com.albenex.pss.manager.logic.clearance.dto;

public class EncryptionDataContextKeyDto {
	public String keyId;
	public String encryptedKey;
	public String algorithm = "RSA-OAEP";
}
