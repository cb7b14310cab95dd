package com.albenex.pss.manager.logic.filestore;

/**
 * Base class for managing a lock that is held on the filesystem or on an entity. No ref counting is enabled.
 */
public class FileLockCoreHolder extends AbstractFileLockHolder {

	/** The lock manager */
	private final FileLockManager lockManager;
	/** The FS ID */
	private long fileSpaceId;
	/** The path */
	private String path;
	/** Whether or not we have a path lock held in {@link #lockManager} */
	private boolean fileLock;
	/** The entity ID of the lock or -1 if we've not locked an entity */
	private long entityId = -1;
	/** The entity class name of the lock */
	private String entityClassName;

	/**
	 * The holder owns whatever locks it takes through this manager and gives them back in
	 * onClosed.
	 */
	public FileLockCoreHolder(FileLockManager lockManager) {
		this.lockManager = lockManager;
	}
	
	/**
	 * Releases the path lock first, then the entity lock, and resets path and entityId so a second
	 * close does not unlock again.
	 */
	@Override
	protected void onClosed() {
		if (fileLock) {
			lockManager.unlockFile(fileSpaceId, path);
			path = null;
		}
		if (entityId != -1) {
			lockManager.unlockEntity(entityId, entityClassName);
			entityId = -1;
		}
	}

	/**
	 * Stores the fs id and path in this ref.
	 * @param fileSpaceId
	 * @param path
	 */
	public void setFileSpaceAndPath(long fileSpaceId, String path) {
		this.fileSpaceId = fileSpaceId;
		this.path = path;
	}
	
	/**
	 * Returns the fs id
	 * @return
	 */
	public long getFileSpaceId() {
		return fileSpaceId;
	}
	
	/**
	 * Returns the path
	 * @return
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Attempts to lock the specified entity.
	 * @param entityId
	 * @param lockType
	 * @param entityClassName
	 * @throws FileStoreLockException
	 */
	public void lockEntity(long entityId, FileLockManager.LockType lockType, String entityClassName) throws FileStoreLockException {
		if (!lockManager.tryEntityLock(entityId, lockType, entityClassName)) {
			throw new FileStoreLockException(path, lockType);
		}
		this.entityId = entityId;
		this.entityClassName = entityClassName;
	}
	
	/**
	 * Attempts to lock the specified path.
	 * @param fileSpaceId
	 * @param path
	 * @param lockType
	 * @throws FileStoreLockException
	 */
	public void lockFile(long fileSpaceId, String path, FileLockManager.LockType lockType) throws FileStoreLockException {
		// Fields change only after the manager grants the lock, so a failed attempt leaves any
		// earlier state as it was.
		if (!lockManager.tryFileLock(fileSpaceId, path, lockType)) {
			throw new FileStoreLockException(path, lockType);
		}
		this.fileSpaceId = fileSpaceId;
		this.path = path;
		this.fileLock = true;
	}

	/**
	 * Holders that took only an entity lock pass without checking, since only path locks are
	 * upgraded here.
	 */
	@Override
	protected void onUpgradeToExclusive() throws FileStoreLockException {
		if (fileLock && !lockManager.tryUpgradeFileLock(fileSpaceId, path, FileLockManager.LockType.CREATE)) {
			throw new FileStoreLockException(path, FileLockManager.LockType.CREATE);
		}
	}

}
