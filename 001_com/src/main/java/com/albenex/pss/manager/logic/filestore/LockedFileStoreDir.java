package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * A directory held under a lock, which covers the files in it; close() releases the lock.
 */
public class LockedFileStoreDir extends FileStoreDir implements LockedFileStoreNode {

    protected FileLockHolder lockHolder;

    LockedFileStoreDir(FileStoreController store, String name, FileLockHolder lockHolder) {
        super(store, name);
        this.lockHolder = lockHolder;
    }

    /**
     * A file in this directory, covered by the directory's lock.
     */
    @Override
    public LockedFileStoreFile file(String fileName) {
        // Carries no lock of its own; closing it releases nothing, and it depends on this
        // directory staying locked.
        return new LockedFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), null);
    }

    /**
     * A subdirectory, sharing this directory's lock holder.
     */
    @Override
    public LockedFileStoreDir subdir(String subdirName) {
        // Shares the same holder instance: closing either one releases the lock for both.
        return new LockedFileStoreDir(store, nameWithSlash() + trimSeparators(subdirName), lockHolder);
    }

    /**
     * A file in this directory that takes over the directory's lock; the directory holds no lock
     * afterwards.
     */
    public LockedFileStoreFile fileTakingLock(String fileName) {
        // The field is cleared first, so that closing this directory later cannot release the lock
        // the new file now owns.
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        return new LockedFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), lock);
    }

    /**
     * A subdirectory that takes over this directory's lock; this directory holds no lock
     * afterwards.
     */
    public LockedFileStoreDir subdirTakingLock(String subdirName) {
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        return new LockedFileStoreDir(store, nameWithSlash() + trimSeparators(subdirName), lock);
    }

    /**
     * Visits every file below this directory, named by its path from the file space root.
     */
    public void walkTree(FileStoreFileVisitor<FileStoreFile> visitor) throws IOException, FileStoreUnavailableException {
        String prefix = nameWithSlash();
        // The store passes names relative to this directory; the prefix turns them into paths from
        // the file space root.
        store.walkTree(name, relativeName -> new FileStoreFile(store, prefix + relativeName), visitor);
    }

    @Override
    public void close() {
        // The field is cleared before release, so closing twice releases the lock only once.
        FileLockHolder holder = lockHolder;
        lockHolder = null;
        if (holder != null) {
            holder.close();
        }
    }

    @Override
    public void deleteEventually() {
        // The lock is passed along without being cleared, so this node should not be used or
        // relied on afterwards.
        store.delete(name, true, true, lockHolder);
    }
}
