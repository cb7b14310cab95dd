/*
 * Turns each H.264 frame payload into one buffer plus an RtspFrameMeta for the consumer. The
 * framing chosen at construction picks the path. LENGTH frames are wrapped as they are. ANNEXB
 * frames are split into NAL units, and any other framing treats the whole frame as one NAL unit;
 * both of those paths scan for an IDR unit and rebuild the buffer with
 * H264Util.toLengthCodedBuffer.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.util.h264.H264Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/** H264 (or other framed) stream data handler */
class H264StreamHandler extends StreamDataHandler {
    private final BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer;
    private final AlbenexStreamPassiveAvStream.H264Framing framing;

    H264StreamHandler(BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer, AlbenexStreamPassiveAvStream.H264Framing framing) {
        this.frameConsumer = frameConsumer;
        this.framing = framing;
    }

    @Override
    protected void handleFrame(long timestamp, ByteBuffer data) {
        ByteBuf nalData;
        boolean iframe;
        if (framing==AlbenexStreamPassiveAvStream.H264Framing.LENGTH) {
            nalData = Unpooled.wrappedBuffer(data);
            iframe = H264Util.isIframe(nalData);
        } else {
            List<ByteBuffer> nals;
            if (framing==AlbenexStreamPassiveAvStream.H264Framing.ANNEXB) {
                nals = H264Util.parseAnnexBNalUnits(data);
            } else {
                nals = new ArrayList<>(Collections.singletonList(data));
            }
            iframe = false;
            for (ByteBuffer nal : nals) {
                // The low five bits of a NAL header byte are its nal_unit_type, and 5 marks an IDR
                // slice, so 0x65 & 0x1f = 5 counts as a key frame; get(position) reads the byte
                // without moving the buffer.
                if ((nal.get(nal.position()) & 0x1f) == 0x05) {
                    iframe = true;
                    break;
                }
            }
            nalData = H264Util.toLengthCodedBuffer(nals);
        }
        RtspFrameMeta meta = new RtspFrameMeta(iframe, timestamp, null);
        frameConsumer.accept(meta, nalData);
    }
}
