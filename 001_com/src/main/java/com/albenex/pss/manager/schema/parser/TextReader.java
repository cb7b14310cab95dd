package com.albenex.pss.manager.schema.parser;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Pushback reader with one character of lookahead.
 */
public class TextReader extends PushbackReader {

    public TextReader(Reader in) {
        super(in);
    }

    /**
     * Returns the next character without consuming it, or -1 at end of stream.
     */
    public int peek() throws IOException {
        int res = read();
        // at end of stream there is nothing to push back
        if (res != -1) {
            unread(res);
        }
        return res;
    }

}
