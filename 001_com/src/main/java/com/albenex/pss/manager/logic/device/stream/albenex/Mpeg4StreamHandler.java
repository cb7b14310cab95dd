/*
 * Wraps each MPEG-4 Part 2 video frame in a ByteBuf, takes the key-frame flag from
 * RtspMpeg4Part2Codec.isIframe, and passes both to the consumer.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.codec.RtspMpeg4Part2Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

/** Video stream data handler */
class Mpeg4StreamHandler extends StreamDataHandler {
    private final BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer;

    Mpeg4StreamHandler(BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer) {
        this.frameConsumer = frameConsumer;
    }

    @Override
    protected void handleFrame(long timestamp, ByteBuffer frameData) {
        ByteBuf data = Unpooled.wrappedBuffer(frameData);
        boolean iframe = RtspMpeg4Part2Codec.isIframe(data);
        // The third RtspFrameMeta argument is left null here, as it is in the other handlers.
        RtspFrameMeta frameMeta = new RtspFrameMeta(iframe, timestamp, null);
        frameConsumer.accept(frameMeta, data);
    }
}
