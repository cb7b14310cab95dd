package com.albenex.pss.manager.export;

/**
 * A failed export step. The cause says what failed, and callers decide from it whether to retry.
 */
public class ExportException extends RuntimeException {
	private static final long serialVersionUID = -8011658224744036813L;

	public ExportException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString.
	 */
	public ExportException(Throwable cause) {
		super(cause);
	}

	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
