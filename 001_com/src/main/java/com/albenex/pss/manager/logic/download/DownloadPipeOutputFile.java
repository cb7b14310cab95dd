package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Describes output file, where bytes prepared by the pipe should be stored.
 */
public interface DownloadPipeOutputFile extends AutoCloseable {
    /**
     * Opens the stream the final pipe stage writes stored bytes into.
     */
    OutputStream write() throws IOException, FileStoreUnavailableException;

    String getFileName();

    String getPathRelativeToFileStoreRoot();

    /**
     * May return null; the audio check is then skipped and reported as OTHER.
     */
    File getDirectAccessFile() throws FileStoreUnavailableException;
}
