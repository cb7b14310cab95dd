/*
 * Holds an XML-bindable copy of a key's description, text and fingerprint, taken from a Key at
 * construction and read through getters only.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Key;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class KeyMetadata {
	@XmlElement
	private String description;
	@XmlElement
	private String keyText;
	@XmlElement
	private String fingerprint;

	/**
	 * Used when unmarshalling, where the binder fills the fields.
	 */
	protected KeyMetadata() {
		// unmarshalled
	}

	public KeyMetadata(Key key) {
		description = key.getDescription();
		keyText = key.getKeyText();
		fingerprint = key.getFingerprint();
	}

	public String getDescription() {
		return description;
	}

	public String getKeyText() {
		return keyText;
	}

	public String getFingerprint() {
		return fingerprint;
	}
}
