package com.albenex.pss.discovery.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each bare newline as CR LF; a newline that already follows a CR is left alone.
 */
public class CrNlOutputStream extends FilterOutputStream {

    /**
     * -1 matches no byte, so a newline at the very start still gets its CR.
     */
    private int last = -1;

    public CrNlOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * FilterOutputStream's array writes call this once per byte, so they get the same translation.
     */
    @Override
    public void write(int b) throws IOException {
        if (b == '\n' && last != '\r') {
            out.write('\r');
        }
        out.write(b);
        last = b & 0xff;
    }
}
