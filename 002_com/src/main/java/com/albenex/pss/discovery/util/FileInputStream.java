/*
 * Extends the JDK FileInputStream to record whether close was called. If the stream is finalized
 * while still open, it logs an error naming the file or descriptor.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileInputStream extends java.io.FileInputStream {

    private static Logger LOG = Log.makeLog();
    /**
     * Names the source in the finalize error message.
     */
    private final String desc;
    private final boolean open;
    /**
     * Volatile because finalize runs on the finalizer thread, not the thread that called close.
     */
    private volatile boolean closed;

    public FileInputStream(File file) throws FileNotFoundException {
        super(file);
        open = true;
        desc = file.toString();
    }

    public FileInputStream(String name) throws FileNotFoundException {
        super(name);
        open = true;
        desc = name;
    }

    public FileInputStream(FileDescriptor fdObj) {
        super(fdObj);
        open = true;
        // Standard input gets a fixed label; any other descriptor uses its toString.
        if (fdObj == FileDescriptor.in) {
            desc = "FileDescriptor.in";
        } else {
            desc = fdObj.toString();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        closed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (open && !closed)
            LOG.error("FileInputStream finalised with file open: " + desc);
        super.finalize();
    }

}
