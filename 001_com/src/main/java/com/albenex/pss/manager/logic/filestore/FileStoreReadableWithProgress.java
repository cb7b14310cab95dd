/*
 * Wraps a file store readable so that a progress tracker travels with it. Length, reading and
 * slicing are passed straight to the wrapped readable. The tracker is only held here, so that the
 * writer sending the data can report against it. A slice keeps the same tracker, so the progress
 * of every slice lands in one place.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Progress;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A readable whose transfer is reported to a progress tracker by the writer that sends it.
 */
public class FileStoreReadableWithProgress implements FileStoreReadable, Closeable {

    private final FileStoreReadable readable;
    private final Progress progress;

    public FileStoreReadableWithProgress(FileStoreReadable readable, Progress progress) {
        this.readable = readable;
        this.progress = progress;
    }

    public Progress getProgress() {
        return progress;
    }

    @Override
    public long getLength() throws FileNotFoundException, FileStoreUnavailableException {
        return readable.getLength();
    }

    @Override
    public InputStream read() throws FileNotFoundException, FileStoreUnavailableException {
        return readable.read();
    }

    @Override
    public FileStoreReadable slice(long offset, Long length) {
        // The slice is wrapped again with the same tracker, so a partial transfer still reports to
        // it.
        return new FileStoreReadableWithProgress(readable.slice(offset, length), progress);
    }

    /**
     * Closes the wrapped readable, if it holds anything.
     */
    @Override
    public void close() {
        // Only a closeable wrapped readable has anything to release; any other is left as it is.
        if (readable instanceof Closeable) {
            IoUtil.close((Closeable) readable);
        }
    }
}
