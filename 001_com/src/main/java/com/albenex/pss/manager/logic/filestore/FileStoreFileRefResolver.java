package com.albenex.pss.manager.logic.filestore;

import java.util.concurrent.Executor;

/**
 * Turns file references back into file store files.
 */
public interface FileStoreFileRefResolver {

    FileStoreFile resolve(FileStoreFileRef ref);

    /**
     * The file with no lock holder: the caller asserts it is not shared.
     */
    ExclusiveFileStoreFile resolveExclusive(ExclusiveFileStoreFileRef ref);

    /**
     * Same reference type as for files, but the path is taken as a directory.
     */
    FileStoreDir resolveDir(FileStoreFileRef ref);

    /**
     * The executor that media streams of resolved files run on.
     */
    Executor getMediaExecutor();
}
