/*
 * Holds, for XML binding, a list of key entries and the default key's fingerprint, and recomputes
 * its inherited hash when built in code.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class KeyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
	/**
	 * Each list entry is written as a key element inside a wrapper element.
	 */
	@XmlElementWrapper
	@XmlElement(name = "key")
	private List<KeyMetadata> keys;
	@XmlElement
	private String defaultKey;

	protected KeyConfigurationMetadata() {
		// unmarshalled;
	}

	public KeyConfigurationMetadata(List<KeyMetadata> keys, String defaultKeyFingerprint) {
		this.keys = keys;
		this.defaultKey = defaultKeyFingerprint;
		// Called only after both fields are assigned.
		recomputeHash();
	}

	public List<KeyMetadata> getKeys() {
		return keys;
	}

	public String getDefaultKeyFingerprint() {
		return defaultKey;
	}

}
