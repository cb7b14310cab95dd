/*
 * Maps table privileges to single-character ACL codes; fromAclCode returns the constant for a code
 * and throws IllegalArgumentException for any unknown character.
 */
package com.albenex.pss.manager.schema;

public enum Privilege {
	SELECT('r'), INSERT('a'), UPDATE('w'), DELETE('d'), USAGE('U'), CREATE('C');

	private final char aclCode;

	Privilege(char aclCode) {
		this.aclCode = aclCode;
	}

	public static Privilege fromAclCode(char aclCode) {
		for (Privilege priv : values()) {
			if (priv.aclCode == aclCode) {
				return priv;
			}
		}

		throw new IllegalArgumentException("Unrecognised ACL code: " + aclCode);
	}
}
