package com.albenex.pss.util.aac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.SilentAudioFrameFactory;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * AudioSpecificConfig bytes built bit by bit as ISO/IEC 14496-3 1.6.2.1 lays them out.
 */
class AacUtilTest {

    /** Packs fields of the given bit widths (value, width, value, width, ...) MSB first, zero-padded. */
    private static byte[] bits(int... fieldsAndWidths) {
        // Each (value, width) pair adds its low width bits, high bit first, and zeros pad the last
        // byte: bits(2, 5, 3, 4) gives 00010 0011, padded to 0x11 0x80.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fieldsAndWidths.length; i += 2) {
            // Only bits below the width are read, so a value too wide for its field is cut down to
            // its low bits.
            for (int bit = fieldsAndWidths[i + 1] - 1; bit >= 0; bit--) {
                b.append((fieldsAndWidths[i] >>> bit) & 1);
            }
        }
        while (b.length() % 8 != 0) {
            b.append('0');
        }
        byte[] out = new byte[b.length() / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(b.substring(8 * i, 8 * i + 8), 2);
        }
        return out;
    }

    @Test
    void readsAacLcAndImplicitSbrFromTheContainerRate() {
        // AOT 2, 48 kHz (index 3), stereo, 1024-sample frames: the common 0x11 0x90
        byte[] asc = bits(2, 5, 3, 4, 2, 4, 0, 1, 0, 1, 0, 1);
        assertArrayEquals(new byte[] { 0x11, (byte) 0x90 }, asc);
        Mpeg4AudioConfig c = AacUtil.getAudioConfigFromExtraData(asc, 0);
        assertEquals(2, c.object_type);
        assertEquals(48000, c.actual_sample_rate);
        assertEquals(2, c.channel_count);
        assertFalse(c.sbr);

        // Rate index 6 (24 kHz) with no SBR signalled, followed by three zero flag bits; the
        // container rate decides the output rate.
        byte[] lc24k = bits(2, 5, 6, 4, 2, 4, 0, 3);
        assertEquals(24000, AacUtil.getAudioConfigFromExtraData(lc24k, 24000).actual_sample_rate);
        // A 48 kHz container is twice the 24 kHz core rate, which is read as implicit SBR and
        // doubles the reported rate.
        assertEquals(48000, AacUtil.getAudioConfigFromExtraData(lc24k, 48000).actual_sample_rate);
    }

    @Test
    void readsExplicitHeAacV2AndSbrSyncExtension() {
        // AOT 29 (PS), core 22.05 kHz mono, extension 44.1 kHz, core AOT 2
        Mpeg4AudioConfig ps = AacUtil.getAudioConfigFromExtraData(bits(29, 5, 7, 4, 1, 4, 4, 4, 2, 5, 0, 3), 0);
        // Object type 29 implies both SBR and PS, so the one-channel core is reported as two
        // channels at the 44.1 kHz extension rate.
        assertTrue(ps.sbr && ps.ps);
        assertEquals(44100, ps.actual_sample_rate);
        assertEquals(2, ps.channel_count);

        // backward-compatible signalling: LC 24 kHz stereo, then sync 0x2b7, AOT 5, SBR at 48 kHz
        Mpeg4AudioConfig sync = AacUtil.getAudioConfigFromExtraData(bits(2, 5, 6, 4, 2, 4, 0, 3, 0x2b7, 11, 5, 5, 1, 1, 3, 4), 0);
        assertTrue(sync.sbr);
        assertEquals(48000, sync.actual_sample_rate);
    }

    @Test
    void refusesMissingOrInvalidConfig() {
        assertNull(AacUtil.getAudioConfigFromExtraData((byte[]) null, 48000));
        // One byte cannot hold the 13 bits of object type, rate index and channel configuration.
        assertNull(AacUtil.getAudioConfigFromExtraData(new byte[] { 0x11 }, 48000));
        assertNull(AacUtil.getAudioConfigFromExtraData(bits(0, 5, 3, 4, 2, 4, 0, 3), 0)); // AOT 0
        assertNull(AacUtil.getAudioConfigFromExtraData(bits(2, 5, 13, 4, 2, 4, 0, 3), 0)); // reserved rate index
        // Index 15 announces a 24-bit explicit rate, which is missing here.
        assertNull(AacUtil.getAudioConfigFromExtraData(bits(2, 5, 15, 4), 0)); // explicit rate cut short
    }

    @Test
    void samplesPerFrameFollowFrameLengthAndSbr() {
        assertEquals(1024, AacUtil.getSamplesPerAacFrame(meta(bits(2, 5, 3, 4, 2, 4, 0, 3), 48000)));
        // The frame length flag set to 1 selects 960-sample frames.
        assertEquals(960, AacUtil.getSamplesPerAacFrame(meta(bits(2, 5, 3, 4, 2, 4, 1, 1, 0, 2), 48000)));
        // Explicit object type 5, core 24 kHz and extension 48 kHz: SBR doubles the 1024 core
        // samples.
        assertEquals(2048, AacUtil.getSamplesPerAacFrame(meta(bits(5, 5, 6, 4, 2, 4, 3, 4, 2, 5, 0, 3), 48000)));
        // Without extradata the count falls back to 1024.
        assertEquals(1024, AacUtil.getSamplesPerAacFrame(meta(null, 48000)));
    }

    @Test
    void samplesPerFrameDoubleWithImplicitSbr() {
        // LC 24 kHz stereo in a 48 kHz container: HE-AAC signalled implicitly, 2048 output samples a frame
        assertEquals(2048, AacUtil.getSamplesPerAacFrame(meta(bits(2, 5, 6, 4, 2, 4, 0, 3), 48000)));
    }

    /**
     * The container rate passed here is the rate that the implicit SBR check compares with the
     * core rate.
     */
    private static AudioStreamMetadata meta(byte[] asc, int rate) {
        return new AudioStreamMetadata(Codec.AAC, rate, 16, 2, asc, null);
    }

    @Test
    void silentFramesAreEmptyLongWindowElements() {
        // the job: a silent frame for the codec server's dummy 48 kHz stereo AAC stream
        ByteBuffer frame = SilentAudioFrameFactory.getSilentFrame(SilentAudioFrameFactory.createDummyAacAudioMeta());
        // CPE tag 0, common_window with one ics_info, no M/S, two channel streams, END, aligned
        assertEquals(ByteBuffer.wrap(bits(1, 3, 0, 4, 1, 1, 0, 11, 0, 2, 0, 11, 0, 11, 7, 3, 0, 2)), frame);

        Mpeg4AudioConfig mono = AacUtil.getAudioConfigFromExtraData(bits(2, 5, 3, 4, 1, 4, 0, 3), 0);
        // SCE tag 0, global_gain 0, ics_info (long window, max_sfb 0), no pulse/tns/gain, END
        assertArrayEquals(bits(0, 3, 0, 4, 0, 8, 0, 11, 0, 3, 7, 3), AacSilentFrameFactory.findFrame(mono));

        Mpeg4AudioConfig surround = AacUtil.getAudioConfigFromExtraData(bits(2, 5, 3, 4, 6, 4, 0, 3), 0);
        // 5.1: SCE, CPE, CPE, LFE (tags 0, 0, 1, 0), END
        assertArrayEquals(bits(0, 3, 0, 4, 0, 8, 0, 11, 0, 3,
                1, 3, 0, 4, 1, 1, 0, 11, 0, 2, 0, 11, 0, 11,
                1, 3, 1, 4, 1, 1, 0, 11, 0, 2, 0, 11, 0, 11,
                3, 3, 0, 4, 0, 8, 0, 11, 0, 3, 7, 3), AacSilentFrameFactory.findFrame(surround));

        Mpeg4AudioConfig he = AacUtil.getAudioConfigFromExtraData(bits(5, 5, 6, 4, 2, 4, 3, 4, 2, 5, 0, 3), 0);
        // An HE-AAC configuration gets no prebuilt silent frame.
        assertNull(AacSilentFrameFactory.findFrame(he));
    }
}
