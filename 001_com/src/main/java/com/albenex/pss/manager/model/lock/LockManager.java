/*
 * Keeps an in-memory table of read and write locks on Lockable keys, indexed both by key and by
 * owner in two MultiSets that the mutating methods update together. Every public mutator is
 * synchronized on the manager, so each check phase and the change after it run without another
 * caller in between. tryLock and renewLock check every requested key before changing any lock and
 * throw UnableToLockException on the first conflict. Deletion state is read through Logic while
 * the monitor is held.
 */
package com.albenex.pss.manager.model.lock;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiSet;

import java.util.Iterator;
import java.util.Set;

public class LockManager
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Map from a lockKey (e.g. /group/3) to all the locks on that key (e.g. locked from user 42, 643 and user 3)
	 */
	private MultiSet<Lockable,Lock> lockToOwners;

	/**
	 * Map from a lockOwner (e.g. user 666) to all the locks worn (e.g. /video/20 and /interview/6 and /group/4)
	 */
	private MultiSet<LockOwner, Lockable> ownerToLocks;

	private Logic logic;

	/**
	 * The Logic reference is used only to find out whether a locked incident or video file still
	 * exists.
	 */
	public LockManager(Logic logic)
	{
		this.logic = logic;
		lockToOwners = new MultiSet<Lockable, Lock>();
		ownerToLocks = new MultiSet<LockOwner, Lockable>();
	}

	/**
	 * Counts an incident as deleted when it is missing or flagged deleted, and a video file when
	 * it is missing, unavailable or has a deletion request; any other lockable type throws Error.
	 */
	private boolean isDeleted(Lockable lockable)
	{
		boolean isDeleted;
		VideoFile latestVideoFile;
		switch (lockable.getType())
		{
		case INCIDENT:
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
			{
				Incident latestIncident = ctxt.db.incidents.get(lockable.getId());
				isDeleted = latestIncident == null || latestIncident.isDeleted();
			}
			break;
		case VIDEO_FILE:
			latestVideoFile = logic.videoLogic().getVideoFile(lockable.getId());
			isDeleted = latestVideoFile == null || !latestVideoFile.isAvailable() || latestVideoFile.isDeletionRequested();
			break;
		default:
			throw new Error("Unknown lockable type " + lockable.getType());
		}
		return isDeleted;
	}

	public synchronized void renewLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted)
			throws UnableToLockException
	{
		// This first pass only validates, so if any key fails, no expiry on any key has been
		// changed.
		for (Lockable lockKey : lockKeys)
		{
			// A null deleted skips the check; false requires the object to exist and true requires
			// it to be deleted. For example, false on a missing incident fails with the deleted
			// message.
			if (deleted == null || !((deleted == false && isDeleted(lockKey)) || deleted && !isDeleted(lockKey)))
			{
				Set<Lock> locks = lockToOwners.get(lockKey);
				if (locks != null)
				{
					Iterator<Lock> it = locks.iterator();
					boolean ok = false;
					while (it.hasNext())
					{
						Lock lock = it.next();
						// Only a live lock with the same owner and the same read or write kind
						// qualifies; an expired lock has to be taken again through tryLock.
						if (!lock.isExpired() && lock.getLockOwner().equals(lockOwner) && lock.isRead() == isReadLock)
						{
							ok = true;
							break;
						}
					}
					if (!ok)
					{
						LOG.warn("UnableToRenewLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
						throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
					}
				}
				else
				{
					LOG.warn("UnableToRenewLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
					throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
				}
			}
			else
			{
				LOG.warn("UnableToLock: %s (%s), the object has already been deleted/reinstated", lockKey, isReadLock ? "R" : "W");
				throw UnableToLockException.createUnableToLockExceptionDeleted(lockKey);
			}
		}

		// The caller's live lock of the requested type is looked up among all locks on each key.
		for (Lockable lockKey : lockKeys)
		{
			Set<Lock> locks = lockToOwners.get(lockKey);
			Iterator<Lock> it = locks.iterator();
			boolean renewed = false;
			// extend the expiry of my lock
			while (it.hasNext())
			{
				Lock lock = it.next();
				if (!lock.isExpired() && lock.getLockOwner().equals(lockOwner) && lock.isRead() == isReadLock)
				{
					// expire must be non-null here, because setExpire takes a primitive long and
					// unboxing null throws NullPointerException.
					lock.setExpire(expire);
					LOG.info("Lock renewed: %s (%s) - %s", lockKey, isReadLock ? "R" : "W", lockOwner.getName());
					renewed = true;
					break;
				}
			}
			if (!renewed)
			{
				LOG.warn("UnableToRenewLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
				throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
			}
		}
	}

	public synchronized void tryLock(Set<Lockable> lockKeys, LockOwner candidateLockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException
	{
		for (Lockable lockKey : lockKeys)
		{
			if (deleted == null || !((deleted == false && isDeleted(lockKey)) || deleted && !isDeleted(lockKey)))
			{
				Set<Lock> locks = lockToOwners.get(lockKey);
				if (locks != null)
				{
					Iterator<Lock> it = locks.iterator();
					while (it.hasNext())
					{
						Lock lock = it.next();
						// A read request is blocked only by a live write lock, but a write request
						// is blocked by any live lock, even one the same owner holds. Two readers
						// can share a key, but a later writer fails.
						if (!lock.isExpired())
						{
							if (isReadLock) // it's a read lock
							{
								// other users reading is OK
								if (!lock.isRead())
								{
									LOG.warn("UnableToLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
									throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
								}
							}
							else
							// it's a write lock
							{
								LOG.warn("UnableToLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
								throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
							}
						}
						else
						// clean up expired locks
						{
							// Expired entries are dropped from the key's set during the scan, even
							// when a later key then fails the request.
							it.remove();
						}
					}
				}
			}
			else
			{
				LOG.warn("UnableToLock: %s (%s), the object has already been deleted/reinstated", lockKey, isReadLock ? "R" : "W");
				throw UnableToLockException.createUnableToLockExceptionDeleted(lockKey);
			}
		}

		// Locks are added only after every key has passed, so a failed request adds none; a null
		// expire gives a lock that never lapses.
		for (Lockable lockKey : lockKeys)
		{
			Lock lock = new Lock(candidateLockOwner, isReadLock, expire);
			lockToOwners.add(lockKey, lock);
			ownerToLocks.add(candidateLockOwner, lockKey);
			LOG.info("Lock applied: %s (%s) - %s", lockKey, isReadLock ? "R" : "W", candidateLockOwner.getName());
		}
	}

	public synchronized void tryUnlock(Set<Lockable> lockKeys, LockOwner exprectedLockOwner, boolean isReadLock) throws UnableToUnlockException
	{
		// This pass throws if any key has no locks, before anything is released.
		for (Lockable lockKey : lockKeys)
		{
			Set<Lock> locks = lockToOwners.get(lockKey);
			if (locks != null && !locks.isEmpty())
			{
				for (Lock lock : locks)
				{
					if (lock.isRead() == isReadLock && lock.getLockOwner().equals(exprectedLockOwner))
					{
						break;
					}
				}
			}
			else
			{
				LOG.error("UnableToUnlock: %s (%s), lock==null", lockKey, isReadLock ? "R" : "W");
				throw UnableToUnlockException.createUnableToUnlockExcpetion();
			}
		}

		for (Lockable lockKey : lockKeys)
		{
			Iterator<Lock> it = lockToOwners.get(lockKey).iterator();
			while (it.hasNext())
			{
				Lock lock = it.next();
				// Only the first lock that matches the owner and kind is removed from each key; a
				// key without such a lock is left alone with no error.
				if (lock.isRead() == isReadLock && lock.getLockOwner().equals(exprectedLockOwner))
				{
					it.remove();
					ownerToLocks.remove(exprectedLockOwner, lockKey);
					LOG.info("Unlock applied: %s", lockKey);
					break;
				}
			}
		}
	}

	/**
	 * Releases every lock the owner holds, read and write, on each key listed for that owner, and
	 * drops those keys from the owner's set.
	 */
	public synchronized void removeLocks(LockOwner lockOwner)
	{
		Set<Lockable> lockKeys = ownerToLocks.get(lockOwner);
		Iterator<Lockable> it = lockKeys.iterator();
		keys: while (it.hasNext())
		{
			Lockable lockKey = it.next();
			Iterator<Lock> locksIterator = lockToOwners.get(lockKey).iterator();
			boolean removed = false;
			while (locksIterator.hasNext())
			{
				Lock lock = locksIterator.next();
				if (lockOwner.equals(lock.getLockOwner()))
				{
					locksIterator.remove();
					removed = true;
				}
			}
			if (removed)
			{
				it.remove();
				continue keys;
			}
			LOG.info("Unlock applied: %s", lockKey);
		}
	}

	/**
	 * Joins the live holders as name[address], separated by commas, and skips expired locks. For
	 * example, two live holders give "A[a1], B[b1]", and a set of only expired locks gives an
	 * empty string.
	 */
	public static String onwerstoString(Set<Lock> locks)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		LockOwner owner;
		for (Lock lock : locks)
		{
			if (!lock.isExpired())
			{
				owner = lock.getLockOwner();
				if (first)
				{
					sb.append(owner.getName()).append('[').append(owner.getAddress()).append(']');
					first = false;
				}
				else
				{
					sb.append(", ").append(owner.getName()).append('[').append(owner.getAddress()).append(']');
				}
			}
		}
		return sb.toString();
	}
}
