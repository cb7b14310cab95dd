/*
 * Names a hash value together with its function, which both constructors set to sha256.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class Hash {
	public String function;
	public String value;

	protected Hash() {
		function = "sha256";
	}

	public Hash(final String value) {
		this.function = "sha256";
		this.value = value;
	}
}
