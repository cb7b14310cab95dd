package com.albenex.pss.manager.logic.filestore;

/**
 * Interface for managing a lock that is held on a particular file, whether or not on the
 *  filesystem or as an in-memory object that does not require disk access. 
 */
public interface FileLockHolder {

	/**
	 * Callers must close exactly once per reference taken, because each close gives back one count
	 * of the lock.
	 */
	public void close();

	/**
	 * Returns a holder sharing this lock; the first holder and the new one must each be closed.
	 */
	public FileLockHolder addRef() throws FileStoreLockException;

	/**
	 * Returns the fs id of the last locked path (not the entire fs).
	 * @return
	 */
	public long getFileSpaceId();

	/**
	 * Returns the last locked path
	 * @return
	 */
	public String getPath();

	/**
	 * Upgrade this lock to exclusive permissions. Will be a no-op if the holder only represents a memory-only resource.
	 * @throws FileStoreLockException if the upgrade failed (lock will still be held)
	 */
	public void upgradeToExclusive() throws FileStoreLockException;

}
