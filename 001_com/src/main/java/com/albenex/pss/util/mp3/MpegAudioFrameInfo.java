package com.albenex.pss.util.mp3;

/**
 * MPEG audio (MPEG-1, MPEG-2 and MPEG-2.5, layers I to III) frame header info, as in ISO/IEC
 * 11172-3 and 13818-3. parse() reads the 32-bit header; the fields describe the last header that
 * parsed.
 */
public class MpegAudioFrameInfo {
    /**
     * The header's version bits: 0 is MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1.
     */
    private static final int VERSION_1 = 3;

    /** kbit/s by [MPEG-1?0:1][layer-1][bitrate index] (index 0, free format, and 15 are invalid). */
    private static final int[][][] BITRATES = {
        { // MPEG-1
            { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        },
        { // MPEG-2 and 2.5
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
        },
    };

    /** Hz by [version][sample rate index]. */
    private static final int[][] SAMPLE_RATES = {
        { 11025, 12000, 8000 }, // MPEG-2.5
        null,                   // reserved
        { 22050, 24000, 16000 }, // MPEG-2
        { 44100, 48000, 32000 }, // MPEG-1
    };

    /**
     * The raw version bits (0, 2 or 3), used as the index into SAMPLE_RATES.
     */
    private int version;
    /** 1, 2 or 3. */
    public int layer;
    /** Bits per second. */
    public int bitRate;
    public int sampleRate;
    public int channels;
    public int samplesPerFrame;
    /** The frame's size in bytes, header included. */
    public int frameSize;

    /**
     * Reads a frame header (its four bytes, big-endian). Returns false, leaving the fields as they
     * were, unless it is a valid header: frame sync, no reserved version, layer, sample rate or
     * emphasis, and a bitrate other than free format.
     */
    public boolean parse(int header) {
        // Frame sync: the top 11 bits all set.
        if ((header & 0xffe00000) != 0xffe00000) {
            return false;
        }
        int v = (header >>> 19) & 3;
        int layerBits = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int sampleRateIndex = (header >>> 10) & 3;
        int padding = (header >>> 9) & 1;
        int channelMode = (header >>> 6) & 3;
        int emphasis = header & 3;
        // Rejects reserved version and layer, free-format (0) and invalid (15) bitrates, reserved
        // sample rate and emphasis; this also keeps the table lookups below in range.
        if (v == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3 || emphasis == 2) {
            return false;
        }
        // Layer bits 3, 2, 1 mean layers I, II, III.
        int l = 4 - layerBits;
        int rate = SAMPLE_RATES[v][sampleRateIndex];
        // E.g. MPEG-1 layer III, index 9: 128 kbit/s, so 128000.
        int bps = BITRATES[v == VERSION_1 ? 0 : 1][l - 1][bitrateIndex] * 1000;

        // Fields are set only after every check, so a rejected header leaves them as they were.
        version = v;
        layer = l;
        sampleRate = rate;
        bitRate = bps;
        // Mode 3 is single channel; stereo, joint and dual channel all count as 2.
        channels = channelMode == 3 ? 1 : 2;
        samplesPerFrame = samplesPerFrame(v, l);
        frameSize = frameSize(v, l, bps, rate, padding);
        return true;
    }

    private static int samplesPerFrame(int version, int layer) {
        if (layer == 1) {
            return 384;
        }
        // Layer III of MPEG-2 and 2.5 has 576 samples; layer II has 1152 in every version.
        return (layer == 3 && version != VERSION_1) ? 576 : 1152;
    }

    private static int frameSize(int version, int layer, int bitRate, int sampleRate, int padding) {
        if (layer == 1) {
            // 4-byte slots
            return (12 * bitRate / sampleRate + padding) * 4;
        }
        // Integer division truncates: MPEG-1 layer III at 128000 bit/s, 44100 Hz gives 1152 / 8 *
        // 128000 / 44100 = 417, or 418 padded.
        return samplesPerFrame(version, layer) / 8 * bitRate / sampleRate + padding;
    }

    /** The largest frame that this stream's version, layer and sample rate allow (top bitrate, padded). */
    public int getMaxFrameLength() {
        // Needs a successful parse() first; before it, layer is 0 and the index is -1.
        int[] rates = BITRATES[version == VERSION_1 ? 0 : 1][layer - 1];
        // E.g. MPEG-1 layer III at 44100 Hz: 144 * 320000 / 44100 + 1 = 1045 bytes.
        return frameSize(version, layer, rates[rates.length - 1] * 1000, sampleRate, 1);
    }
}
