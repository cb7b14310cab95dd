/*
 * Handle for bandwidth reserved from a CodecManager, returned to that manager on close.
 */
package com.albenex.pss.mediaserver.codec;

import java.io.Closeable;

public class CodecBandwidthReservation implements Closeable {
    private CodecManager manager;
    private boolean closed;

    public CodecBandwidthReservation(CodecManager manager) {
        this.manager = manager;
    }

    @Override
    public void close() {
        // The flag ensures the manager releases this reservation only once, however many times
        // close is called.
        if (!closed) {
            closed = true;
            manager.releaseBandwidthReservation(this);
        }
    }
}
