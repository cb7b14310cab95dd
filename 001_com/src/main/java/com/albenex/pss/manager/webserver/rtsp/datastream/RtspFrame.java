package com.albenex.pss.manager.webserver.rtsp.datastream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

public class RtspFrame {
    /**
     * For example, a timestamp of 180000 on a 90000 Hz clock gives 2.0 seconds.
     */
    public final double offset; // Time of this frame in seconds (timestamp divided by the stream clock)
    public final RtspFrameMeta meta;
    public final ByteBuf frame;

    public RtspFrame(double offset, RtspFrameMeta meta, ByteBuf frame) {
        this.offset = offset;
        this.meta = meta;
        this.frame = frame;
    }
}
