package com.albenex.pss.manager.model.lock;

/**
 * Identifies a lock holder: LockManager matches holders with equals, and conflict messages print
 * the name and address.
 */
public interface LockOwner
{
	public String getName();

	public String getAddress();
}
