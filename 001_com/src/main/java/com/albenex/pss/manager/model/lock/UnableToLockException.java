/*
 * Reports that a lock could not be taken, and carries a cause fragment that getMessage(action)
 * completes into a sentence.
 */
package com.albenex.pss.manager.model.lock;

import java.util.Set;

public class UnableToLockException extends LockException
{
	private static final long serialVersionUID = -561338188764505041L;

	private String cause;

	private UnableToLockException(String cause)
	{
		super();
		this.cause = cause;
	}

	/**
	 * For example, action "edit" gives "You cannot edit because the <key> is in use by X[a]". The
	 * inherited getMessage() returns null, since no message reaches the superclass.
	 */
	public String getMessage(String action)
	{
		return new StringBuilder("You cannot ").append(action).append(cause).toString();
	}

	public static UnableToLockException createUnableToLockExcpetion(Lockable lockKey, Set<Lock> locks)
	{
		StringBuilder cause = new StringBuilder(" because the ").append(lockKey).append(" is in use by ").append(LockManager.onwerstoString(locks));
		return new UnableToLockException(cause.toString());
	}

	public static UnableToLockException createUnableToLockExceptionDeleted(Lockable lockKey)
	{
		StringBuilder cause = new StringBuilder(" because the ").append(lockKey).append(" has already been deleted");
		return new UnableToLockException(cause.toString());
	}
}
