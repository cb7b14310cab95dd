package com.albenex.pss.manager.logic.filestore;

import java.io.File;
import java.io.IOException;

/**
 * A file held under a lock (shared for reading, unless the lock says otherwise); close() releases
 * the lock.
 */
public class LockedFileStoreFile extends FileStoreFile implements LockedFileStoreNode {

    protected FileLockHolder lockHolder;

    LockedFileStoreFile(FileStoreController store, String name, FileLockHolder lockHolder) {
        super(store, name);
        this.lockHolder = lockHolder;
    }

    @Override
    public void close() {
        // The field is cleared before release, so a second close does nothing.
        FileLockHolder holder = lockHolder;
        lockHolder = null;
        if (holder != null) {
            holder.close();
        }
    }

    @Override
    public void deleteEventually() {
        store.delete(name, false, true, lockHolder);
    }

    /**
     * A range of this file that holds its own reference to this file's lock, so it stays readable
     * after this file is closed, until the slice is closed.
     */
    public LockedFileStoreFileSlice lockedSlice(long offset, long length) throws FileStoreLockException {
        // Each reference is closed on its own. With no lock, the slice holds none either.
        return new LockedFileStoreFileSlice(this, offset, length, lockHolder == null ? null : lockHolder.addRef());
    }

    /**
     * Local file access for as long as this file stays locked.
     */
    public FileStoreTempAccess getTempAccess() throws IOException, FileStoreUnavailableException {
        // The access holds no lock, so this file must stay open until the access is closed.
        return new FileStoreTempAccess(store.getTmpDir(), this, null);
    }

    /**
     * Local file access that takes over this file's lock and releases it when closed; closing this
     * file then releases nothing.
     */
    public FileStoreTempAccess getTempAccessTakingLock() throws IOException, FileStoreUnavailableException {
        FileStoreTempAccess access = new FileStoreTempAccess(store.getTmpDir(), this, lockHolder);
        // Cleared only after construction succeeds, so if construction throws, the lock is still
        // released by this file's close.
        lockHolder = null;
        return access;
    }

    /**
     * A file outside any file space. No lock is taken: nothing else locks local files.
     */
    public static LockedFileStoreFile createLocal(File file) {
        // The absolute form ensures there is a parent directory even for a bare file name.
        return new LockedFileStoreFile(FileStoreNodeUtil.makeServiceForLocal(file.getAbsoluteFile().getParentFile(), null), file.getName(), null);
    }
}
