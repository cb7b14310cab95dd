/*
 * Describes a blob's encryption: a mode defaulting to FullBlob, the content IV, the agent,
 * key-wrapping metadata and the wrapped key.
 */
package com.albenex.pss.manager.logic.clearance.dto;

public class EncryptionDataDto {
	public String encryptionMode = "FullBlob";
	public String contentEncryptionIV;
	public EncryptionDataAgentDto encryptionAgent;
	public Object keyWrappingMetadata;
	public EncryptionDataContextKeyDto wrappedContentKey;
}
