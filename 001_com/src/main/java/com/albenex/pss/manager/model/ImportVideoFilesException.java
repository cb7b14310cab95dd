/*
 * Checked exception carrying only a message and no cause; callers must catch or declare it.
 */
package com.albenex.pss.manager.model;

public class ImportVideoFilesException extends Exception {
	
	private static final long serialVersionUID = -8320213754886325103L;
	
	public ImportVideoFilesException(String msg) {
		super(msg);
	}		
}
