/*
 * Writes each encoded frame as a sample of an exact requested size: frames that are too long are
 * truncated and frames that are too short are padded, each codec with its own strategy. getWriter
 * picks the strategy from the codec, and every writer sends its output through the shared raw
 * response. A null frame asks for a sample made entirely of padding. Of the writers getWriter
 * returns, only the MP3 one reports canSafelyPad as false.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;

import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class MediaSampleWriter {
    protected MediaRequestRawResponse raw;
    private boolean canSafelyPad;
    
    public static MediaSampleWriter getWriter(Codec codec, MediaRequestRawResponse raw) {
        switch (codec.dbValue()) {
        case Codec.AAC_ID: return new AacSampleWriter(raw);
        case Codec.H264_ID: return new H264SampleWriter(raw);
        case Codec.MP3_ID: return new LastFrameRepeatingSampleWriter(raw, false);
        default: return new SimpleSampleWriter(raw, true);
        }
    }
    
    protected MediaSampleWriter(MediaRequestRawResponse raw, boolean canSafelyPad) {
        this.raw = raw;
        this.canSafelyPad = canSafelyPad;
    }
    
    public boolean canSafelyPad() {
        return canSafelyPad;
    }
    
    public abstract void writeFrame(ByteBuffer frameData, int sampleSize);

    private static class H264SampleWriter extends MediaSampleWriter {
        H264SampleWriter(MediaRequestRawResponse raw) {
            super(raw, true);
        }

        @Override public void writeFrame(ByteBuffer frameData, int sampleSize) {
            if (frameData != null) {
                if (frameData.remaining() > sampleSize)
                    frameData.limit(frameData.position() + sampleSize);
                sampleSize -= frameData.remaining();
                raw.writeBuffer(frameData);
            }
            
            // Fills the gap with an H.264 filler-data unit when at least 5 bytes remain. The unit
            // is a 4-byte big-endian length, which counts the 0x0c header byte plus the zeros
            // after it, followed by that header byte. For a 40-byte gap the length is 36 and 35
            // zero bytes follow; gaps under 5 bytes get plain zeros.
            if (sampleSize >= 5) {
                ByteBuffer padNalHeader = ByteBuffer.allocate(5);
                padNalHeader.putInt(sampleSize - 4); // size includes remaining header byte
                padNalHeader.put((byte)0x0c); // NAL_FILLER_DATA
                sampleSize -= 5;
                padNalHeader.flip();
                raw.writeBuffer(padNalHeader);
            }
            
            if (sampleSize > 0)
                raw.writeRepeatedByte((byte)0, sampleSize);
        }
    }

    private static class SimpleSampleWriter extends MediaSampleWriter {
        SimpleSampleWriter(MediaRequestRawResponse raw, boolean canSafelyPad) {
            super(raw, canSafelyPad);
        }

        @Override public void writeFrame(ByteBuffer frameData, int sampleSize) {
            if (frameData != null) {
                if (frameData.remaining() > sampleSize)
                    frameData.limit(frameData.position() + sampleSize);
                sampleSize -= frameData.remaining();
                raw.writeBuffer(frameData);
            }
            
            if (sampleSize > 0)
                raw.writeRepeatedByte((byte)0, sampleSize);
        }
    }
    
    /**
     * When asked for a sample with no data, repeats the most recent frame of exactly that byte
     * length, or falls back to zero padding if no frame of that size has been seen.
     */
    private static class LastFrameRepeatingSampleWriter extends SimpleSampleWriter {
        private HashMap<Integer, ByteBuffer> lastFrameBySize = new HashMap<Integer, ByteBuffer>();
        
        LastFrameRepeatingSampleWriter(MediaRequestRawResponse raw, boolean canSafelyPad) {
            super(raw, canSafelyPad);
        }

        @Override public void writeFrame(ByteBuffer frameData, int sampleSize) {
            if (frameData == null) {
                ByteBuffer lastFrame = lastFrameBySize.get(sampleSize);
                super.writeFrame(lastFrame != null ? lastFrame.slice() : null, sampleSize);
            } else {
                // Caching a slice gives the cached copy its own position, so it still holds the
                // full frame after the write consumes the original. The key is the frame's length
                // before any truncation.
                ByteBuffer lastFrame = frameData.slice();
                lastFrameBySize.put(lastFrame.remaining(), lastFrame);
                super.writeFrame(frameData, sampleSize);
            }
        }
    }

    private static class AacSampleWriter extends MediaSampleWriter {
        AacSampleWriter(MediaRequestRawResponse raw) {
            super(raw, true);
        }

        @Override public void writeFrame(ByteBuffer frameData, int sampleSize) {
            // The padding is the shortfall between sampleSize and the frame's remaining bytes,
            // never negative, and AacByteStreamWriter.padAacFrame builds it. A frame longer than
            // sampleSize is written whole, not truncated.
            int paddingRequired = Math.max(0, sampleSize - (frameData == null ? 0 : frameData.remaining()));
            ByteBuffer padding = AacByteStreamWriter.padAacFrame(frameData, paddingRequired);
            if (frameData != null)
                raw.writeBuffer(frameData);
            if (padding != null)
                raw.writeBuffer(padding);
        }
    }
}
