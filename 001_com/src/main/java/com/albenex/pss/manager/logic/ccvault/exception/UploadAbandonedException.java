/*
 * Checked exception with no message or status, used to signal that an upload was abandoned.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class UploadAbandonedException extends Exception {
	private static final long serialVersionUID = 7223721958227037137L;

}
