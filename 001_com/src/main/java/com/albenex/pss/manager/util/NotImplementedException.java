/*
 * Unchecked exception with only the default constructor, so it carries no message or cause.
 */
package com.albenex.pss.manager.util;

public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
}
