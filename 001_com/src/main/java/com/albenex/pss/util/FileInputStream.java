/*
 * Wraps the standard file input stream to log an error if an instance is finalised without being
 * closed. The error names the file, path or descriptor the stream was opened on. close sets the
 * closed flag, and finalize checks it before handing on to the superclass.
 */
package com.albenex.pss.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@code FileInputStream} whose failure to have closed it before it is finalised
 * is logged.
 */
public class FileInputStream extends java.io.FileInputStream {

    private static Log LOG = Log.makeLog();
    private final String desc;
    private final boolean open;
    /**
     * Volatile so a close made on one thread is seen by finalize, which may run on another.
     */
    private volatile boolean closed;

    public FileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.open = true;
        this.desc = file.toString();
    }

    public FileInputStream(String name) throws FileNotFoundException {
        super(name);
        this.open = true;
        this.desc = name;
    }

    public FileInputStream(FileDescriptor fdObj) {
        super(fdObj);
        this.open = true;
        if (fdObj == FileDescriptor.in) {
            this.desc = "FileDescriptor.in";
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
            LOG.error("FileInputStream finalised with file open: %s", this.desc);
        }
        try {
            super.finalize();
        } catch (Throwable e) {
            // finalize declares only IOException, so a Throwable from the superclass is wrapped in
            // one.
            throw new IOException(e);
        }
    }

}
