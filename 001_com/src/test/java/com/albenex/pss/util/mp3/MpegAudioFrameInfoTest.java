package com.albenex.pss.util.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.mediaserver.codec.ShortestValidAudioFile;

import org.junit.jupiter.api.Test;

/**
 * Frame headers built from their fields as ISO/IEC 11172-3 2.4.1.3 lays them out.
 */
class MpegAudioFrameInfoTest {

    /** sync, version (3 = MPEG-1, 2 = MPEG-2, 0 = 2.5), layer bits (1 = III, 3 = I), no CRC. */
    private static int header(int version, int layerBits, int bitrateIndex, int rateIndex, int padding, int mode, int emphasis) {
        // 0xffe00000 sets the 11 sync bits; the protection bit set to 1 means no CRC follows.
        return 0xffe00000 | version << 19 | layerBits << 17 | 1 << 16 | bitrateIndex << 12 | rateIndex << 10 | padding << 9
                | mode << 6 | emphasis;
    }

    @Test
    void readsMpeg1Layer3() {
        MpegAudioFrameInfo info = new MpegAudioFrameInfo();
        assertTrue(info.parse(header(3, 1, 9, 0, 0, 0, 0))); // 128 kbit/s, 44.1 kHz, stereo
        assertEquals(3, info.layer);
        assertEquals(128000, info.bitRate);
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channels);
        assertEquals(1152, info.samplesPerFrame);
        // 144 × 128000 / 44100 = 417.96, cut to 417; padding adds one byte for 418.
        assertEquals(417, info.frameSize);
        assertTrue(info.parse(header(3, 1, 9, 0, 1, 0, 0)));
        assertEquals(418, info.frameSize);
        // The longest frame at this rate: 144 × 320000 / 44100 = 1044, plus one padding byte.
        assertEquals(1045, info.getMaxFrameLength()); // 320 kbit/s, padded: 144 * 320000 / 44100 + 1
    }

    @Test
    void readsMpeg2AndLayer1() {
        // the job: ShortestValidAudioFile's clip, four MPEG-2 layer III frames (8 kbit/s, 24 kHz, mono)
        assertEquals(24000, ShortestValidAudioFile.META.sampleRate);
        assertEquals(1, ShortestValidAudioFile.META.channels);
        // An MPEG-2 layer III frame carries 576 samples, half of MPEG-1's 1152.
        assertEquals(576, ShortestValidAudioFile.SAMPLES_PER_FRAME);
        assertEquals(24, ShortestValidAudioFile.SAMPLE_SIZE);
        assertEquals(4, ShortestValidAudioFile.NUM_FRAMES);

        MpegAudioFrameInfo info = new MpegAudioFrameInfo();

        assertTrue(info.parse(header(3, 3, 12, 1, 1, 3, 0))); // layer I, 384 kbit/s, 48 kHz, padded
        assertEquals(1, info.layer);
        assertEquals(384, info.samplesPerFrame);
        assertEquals((12 * 384000 / 48000 + 1) * 4, info.frameSize);
    }

    @Test
    void refusesInvalidHeadersAndKeepsTheLastOne() {
        MpegAudioFrameInfo info = new MpegAudioFrameInfo();
        assertTrue(info.parse(header(3, 1, 9, 0, 0, 0, 0)));
        assertFalse(info.parse(header(3, 1, 9, 0, 0, 0, 0) & 0xffefffff)); // broken sync
        assertFalse(info.parse(header(1, 1, 9, 0, 0, 0, 0))); // reserved version
        assertFalse(info.parse(header(3, 0, 9, 0, 0, 0, 0))); // reserved layer
        assertFalse(info.parse(header(3, 1, 0, 0, 0, 0, 0))); // free format
        assertFalse(info.parse(header(3, 1, 15, 0, 0, 0, 0))); // bad bitrate
        assertFalse(info.parse(header(3, 1, 9, 3, 0, 0, 0))); // reserved sample rate
        assertFalse(info.parse(header(3, 1, 9, 0, 0, 0, 2))); // reserved emphasis
        // Rejected headers leave the fields from the last accepted one.
        assertEquals(417, info.frameSize);
    }
}
