/*
 * A checked exception for a user import configuration that contains an element the import rejects.
 */
package com.albenex.pss.manager.logic.userImport;

public class UserImportUnsupportedFeature extends Exception {

	private static final long serialVersionUID = 3617456704149052333L;

	public UserImportUnsupportedFeature(String message) {
		super(message);
	}
}
