package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

/**
 * A "$"-framed binary block received on an RTSP connection (RFC 2326 10.12): the interleaved
 * channel it belongs to and its payload, which the holder releases.
 */
public class RtspInterleavedMessage extends DefaultByteBufHolder {
    private final int channel;

    public RtspInterleavedMessage(int channel, ByteBuf content) {
        super(content);
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * DefaultByteBufHolder builds copy, duplicate and their retained forms through replace, so
     * overriding it keeps the channel on them.
     */
    @Override
    public RtspInterleavedMessage replace(ByteBuf content) {
        return new RtspInterleavedMessage(channel, content);
    }
}
