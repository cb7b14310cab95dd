/*
 * Base class for the media handlers. handleMediaPacket reads an 8-byte big-endian header, extends
 * the first word into a 64-bit timestamp, and passes the rest of the buffer to the subclass's
 * handleFrame.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stream data handler. Does timestamp adjustment. */
abstract class StreamDataHandler {
    private static final Log LOG = Log.makeLog();

    long baseTimestamp;
    int lastTimestamp;

    /** convert unsigned 32 bit timestamp to int64 handling rollover */
    private long computeTimestamp(int packetTimestamp) {
        // A jump from above 10,000,000 to below -100,000,000 counts as a wrap. For example, last
        // 2,147,000,000 followed by -2,147,000,000 gives 2^32 - 2,147,000,000 = 2,147,967,296.
        if (packetTimestamp < -100_000_000 && lastTimestamp > 10_000_000) {
            baseTimestamp += (1L << 32);
        }
        lastTimestamp = packetTimestamp;
        return baseTimestamp + packetTimestamp;
    }

    public void handleMediaPacket(ByteBuffer msg) {
        if (msg.remaining() < 8) {
            LOG.warn("WsListener: short media packet (%s)", msg.remaining() + 4);
            return;
        }
        msg.order(ByteOrder.BIG_ENDIAN);
        long timestamp = computeTimestamp(msg.getInt());
        msg.getInt(); // skip second header word
        handleFrame(timestamp, msg);
    }

    protected abstract void handleFrame(long timestamp, ByteBuffer data);
}
