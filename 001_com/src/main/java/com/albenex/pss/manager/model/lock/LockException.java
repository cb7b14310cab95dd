/*
 * Checked base type that lets callers catch lock and unlock failures together.
 */
package com.albenex.pss.manager.model.lock;

public abstract class LockException extends Exception
{
	private static final long serialVersionUID = -4324433901609253378L;

	protected LockException()
	{
		super();
	}
}
