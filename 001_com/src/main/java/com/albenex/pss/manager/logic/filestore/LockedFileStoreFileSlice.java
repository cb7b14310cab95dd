package com.albenex.pss.manager.logic.filestore;

import java.io.Closeable;

/**
 * A range of a file that holds a reference to the file's lock until it is closed.
 */
public class LockedFileStoreFileSlice extends FileStoreFileSlice implements Closeable {

    private FileLockHolder lockHolder;

    LockedFileStoreFileSlice(FileStoreFile file, long offset, long length, FileLockHolder lockHolder) {
        super(file, offset, length);
        this.lockHolder = lockHolder;
    }

    /**
     * The narrower slice takes over this slice's lock reference; closing this slice then releases
     * nothing.
     */
    @Override
    public LockedFileStoreFileSlice slice(long offset, Long length) {
        FileStoreFileSlice s = super.slice(offset, length);
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        // s supplies the narrowed bounds; the lock reference moves to the new slice unchanged.
        return new LockedFileStoreFileSlice(file, s.offset, s.length, lock);
    }

    @Override
    public void close() {
        // The field is cleared before release, so closing twice releases once.
        FileLockHolder holder = lockHolder;
        lockHolder = null;
        if (holder != null) {
            holder.close();
        }
    }
}
