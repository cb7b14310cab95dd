/*
 * Sends each message to the parent context logger and also writes it to a UTF-8 file, prefixed
 * with the current context and a colon. Every logging override calls the superclass first, then
 * writes the same text to the file. close releases the writer and sets it to null, so no logging
 * call may follow close.
 */
package com.albenex.pss.util;

import java.io.File;
import java.io.IOException;

/**
 * Log with context (which can be switched) and write to a file for continuity
 */
public class FileContextLogger extends SimpleContextLogger {
    private ThrowingPrintWriter writer;

    public FileContextLogger(Log log, File logFile) throws IOException {
        super(log);
        this.writer = IoUtil.utf8PrintWriter(logFile);
    }

    @Override
    public void flush() {
        super.flush();
        this.writer.flush();
    }

    @Override
    public void close() {
        this.writer.close();
        this.writer = null;
    }

    @Override
    public void info(String msg) {
        super.info(msg);
        this.writer.println(this.context + ": " + msg);
    }

    @Override
    public void warn(String msg) {
        super.warn(msg);
        this.writer.println(this.context + ": " + msg);
    }

    @Override
    public void warn(String msg, Object... params) {
        super.warn(msg, params);
        this.writer.print(this.context + ": ");
        this.writer.format(msg, params);
        this.writer.println();
    }

    @Override
    public void error(String msg) {
        super.error(msg);
        this.writer.println(this.context + ": " + msg);
    }

    @Override
    public void error(Throwable e) {
        super.error(e);
        this.writer.println(this.context + ": " + e.getMessage());
    }

    @Override
    public void error(Throwable e, String msg, Object... params) {
        super.error(e, msg, params);
        this.writer.print(this.context + ": ");
        // When msg is null, only the exception's message is written, through %s, so any percent
        // sign in it is not read as a format specifier.
        if (msg == null) {
            this.writer.format("%s", e.getMessage());
        } else {
            this.writer.format(msg, params);
        }
        this.writer.println();
    }

}
