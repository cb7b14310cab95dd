package com.albenex.pss.manager.logic.filestore;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Bytes that can be read from a file store: a whole file or a range of one.
 */
public interface FileStoreReadable {

    /**
     * Throws FileNotFoundException when the file is gone, and FileStoreUnavailableException when
     * its file space cannot be used.
     */
    long getLength() throws FileNotFoundException, FileStoreUnavailableException;

    /**
     * Opens a stream over the bytes; the caller closes it.
     */
    InputStream read() throws FileNotFoundException, FileStoreUnavailableException;

    /**
     * A range of these bytes, starting at offset; a null length runs to the end.
     */
    FileStoreReadable slice(long offset, Long length);
}
