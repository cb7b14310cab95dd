/*
 * Extends the SSH library's connection with a smaller worker thread stack, set in both
 * constructors, and a debug logging callback that writes to the trace log.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.Log;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DebugLogger;

import java.io.Closeable;

import org.apache.log4j.Logger;

public class SshConnection extends Connection implements DebugLogger, Closeable {
    private static Logger LOG = Log.makeLog();

    public SshConnection(String hostname) {
        super(hostname);
        init();
    }

    public SshConnection(String hostname, int port) {
        super(hostname, port);
        init();
    }

    private void init() {
        setWorkerThreadsStackSize(8 * 1024);
    }

    public void log(int level, String className, String message) {
        // Formats each entry as className: level: message.
        LOG.trace(className + ": " + level + ": " + message);
    }
}
