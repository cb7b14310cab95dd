package com.albenex.pss.user.importer.tool.errors;

/**
 * 
 * An extension of Exception used to make semantic more clear in the User Import
 * Tool.
 */
public class UserImportException extends Exception {
	/**
	 * Serializable version id for this exception type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for the UserImportException object.
	 * 
	 * @param msg
	 *            Message to be passed to the super class.
	 */
	public UserImportException(final String msg) {
		super(msg);
	}

	/**
	 * Constructor for the UserImportException object.
	 * 
	 * @param msg
	 *            Message to be passed to the super class.
	 * @param t
	 *            Throwable to be passed to the super class.
	 */
	public UserImportException(final String msg, final Throwable t) {
		super(msg, t);
	}
}
