package com.albenex.pss.user.importer.tool.util.log;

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

}
