/*
 * Wraps the standard file output stream to log an error when an instance is finalised while still
 * open. Each constructor records a description of its target, and close marks the stream closed
 * only after the superclass close returns. finalize checks that flag before delegating, and
 * rethrows any Throwable from the superclass as an IOException.
 */
package com.albenex.pss.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@code FileOutputStream} whose failure to have closed it before it is finalised
 * is logged.
 */
public class FileOutputStream extends java.io.FileOutputStream {

    private static Log LOG = Log.makeLog();
    private final String desc;
    private final boolean open;
    /**
     * Volatile so that a close on one thread is visible to finalize running on another.
     */
    private volatile boolean closed;

    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
        this.open = true;
        this.desc = file.toString();
    }

    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
        this.open = true;
        this.desc = file.toString();
    }

    public FileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
        this.open = true;
        this.desc = name;
    }

    public FileOutputStream(String name) throws FileNotFoundException {
        super(name);
        this.open = true;
        this.desc = name;
    }

    public FileOutputStream(FileDescriptor fdObj) {
        super(fdObj);
        this.open = true;
        // Identity comparison picks out the standard descriptors and gives them readable names,
        // since FileDescriptor's toString shows only the class and hash.
        if (fdObj == FileDescriptor.out) {
            this.desc = "FileDescriptor.out";
        } else if (fdObj == FileDescriptor.err) {
            this.desc = "FileDescriptor.err";
        } else {
            this.desc = fdObj.toString();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.closed = true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws IOException {
        if (this.open && !this.closed) {
            LOG.error("FileOutputStream finalised with file open: %s", this.desc);
        }
        try {
            super.finalize();
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

}
