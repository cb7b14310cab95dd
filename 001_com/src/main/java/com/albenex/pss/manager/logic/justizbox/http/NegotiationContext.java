/*
 * Holds the server token between negotiation rounds. Here close does nothing, and subclasses
 * release their own native state.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import java.io.Closeable;
import java.io.IOException;

public class NegotiationContext implements Closeable {
    private byte[] inToken;

    public byte[] getInToken() {
        return inToken;
    }

    public void setInToken(byte[] inToken) {
        this.inToken = inToken;
    }

    @Override
    public void close() throws IOException {

    }
}
