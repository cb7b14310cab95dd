/*
 * Extends the JDK FileOutputStream to record whether close was called. If the stream is finalized
 * without being closed, it logs an error naming the file or descriptor. Every constructor sets the
 * description and the open flag right after the super constructor succeeds.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileOutputStream extends java.io.FileOutputStream {

    private static Logger LOG = Log.makeLog();
    private final String desc;
    private final boolean open;
    /**
     * Volatile because finalize runs on the finalizer thread rather than the thread that closed
     * the stream.
     */
    private volatile boolean closed;

    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
        open = true;
        desc = file.toString();
    }

    public FileOutputStream(File file) throws FileNotFoundException {
        super(file);
        open = true;
        desc = file.toString();
    }

    public FileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
        open = true;
        desc = name;
    }

    public FileOutputStream(String name) throws FileNotFoundException {
        super(name);
        open = true;
        desc = name;
    }

    public FileOutputStream(FileDescriptor fdObj) {
        super(fdObj);
        open = true;
        // Standard output and error get fixed labels; any other descriptor uses its toString.
        if (fdObj == FileDescriptor.out) {
            desc = "FileDescriptor.out";
        } else if (fdObj == FileDescriptor.err) {
            desc = "FileDescriptor.err";
        } else {
            desc = fdObj.toString();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Set only after super.close returns, so a close that throws leaves the stream reported as
        // open.
        closed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (open && !closed)
            LOG.error("FileOutputStream finalised with file open: " + desc);
        super.finalize();
    }

}
