/*
 * Checked exception that carries only a message, for reporting arithmetic overflow.
 */
package com.albenex.pss.util;

public class ArithmeticOverflowException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public ArithmeticOverflowException(String message)
	{
		super(message);
	}
}
