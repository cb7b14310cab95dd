/*
 * One owner's read or write hold on a key, with an optional expiry in epoch milliseconds.
 */
package com.albenex.pss.manager.model.lock;

import com.albenex.pss.util.DateUtil;

class Lock
{
	private LockOwner lockOwner;
	private boolean read;
	private Long expire;

	public Lock(LockOwner lockOwner, boolean read, Long expire)
	{
		super();
		this.lockOwner = lockOwner;
		this.read = read;
		this.expire = expire;
	}

	public LockOwner getLockOwner()
	{
		return lockOwner;
	}

	/**
	 * A null expiry never lapses; otherwise the lock is expired only when now is strictly past it,
	 * so expire 1000 at now 1000 is still live.
	 */
	public boolean isExpired()
	{
		long now = DateUtil.currentTimeMillis();
		return expire != null && expire < now;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setExpire(long expire)
	{
		this.expire = expire;
	}
}
