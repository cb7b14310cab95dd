/*
 * Signals a failed unlock. Each factory builds the exception and passes it to the error log before
 * returning it, so it is logged even if the caller never throws it.
 */
package com.albenex.pss.manager.model.lock;

import com.albenex.pss.util.Log;

public class UnableToUnlockException extends LockException
{
	private static final long serialVersionUID = -8536716439250926916L;

	private static final Log LOG = Log.makeLog();

	private UnableToUnlockException()
	{
		super();
	}

	public static UnableToUnlockException createUnableToUnlockExcpetion(int x)
	{
		UnableToUnlockException unableToUnlockException = new UnableToUnlockException();
		LOG.error(unableToUnlockException, "This should never happen");
		return unableToUnlockException;
	}

	public static UnableToUnlockException createUnableToUnlockExcpetion()
	{
		UnableToUnlockException unableToUnlockException = new UnableToUnlockException();
		LOG.error(unableToUnlockException, "This should never happen");
		return unableToUnlockException;
	}
}
