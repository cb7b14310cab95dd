/*
 * A checked exception that always carries both a message and a cause.
 */
package com.albenex.pss.manager.model.vds;

public class VdsException extends Exception
{
	private static final long serialVersionUID = 7617024037984102269L;

	public VdsException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
