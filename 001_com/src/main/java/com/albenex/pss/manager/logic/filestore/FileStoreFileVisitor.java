package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * Called for each file found by a tree walk.
 */
@FunctionalInterface
public interface FileStoreFileVisitor<T extends FileStoreFile> {

    /**
     * @return false to stop the walk.
     */
    boolean visitFile(T file) throws IOException;
}
