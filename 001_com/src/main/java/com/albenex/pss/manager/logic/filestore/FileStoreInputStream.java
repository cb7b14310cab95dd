/*
 * Wraps the driver's stream over a file range and passes each failure of read or skip to the
 * controller before rethrowing it. If handleError returns, the original exception reaches the
 * caller.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * A stream over a file opened through a driver; read errors are mapped by the file space's
 * controller, so a failing store is reported as unavailable.
 */
public class FileStoreInputStream extends FilterInputStream {

    private final FileStoreDriver driver;
    private final FileStoreController controller;
    private final String name;

    /**
     * The stream is opened here with decrypt set to false. An error while opening is thrown
     * directly and never reaches handleError.
     */
    FileStoreInputStream(FileStoreDriver driver, FileStoreController controller, String name, long offset, Long length) throws IOException {
        super(driver.read(name, offset, length, false));
        this.driver = driver;
        this.controller = controller;
        this.name = name;
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (IOException e) {
            controller.handleError(driver, e, name);
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            // Calls the wrapped stream directly, which is where FilterInputStream's read would
            // also go.
            return in.read(b, off, len);
        } catch (IOException e) {
            controller.handleError(driver, e, name);
            throw e;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            return super.skip(n);
        } catch (IOException e) {
            controller.handleError(driver, e, name);
            throw e;
        }
    }

    @Override
    public String toString() {
        return controller + "/" + name;
    }
}
