package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Copies what is written to a stream into the log as well, one log entry per line; the thread
 * that writes names the source in the log.
 */
public class OsToLog extends FilterOutputStream {

    private static final Logger LOG = Log.makeLog();
    private static final int MAX_LINE = 4096;

    private ByteArrayOutputStream line = new ByteArrayOutputStream();

    private OsToLog(OutputStream out) {
        super(out);
    }

    public static OutputStream wrap(OutputStream out) {
        return new OsToLog(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // Bytes pass through before this check. CR is dropped and LF ends the entry, so CR LF and
        // LF endings log the same.
        if (b == '\n') {
            logLine();
        } else if (b != '\r') {
            line.write(b);
            // A line with no newline is logged in pieces of 4096 bytes, so the buffer stays
            // bounded.
            if (line.size() >= MAX_LINE) {
                logLine();
            }
        }
    }

    /**
     * The consumer flushes once the output has ended, so a last line without a newline is logged
     * here.
     */
    @Override
    public void flush() throws IOException {
        if (line.size() > 0) {
            logLine();
        }
        out.flush();
    }

    private void logLine() {
        LOG.info(new String(line.toByteArray(), StandardCharsets.UTF_8));
        line.reset();
    }
}
