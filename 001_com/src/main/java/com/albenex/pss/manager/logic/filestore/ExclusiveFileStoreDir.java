/*
 * Directory node with exclusive access whose child nodes share its store and get names built by
 * joining with a slash. subdir passes on the same lock holder, file gives new files none, and
 * fileTakingLock hands the holder to the new file. The delete calls pass true, which the file
 * variant passes as false.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.File;

public class ExclusiveFileStoreDir extends LockedFileStoreDir implements ExclusiveFileStoreNode {

	ExclusiveFileStoreDir(FileStoreController store, String name, FileLockHolder lockHolder) {
		super(store, name, lockHolder);
	}
	
	@Override
	public ExclusiveFileStoreFile file(String fileName) {
		return new ExclusiveFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), null);
	}
	
	public ExclusiveFileStoreFile fileAtPath(FileStoreFile f) {
		return new ExclusiveFileStoreFile(store, f.name, null);
	}
	
	@Override
	public LockedFileStoreFile fileTakingLock(String fileName) {
		FileLockHolder lock = lockHolder;
		// Clearing the field transfers the lock to the file, so later subdir and deleteNow calls
		// on this directory pass null.
		lockHolder = null;
		return new LockedFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), lock);
	}
	
	@Override
	public ExclusiveFileStoreDir subdir(String subdirName) {
		return new ExclusiveFileStoreDir(store, nameWithSlash() + trimSeparators(subdirName), lockHolder);
	}

	@Override
	public void deleteNow() {
		store.delete(name, true, false, lockHolder);
	}

	public boolean tryDelete() {
		// Returns true when the store's tryDelete returns null.
		return this.store.tryDelete(name, true) == null;
	}
	
	/**
	 * This does not take exclusive access as it does not conflict with
	 * attempts to delete it. 
	 */
	public static ExclusiveFileStoreDir createLocal(File root) {
		// An empty name makes this node the root of the store.
		return new ExclusiveFileStoreDir(FileStoreNodeUtil.makeServiceForLocal(root, null), "", null);
	}

	/**
	 * This does not take exclusive access as it does not conflict with
	 * attempts to delete.
	 */
	public static ExclusiveFileStoreDir createForDriver(FileStoreDriver driver) {
		return new ExclusiveFileStoreDir(FileStoreNodeUtil.makeServiceForDriver(driver, null), "", null);
	}
	

}
