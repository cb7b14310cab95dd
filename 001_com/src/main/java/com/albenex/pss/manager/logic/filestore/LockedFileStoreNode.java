package com.albenex.pss.manager.logic.filestore;

/**
 * A file or directory held under a lock, which close() releases.
 */
public interface LockedFileStoreNode extends AutoCloseable {

    long getFileSpaceId();

    void checkFileSpaceAvailable() throws FileStoreUnavailableException;

    /**
     * Deletes the node, now if possible, else queued for a later retry. The node should not be
     * used afterwards.
     */
    void deleteEventually();

    @Override
    void close();
}
