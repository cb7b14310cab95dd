/*
 * Passes each audio payload straight to the consumer in a wrapped ByteBuf, with no parsing.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

/** Direct handling of simple audio with no framing needed */
class SimpleAudioStreamHandler extends StreamDataHandler {
    private final BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer;

    public SimpleAudioStreamHandler(BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer) {
        this.frameConsumer = frameConsumer;
    }

    @Override
    protected void handleFrame(long timestamp, ByteBuffer data) {
        // Every audio frame is flagged as a key frame, since no framing is parsed to tell frames
        // apart.
        RtspFrameMeta meta = new RtspFrameMeta(true, timestamp, null);
        frameConsumer.accept(meta, Unpooled.wrappedBuffer(data));
    }
}
