/*
 * Checked exception for a device-tree path that fails the keyboard checks; its message names the
 * path.
 */
package com.albenex.pss.discovery;

public class IsNotAKeyboardException extends Exception {

	private static final long serialVersionUID = 4441419604378131244L;
	
	public IsNotAKeyboardException(String deviceRoot) {
		super(String.format("%s is not a keyboard!", deviceRoot));
	}

}
