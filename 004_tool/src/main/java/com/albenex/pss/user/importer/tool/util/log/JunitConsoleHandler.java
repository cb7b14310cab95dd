package com.albenex.pss.user.importer.tool.util.log;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

import org.apache.commons.io.output.CloseShieldOutputStream;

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
     * Switching streams closes the handler's writer, so each stream is shielded from that close
     * and stays usable when a harness puts it back.
     */
    @Override
    protected synchronized void setOutputStream(OutputStream out) {
        super.setOutputStream(CloseShieldOutputStream.wrap(out));
    }

}
