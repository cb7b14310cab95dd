/*
 * Console log handler that, before publishing each record, switches its output to the current
 * System.err when that has been replaced, double-checking under its own lock, so redirected error
 * output still receives log records.
 */
package com.albenex.pss.util;

import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

public class JunitConsoleHandler extends ConsoleHandler {
    private PrintStream ps = System.err;

    public void publish(LogRecord record) {
        if (System.err != ps) {
            synchronized (this) {
                if (System.err != ps) {
                    this.setOutputStream(ps = System.err);
                }
            }
        }
        super.publish(record);
    }
}
