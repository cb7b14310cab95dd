package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A readable that closes something else (such as a download token) when it is closed, after
 * closing the wrapped readable.
 */
public class FileStoreReadableWithCloseAction implements FileStoreReadable, Closeable {

    private final FileStoreReadable readable;
    private final Closeable closeAction;

    public FileStoreReadableWithCloseAction(FileStoreReadable readable, Closeable closeAction) {
        this.readable = readable;
        this.closeAction = closeAction;
    }

    @Override
    public long getLength() throws FileNotFoundException, FileStoreUnavailableException {
        return readable.getLength();
    }

    @Override
    public InputStream read() throws FileNotFoundException, FileStoreUnavailableException {
        return readable.read();
    }

    /**
     * The slice takes over this readable's close action.
     */
    @Override
    public FileStoreReadable slice(long offset, Long length) {
        // The original and the slice share one close action, and closing either runs it.
        return new FileStoreReadableWithCloseAction(readable.slice(offset, length), closeAction);
    }

    @Override
    public void close() {
        // The wrapped readable is closed first, and only if it is Closeable; the action runs after
        // it.
        if (readable instanceof Closeable) {
            IoUtil.close((Closeable) readable);
        }
        IoUtil.close(closeAction);
    }
}
