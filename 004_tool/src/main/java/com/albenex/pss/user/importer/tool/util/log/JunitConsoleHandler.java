package com.albenex.pss.user.importer.tool.util.log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

/**
 * A console handler that follows reassignment of System.err, so test harnesses that swap the
 * stream still capture output.
 */
public class JunitConsoleHandler extends ConsoleHandler {

    private PrintStream ps = System.err;

    public void publish(LogRecord record) {
        // Double-checked, so the usual path takes no lock.
        if (System.err != ps) {
            synchronized (this) {
                if (System.err != ps) {
                    setOutputStream(ps = System.err);
                }
            }
        }
        super.publish(record);
    }

    /**
     * Switching streams closes the handler's writer, so each stream is wrapped to be flushed, not
     * closed, and stays usable when a harness puts it back.
     */
    @Override
    protected synchronized void setOutputStream(OutputStream out) {
        super.setOutputStream(new FilterOutputStream(out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        });
    }

}
