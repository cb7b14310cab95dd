package com.albenex.pss.qbox;

/**
 * An exception that indicates we found a QBox that has structural problems.
 *
 */
public class MalformedQBoxException extends Exception {
	private static final long serialVersionUID = 4099899103114357573L;

	/**
	 * Thrown for qboxes whose structure cannot be parsed, as distinct from I/O failures.
	 */
	public MalformedQBoxException(String msg) {
		super(msg);
	}

	public MalformedQBoxException(String msg, Throwable cause) {
		super(msg,cause);
	}
}
