package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Manages file store path based locks.
 * 
 * All path locks are represented internally by (fileSystem, path) tuples.  Entity locks are represented 
 *  by an (entityId,entityClassName) tuple.  
 */
public class FileLockManager {
	/**
	 * Every state change happens under the monitor of the locks map, which also serves as the wait
	 * and notify object.
	 */
	private static final Log LOG = Log.makeLog();
	
	/** Determines the level of access */
	public enum LockType {
		/** Read (shared lock) */
		READ,
		/** Create (exclusive lock). While held no other processes may access the path. */
		CREATE,
		/** Update (exclusive lock). While held no other processes may access the path. */
		UPDATE;
	}

	/** Type used to store the lock status for a particular 'key' */
	private static class LockEntry {
		/** Type of lock */
		LockType type;
		/** Number of threads accessing this entry */
		int count; 
		/** Number of threads waiting on this entry */
		int wait;
	}

	/** Mapping of keys against lock details */
	private final Map<String, LockEntry> locks = new HashMap<>();

	/**
	 * Attempts to acquire the specified lock.
	 * 
	 * @param fsId
	 * @param path
	 * @param requestedLock
	 * @return true if the lock was acquired successfully
	 */
	public boolean tryFileLock(long fsId, String path, LockType requestedLock) {
		// Fails straight away on CREATE or on a key held for CREATE; READ and UPDATE may block
		// until the current holder lets go.
		return tryLock(makePathKey(fsId, path), requestedLock);
	}

	/**
	 * Works only while the caller is the sole holder of the key (count 1), so a shared READ lock
	 * cannot be upgraded.
	 */
	public boolean tryUpgradeFileLock(long fsId, String path, LockType requestedLock) {
		return tryUpgradeLock(makePathKey(fsId, path), requestedLock);
	}

	/**
	 * Unlocks the lock held for the specified path.
	 * 
	 * @param fsId
	 * @param path
	 */
	public void unlockFile(long fsId, String path) {
		unlock(makePathKey(fsId, path));
	}

	/**
	 * Attempts to acquire the specified lock.
	 * 
	 * @param entityId
	 * @param requestedLock
	 * @param entityClassName
	 * @return true if the lock was acquired successfully
	 */
	public boolean tryEntityLock(long entityId, LockType requestedLock, String entityClassName) {
		return tryLock(makeEntityKey(entityId, entityClassName), requestedLock);
	}

	/**
	 * Unlocks the lock held for the specified entity.
	 * 
	 * @param entityId
	 * @param entityClassName
	 */
	public void unlockEntity(long entityId, String entityClassName) {
		unlock(makeEntityKey(entityId, entityClassName));
	}

	/**
	 * Debug method, enumerates all file locks and whether or not they are exclusive.
	 * @param lockReceiver callback for each path and whether or not they are locked in exclusive.
	 */
	public void debugEnumLocks(BiConsumer<String,Boolean> lockReceiver) {
		synchronized (locks) {
			locks.entrySet().forEach(e -> lockReceiver.accept(e.getKey(), e.getValue().type != LockType.READ));
		}
	}
	
	/**
	 * Attempts to acquire the specified lock for the given key
	 * 
	 * @param key
	 * @param requestedLock
	 * @return true if the lock was acquired successfully
	 */
	private boolean tryLock(String key, LockType requestedLock) {
		synchronized (locks) {
			while (true) {
				LockEntry lock = locks.get(key);
				if (lock == null) {
					lock = new LockEntry();
					lock.type = requestedLock;
					lock.count = 1;
					locks.put(key, lock);
					LOG.trace("%s: %s lock acquired (new)", key, requestedLock);
					return true;
				}
				
				// READ joins an existing READ by adding to its count. It fails against CREATE and
				// waits on UPDATE. UPDATE waits on READ or UPDATE. CREATE on a key that is already
				// held always fails.
				switch(requestedLock) {
				case READ:
					switch (lock.type) {
					case CREATE:
						return false;
					case READ:
						lock.count++;
						LOG.trace("%s: %s lock acquired (shared)", key, requestedLock);
						return true;

					case UPDATE:
						break;
					}
					break;
				case UPDATE:
					switch (lock.type) {
					case CREATE:
						return false;
					case UPDATE:
					case READ:
						break;
					}
					break;
				case CREATE:
					return false;
				}
				// wait for the current holder to release the lock
				lock.wait++;
				// After an interrupt the method returns false without restoring the thread's
				// interrupt flag. The finally block always decrements the waiter count.
				try { locks.wait(); } catch (InterruptedException e) {return false;} finally {
					lock.wait--;
				}
			}
		}
	}

	/**
	 * Unlocks a lock held on the specified key
	 * @param key
	 */
	private void unlock(String key) {
		synchronized (locks) {
			LockEntry lock = locks.get(key);
			if (lock != null) {
				LOG.trace("%s: %s lock released (%s)", key, lock.type, lock.count);
				// The entry is removed only when the last holder leaves, so a key that is unlocked
				// more times than it was locked is simply ignored.
				if (--lock.count == 0) {
					locks.remove(key);
					if (lock.wait > 0) {
						locks.notifyAll();
					}
				}
			}
		}
	}
	

	/**
	 * Attempts to upgrade the lock for the given key.  Only successful if the lock being upgraded is private (ref count = 1).
	 * @param key
	 * @param newLockType
	 * @return true if the lock was upgraded successfully
	 */
	private boolean tryUpgradeLock(String key, LockType newLockType) {
		synchronized (locks) {
			LockEntry lock = locks.get(key);
			if (lock != null && lock.count == 1) {
				LOG.trace("%s: %s lock upgraded (%s)", key, lock.type, newLockType);
				lock.type = newLockType;
				return true;
			}	
			return false;
		}
	}

	/**
	 * Returns the key for the given path and filesystem.
	 * @param fsId
	 * @param path
	 * @return
	 */
	private String makePathKey(long fsId, String path) {
		// The space keeps the id apart from the path, e.g. id 12 and path "a/b" give "12 a/b".
		return fsId + " " + path;
	}

	/**
	 * Returns the key for the given entity id and class name.
	 * @param entityId
	 * @param entityClassName
	 * @return
	 */
	private String makeEntityKey(long entityId, String entityClassName) {
		// There is no separator, so id 1 with class "2X" and id 12 with class "X" both make the
		// key "12X".
		return entityId + entityClassName;
	}
}
