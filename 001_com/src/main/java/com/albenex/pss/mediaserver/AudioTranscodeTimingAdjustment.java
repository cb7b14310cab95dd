package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

/** Adjustments to the audio chunk to cater for the pipeline of software used.
 *
 * Audio takes a pipeline of software and to align the seamless nature of the frames to the start / end of chunks,
 * there is some padding required.
 *
 * This produces adjusted values for the read start, duration, the read encode start and the number of output frames to
 * read.
 */
public class AudioTranscodeTimingAdjustment {
    /** The requested read start, taking into account lag in decode and encode, plus priming and any frame alignment. */
    public final double audioReadStart;

    /** The requested chunk duration, taking into account lag in decode and encode, plus priming and any frame alignment. */
    public final double audioReadDuration;

    /** The read start, moved forward by any encoded samples to discard within a partial frame. */
    public final double audioReadEncodeStart;

    /** Number of whole encoded frames to discard from the start of the output. */
    public final int discardEncodedFrameCount;

    /** Number of output frames to read in audio transcode to cover the requested chunks. */
    public final long outputFrameCount;

    /** Compute the settings for an audio transcode to produce the requested chunk.
     *
     * @param inputMeta Metadata describing how the input data will be delivered.
     * @param outputMeta Metadata describing how the output will be delivered.
     * @param startTime Start time, in seconds, of the chunk in the content stream.
     * @param duration Duration, in seconds, of the chunk in the content stream.
     * @param startAudioAlign Seamless or extra-frame alignment requested.
     * @param durationAudioAlign Seamless or extra-frame alignment requested.
     * @return an adjustment record condensing all the processing needed.
     */
    public static AudioTranscodeTimingAdjustment compute(
            final AudioStreamMetadata inputMeta,
            final AudioOutputCodecValues outputMeta,
            double startTime, double duration,
            MediaRequestResponseBuilder.AudioResponseAlignMode startAudioAlign,
            MediaRequestResponseBuilder.AudioResponseAlignMode durationAudioAlign ) {

        double decodeLeadIn;
        double startPriming;
        double request;

        // Compute input timing padding.

        decodeLeadIn  = getDecoderDelaySamples(inputMeta.codec) / (double) inputMeta.sampleRate
                      - getEncoderDelaySamples(outputMeta.outputCodec) / (double) outputMeta.sampleRate;

        switch (startAudioAlign) {
            case SEAMLESS:
                startPriming = Math.max(
                        getSeamlessOverlapSampleCount(inputMeta.codec) / (double) inputMeta.sampleRate,
                        getSeamlessOverlapSampleCount(outputMeta.outputCodec) / (double)outputMeta.sampleRate
                );
                break;
            case EXTRA_FRAMES:
            default:
                startPriming = 0;
        }
        request = 0.0;

        // Compute chunk timing.

        startTime += decodeLeadIn;
        // Start moves later by the decoder lag not already covered by encoder delay, then earlier
        // by the priming overlap.
        startTime -= startPriming;

        switch (durationAudioAlign) {
            case SEAMLESS:
                request = Math.max(
                        getSeamlessOverlapSampleCount(inputMeta.codec) / (double) inputMeta.sampleRate,
                        getSeamlessOverlapSampleCount(outputMeta.outputCodec) / (double)outputMeta.sampleRate
                );
                break;
            case EXTRA_FRAMES:
                request = 0.0;
                // Extra-frame alignment lengthens the chunk by the encoder's extra samples rather
                // than adding an overlap.
                duration += getEncoderExtraSampleCount(outputMeta.outputCodec) / (double) outputMeta.sampleRate;
                break;
            default:
                break;
        }
        // Read length covers the chunk plus the start priming moved back and any seamless overlap
        // at the end.
        double readDuration = duration + startPriming + request;

        // Compute output timing padding.

        var discardEncodedFrameCount = getEncoderDelaySamples(outputMeta.outputCodec);
        // Discard count is in samples despite the name: encoder delay plus the priming converted
        // to samples, e.g. 1152/48000 s of priming at 48 kHz adds 1152.
        discardEncodedFrameCount += (int)(startPriming * outputMeta.sampleRate);

        // Drop priming for any times before t=0.
        if (startTime < 0.0) {
            double timeAdjust = -startTime;
            discardEncodedFrameCount -= timeAdjust * outputMeta.sampleRate;
            startTime = 0.0;
            readDuration -= timeAdjust;
        }

        // Splits the discard into whole frames and leftover samples, e.g. 3200 samples with 1024
        // per frame gives 3 frames and 128 samples.
        int discardFrames = discardEncodedFrameCount / outputMeta.samplesPerFrame;
        int discardSamples = discardEncodedFrameCount % outputMeta.samplesPerFrame;

        double audioReadEncodeStart = startTime;
        // Leftover samples inside a partial frame are skipped by starting the encode read that
        // much later.
        if (discardSamples > 0) {
            audioReadEncodeStart += discardSamples / (double) outputMeta.sampleRate;
        }

        long outputFrameCount;
        if (outputMeta.samplesPerFrame > 1L) {
            // Work out how many output frames are required to cover the requested duration, including any extra
            // encoder frames.
            // Subtracting a small number returns the correct frame count when requests happen to be submitted on a frame
            // boundary. It also covers any rounding errors from floating-point conversions in other calculations.
            outputFrameCount = (long) Math.ceil(
                    (duration * (double) outputMeta.sampleRate) / outputMeta.samplesPerFrame - 0.1
            );
        } else {
            // No fixed frame size.
            outputFrameCount = 1;
        }
        return new AudioTranscodeTimingAdjustment(startTime, readDuration,
                discardFrames, audioReadEncodeStart, outputFrameCount);
    }

    /** Compute the settings for a passthrough output to produce the requested chunk.
     *
     * @param startTime Start time, in seconds, of the chunk in the content stream.
     * @param duration Duration, in seconds, of the chunk in the content stream.
     * @return an adjustment record condensing all the processing needed.
     */
    public static AudioTranscodeTimingAdjustment forPassthrough(
            double startTime, double duration  ) {

        // Passthrough needs no padding or discard; an output frame count of -1 means there is no
        // frame limit.
        return new AudioTranscodeTimingAdjustment(startTime, duration,
                0, startTime, -1);
    }

    private AudioTranscodeTimingAdjustment(
            double audioReadStart, double audioReadDuration,
            int discardEncodedFrameCount,
            double audioReadEncodeStart, long outputFrameCount) {
        this.audioReadStart = audioReadStart;
        this.audioReadDuration = audioReadDuration;
        this.audioReadEncodeStart = audioReadEncodeStart;
        this.discardEncodedFrameCount = discardEncodedFrameCount;
        this.outputFrameCount = outputFrameCount;
    }

    /**
     * Delays are in samples at the codec's own sample rate and keyed by the codec's dbValue;
     * unknown codecs get 0.
     */
    private static int getDecoderDelaySamples(Codec inputCodec) {
        switch (inputCodec.dbValue()) {
            case Codec.AAC_ID:
                return 2112;
            case Codec.MP2_ID:
                return 241;
            default:
                return 0;
        }
    }

    private static int getEncoderDelaySamples(Codec outputCodec) {
        switch (outputCodec.dbValue()) {
            case Codec.AAC_ID:
                return 2048;
            case Codec.MP3_ID:
                return 0;
            default:
                return 0;
        }
    }

    private static int getEncoderExtraSampleCount(Codec outputCodec) {
        switch (outputCodec.dbValue()) {
            case Codec.AAC_ID:
                return 5120;
            case Codec.MP3_ID:
                return 5760;
            default:
                return 0;
        }
    }

    private static int getSeamlessOverlapSampleCount(Codec codec) {
        // Overlap, in samples, needed so that consecutive chunks join seamlessly at frame boundaries.
        switch (codec.dbValue()) {
            case Codec.AAC_ID:
                return 1024;
            case Codec.MP3_ID:
            case Codec.MP2_ID:
                return 1152;
            case Codec.VORBIS_ID:
                return 0;
            case Codec.AC3_ID:
            default:
                return 0;
        }
    }
}
