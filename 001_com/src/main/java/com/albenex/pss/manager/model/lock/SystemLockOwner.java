/*
 * Lazily created single owner for locks the system holds, with a fixed name and address; one
 * shared instance keeps equals-based lock matching consistent.
 */
package com.albenex.pss.manager.model.lock;

/**
 * Singleton class
 */
public class SystemLockOwner implements LockOwner
{
	private static SystemLockOwner instance;

	public static SystemLockOwner getInstance()
	{
		if (instance == null)
		{
			instance = new SystemLockOwner();
		}
		return instance;
	}

	private SystemLockOwner()
	{
	}

	@Override
	public String getName()
	{
		return "System";
	}

	@Override
	public String getAddress()
	{
		return "127.0.0.1";
	}
}
