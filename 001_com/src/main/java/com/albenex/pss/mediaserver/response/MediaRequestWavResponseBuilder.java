/*
 * Streams audio as a WAV file: a 44-byte RIFF header sized from the output parameters, then frames
 * copied in as raw sample data, then a tail padded with silence for the codec. The data size
 * declared in the header is kept in bytesRemaining. Frame writes decrement that count and truncate
 * against it, and the tail uses it to fill any shortfall, so the body never exceeds the header. If
 * setAudioOutputParams has not been called by the time the header is written, placeholder
 * parameters are computed instead.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.FramePackingMode;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaRequestWavResponseBuilder extends MediaRequestBaseResponseBuilder {
    /**
     * Upper bound on the silence one tail call writes, so a larger shortfall pads only 1,000,000
     * bytes.
     */
    private final int MAX_TRAILING_BYTE_PAD = 1000000;
    
    private Codec codec;
    private AudioOutputCodecValues audioCodecValues;
    private AudioTranscodeTimingAdjustment audioTiming;
    /**
     * Data bytes declared by the header that have not been written yet; set by writeContentHeader.
     */
    private int bytesRemaining;
    
    public MediaRequestWavResponseBuilder(Codec codec) {
        assert(codec != null);
        assert(codec.getFixedBytesPerSample(1) != 0);
        this.codec = codec;
    }
    
    @Override public Codec getAudioCodec() {
        return codec;
    }
    
    @Override public boolean createSilentAudioIfNoAudio() {
        return true;
    }
    
    @Override public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming, boolean passthrough) {
        this.audioCodecValues = audioCodecValues;
        this.audioTiming = audioTiming;
    }
    
    @Override protected void writeHttpHeader() {
        raw.setHeader(200, "audio/wav", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }
    
    @Override protected void writeContentHeader() throws IOException {
        if (audioCodecValues == null) {
            // no output params were set, so use placeholder values to be able to size the header
            makeFakeAudioOutputParams();
        }
        
        // Bytes per sample frame across all channels; bitsPerSample>>3 divides by 8, so 2 channels
        // of 16 bits give 4.
        int bytesPerSample = audioCodecValues.outputChannels*(audioCodecValues.bitsPerSample>>3);
        // Total sample frames from the timing's frame count: 100 output frames of 1152 samples
        // give 115200, and at 4 bytes each a dataSize of 460800.
        int numSamples = (int)(audioTiming.outputFrameCount*audioCodecValues.samplesPerFrame);
        int dataSize = numSamples*bytesPerSample;
        
        ByteBuffer bb = ByteBuffer.allocate(44);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(     new byte[] { (byte)'R', (byte)'I', (byte)'F', (byte)'F' });
        // The RIFF chunk size counts everything after its own 8-byte id and size field, which is
        // the remaining 36 header bytes plus the data.
        bb.putInt   (dataSize + 36);
        bb.put      (new byte[] { (byte)'W', (byte)'A', (byte)'V', (byte)'E' });
        bb.put      (new byte[] { (byte)'f', (byte)'m', (byte)'t', (byte)' ' });
        bb.putInt   (16);
        // WAVE format tag: A-law and mu-law get their own tags, and every other codec is labelled
        // linear PCM.
        switch (codec.dbValue()) {
            case Codec.ALAW_ID: bb.putShort ((short)0x0006); break; // A-law
            case Codec.ULAW_ID: bb.putShort ((short)0x0007); break; // mu-law
            default: bb.putShort ((short)0x0001); break; // PCM
        }
        bb.putShort ((short)audioCodecValues.outputChannels);
        bb.putInt   (audioCodecValues.sampleRate);
        // Average byte rate; at 4 bytes per frame and 8000 Hz this is 32000.
        bb.putInt   (bytesPerSample*audioCodecValues.sampleRate);
        bb.putShort ((short)bytesPerSample); // block align
        bb.putShort ((short)audioCodecValues.bitsPerSample); // bits per sample
        bb.put      (new byte[] { (byte)'d', (byte)'a', (byte)'t', (byte)'a' });
        bb.putInt   (dataSize);
        bb.flip();
        raw.writeBuffer(bb);
        
        bytesRemaining = dataSize;
    }
    
    /**
     * Derives output values and timing from placeholder input metadata and default client
     * parameters, so the header can still be sized when no real parameters arrived.
     */
    private void makeFakeAudioOutputParams() {
        AudioStreamMetadata fakeInput = new AudioStreamMetadata(codec, 8000, 16, 1, null, null);
        ClientCodecParams fakeClientParams = new ClientCodecParams.Builder().setQuality(PlayQuality.STANDARD).setAgentString("").setFramePacking(FramePackingMode.NONE).build();
        audioCodecValues = AudioOutputCodecValues.compute(codec, fakeInput, fakeClientParams);
        audioTiming = AudioTranscodeTimingAdjustment.compute(fakeInput, audioCodecValues, 0.0, 0.0, MediaRequestResponseBuilder.AudioResponseAlignMode.NORMAL, MediaRequestResponseBuilder.AudioResponseAlignMode.NORMAL);
    }

    @Override protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) {
        // Fills the rest of the declared length with silence so the body reaches the byte count
        // the header stated.
        if (bytesRemaining > 0)
            raw.writeRepeatedByte(getSilenceByte(), Math.min(bytesRemaining, MAX_TRAILING_BYTE_PAD));
    }
    
    /**
     * Byte value each companding scheme uses for silence; zero for any other codec.
     */
    private byte getSilenceByte() {
        switch (codec.dbValue()) {
            case Codec.ALAW_ID:
                return (byte)0xD5;
                
            case Codec.ULAW_ID:
                return (byte)255;
                
            default:
                return (byte)0;
        }
    }
    
    @Override protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
        if (bytesRemaining > 0) {
            // A frame that would run past the declared size is cut by lowering its limit. Once
            // bytesRemaining reaches zero, further frames are dropped.
            if (frameData.remaining() > bytesRemaining)
                frameData.limit(frameData.position() + bytesRemaining);
            bytesRemaining -= frameData.remaining();
            raw.writeBuffer(frameData);
        }
    }
}
