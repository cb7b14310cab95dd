/*
 * Provides the decoder for H.264 streams in a transport stream. Each PES payload unit is split
 * into Annex B NAL units. SEI, SPS and PPS units are removed from the frame, and SPS and PPS are
 * kept in extraData. The remaining units are re-encoded as one length-prefixed frame and sent to a
 * video listener, which is created once both SPS and PPS have been seen.
 */
package com.albenex.pss.util.mpegts;

import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.ListIterator;

public class TsH264Decoder implements TsStreamDecoderFactory {
    private static final Log LOG = Log.makeLog();

    private TsDecoder.TsDecoderListener listener;

    TsH264Decoder(TsDecoder.TsDecoderListener listener) {
        this.listener = listener;
    }

    @Override
    public TsStreamDecoder getRawStreamListener(short programNumber, ProgramDefinition map) {
        // 0x1B is the transport stream type for H.264 video; other types get null so the next
        // factory is tried.
        if (map.streamType == 0x1B) {
            return new StreamDecoder();
        }
        return null;
    }

    private class StreamDecoder implements TsStreamDecoder {
        /**
         * Holds the latest SPS and PPS seen, and is updated whenever new ones arrive.
         */
        private H264ExtraData extraData = new H264ExtraData(null, null);
        /**
         * Obtained on the first deliverable frame, then reused for every later frame.
         */
        private TsDecoder.TsVideoStreamDecoderListener streamListener;

        @Override
        public void pesPayloadUnit(PacketizedElementaryStreamHeader header, ByteBuffer pesBuffer, List<Integer> frameNumbers) {
            boolean idr = false;
            List<ByteBuffer> nals = H264Util.parseAnnexBNalUnits(pesBuffer);
            LOG.trace("pesPayloadUnit %s %s %s", header.pts, pesBuffer.remaining(), nals.size());
            for (ListIterator<ByteBuffer> it = nals.listIterator(); it.hasNext(); ) {
                ByteBuffer nalUnit = it.next();
                if (!nalUnit.hasRemaining()) {
                    it.remove();
                    continue;
                }
                // The low five bits of the first byte give the NAL unit type; type 5 marks the
                // frame as IDR.
                int nalType = nalUnit.get(nalUnit.position()) & 0x1F;
                switch (nalType) {
                    case 1:
                        break;
                    case 5:
                        idr = true;
                        break;
                    case 6 /*SEI*/:
                        it.remove();
                        break;
                    case 7 /*SPS*/:
                        extraData.updateSps(nalUnit);
                        it.remove();
                        break;
                    case 8 /*PPS*/:
                        extraData.updatePps(nalUnit);
                        it.remove();
                }
            }
            ByteBuffer frame = H264Util.toLengthCodedByteBuffer(nals);
            // Frames are dropped until both an SPS and a PPS have been seen, and empty frames are
            // always dropped.
            if (frame.hasRemaining() && extraData.hasSpsAndPps()) {
                if (streamListener == null) {
                    VideoStreamMetadata metadata = H264Util.extraDataToVideoMetadata(extraData, null);
                    streamListener = listener.newVideoStream(metadata, header.pts);
                    // A null listener is replaced with one that discards frames, so newVideoStream
                    // is asked only once.
                    if (streamListener == null) {
                        streamListener = (pts, frame3, idr3) -> {
                        };
                    }
                }
                streamListener.videoFrame(header.pts, frame, idr);
            }
        }
    }
}
