/*
 * Checked exception raised when a device image file cannot be parsed or fails validation.
 */
package com.albenex.pss.manager.model.deviceImages;

public class InvalidImageException extends Exception {
	private static final long serialVersionUID = 4116883458986039881L;

	public InvalidImageException(String message) {
		super(message);
	}

	public InvalidImageException(String string, Throwable t) {
		super(string, t);
	}

}
