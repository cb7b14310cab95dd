package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * A lock on a file store path or entity could not be obtained, or was already released.
 */
public class FileStoreLockException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileStoreLockException(String message) {
        super(message);
    }

    /**
     * The message reads "Cannot obtain <lockType> lock on <path>".
     */
    public FileStoreLockException(String path, FileLockManager.LockType lockType) {
        super("Cannot obtain " + lockType + " lock on " + path);
    }
}
