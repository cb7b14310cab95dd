package com.albenex.pss.util.aac;

import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfigUtil;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitReaderBuffer;

import java.nio.ByteBuffer;

/**
 * AAC helpers: reading an AudioSpecificConfig (the codec data of AAC in MP4 and of the server's
 * audio streams) as ISO/IEC 14496-3 lays it out.
 */
public class AacUtil {

    /**
     * Indexed by samplingFrequencyIndex 0 to 12. Index 15 means an explicit 24-bit rate, and 13
     * and 14 are reserved.
     */
    private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    /** Output channels by channelConfiguration (0: given by a program config element). */
    private static final int[] CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 7, 8, 24, 8 };

    private static final int AOT_SBR = 5;
    private static final int AOT_PS = 29;
    private static final int AOT_ER_AAC_LD = 23;
    private static final int AOT_ER_AAC_ELD = 39;
    /**
     * These syncExtensionType values open the backward-compatible SBR and PS signalling that
     * follows a GASpecificConfig.
     */
    private static final int SYNC_EXTENSION_SBR = 0x2b7;
    private static final int SYNC_EXTENSION_PS = 0x548;

    /** See {@link #getAudioConfigFromExtraData(byte[], int)}. */
    public static Mpeg4AudioConfig getAudioConfigFromExtraData(AudioSpecificConfig config, int containerSampleRate) {
        return getAudioConfigFromExtraData(AudioSpecificConfigUtil.getConfigBytes(config), containerSampleRate);
    }

    /**
     * Reads an AudioSpecificConfig. The container's sample rate (0 if unknown) tells implicitly
     * signalled SBR: a container rate twice the core rate means the decoder outputs at that rate.
     * Returns null for no data or a config that is not valid.
     */
    public static Mpeg4AudioConfig getAudioConfigFromExtraData(byte[] extraData, int containerSampleRate) {
        // Two bytes are the minimum that holds the 5-bit object type, the 4-bit rate index and the
        // 4-bit channel config.
        if (extraData == null || extraData.length < 2) {
            return null;
        }
        try {
            BitReaderBuffer br = new BitReaderBuffer(ByteBuffer.wrap(extraData));
            Mpeg4AudioConfig c = new Mpeg4AudioConfig();
            c.object_type = readObjectType(br);
            c.sampling_index = br.readBits(4);
            c.sample_rate = readSampleRate(br, c.sampling_index);
            c.chan_config = br.readBits(4);
            // Object type 0 is null. A reserved rate index yields -1, and a channel config past
            // the table is rejected.
            if (c.object_type == 0 || c.sample_rate <= 0 || c.chan_config >= CHANNELS.length) {
                return null;
            }
            // With explicit SBR/PS the extension rate comes first, then the core object type. For
            // example, an HE-AAC config ends up as type 2 with ext_sample_rate 44100 over a 22050
            // core.
            if (c.object_type == AOT_SBR || c.object_type == AOT_PS) {
                c.sbr = true;
                c.ps = c.object_type == AOT_PS;
                c.ext_sample_rate = readSampleRate(br, br.readBits(4));
                c.object_type = readObjectType(br);
            }
            int channels = CHANNELS[c.chan_config];
            if (isGeneralAudio(c.object_type) || c.object_type == AOT_ER_AAC_ELD) {
                c.frame_length_short = br.readBool();
                if (c.object_type != AOT_ER_AAC_ELD) {
                    if (br.readBool()) { // dependsOnCoreCoder
                        // The 14-bit coreCoderDelay is skipped because nothing uses it.
                        br.readBits(14);
                    }
                    boolean extensionFlag = br.readBool();
                    if (c.chan_config == 0) {
                        channels = readProgramConfigElementChannels(br);
                    }
                    // Backward-compatible SBR is looked for only in AAC-LC with a fixed layout and
                    // at least 16 bits left. The reads advance the buffer even when the sync does
                    // not match.
                    if (c.object_type == 2 && c.chan_config != 0 && !extensionFlag && !c.sbr && br.remainingBits() >= 16
                            && br.readBits(11) == SYNC_EXTENSION_SBR && br.readBits(5) == AOT_SBR) {
                        c.sbr = br.readBool();
                        if (c.sbr) {
                            c.ext_sample_rate = readSampleRate(br, br.readBits(4));
                            if (br.remainingBits() >= 12 && br.readBits(11) == SYNC_EXTENSION_PS) {
                                c.ps = br.readBool();
                            }
                        }
                    }
                }
            }
            // The explicit extension rate wins. Otherwise a container rate of exactly twice the
            // core rate, e.g. 48000 over 24000, implies SBR. Otherwise the core rate stands.
            if (c.sbr && c.ext_sample_rate > 0) {
                c.actual_sample_rate = c.ext_sample_rate;
            } else if (!c.sbr && containerSampleRate == 2 * c.sample_rate) {
                c.sbr = true;
                c.actual_sample_rate = containerSampleRate;
            } else {
                c.actual_sample_rate = c.sample_rate;
            }
            // With PS a mono core decodes to stereo, so the count is 2 whatever the layout says.
            c.channel_count = c.ps ? 2 : channels;
            return c;
        } catch (IndexOutOfBoundsException e) {
            return null; // the config is cut short
        }
    }

    /**
     * The samples that a decoder outputs per AAC frame of the stream: 1024 (960 with the short
     * frame length; 512 or 480 for the low-delay types), doubled with SBR.
     */
    public static int getSamplesPerAacFrame(AudioStreamMetadata metadata) {
        Mpeg4AudioConfig c = getAudioConfigFromExtraData(metadata.codecData, metadata.sampleRate);
        if (c == null) {
            // Without a readable config, the AAC-LC frame size of 1024 is assumed.
            return 1024;
        }
        boolean lowDelay = c.object_type == AOT_ER_AAC_LD || c.object_type == AOT_ER_AAC_ELD;
        // For example, HE-AAC over a 1024-sample LC core gives 2048, while AAC-LD without SBR
        // stays at 512.
        int samples = lowDelay ? (c.frame_length_short ? 480 : 512) : (c.frame_length_short ? 960 : 1024);
        return c.sbr ? 2 * samples : samples;
    }

    private static int readObjectType(BitReaderBuffer br) {
        int type = br.readBits(5);
        // The escape value 31 extends the type with 6 more bits, giving 32 to 95.
        return type == 31 ? 32 + br.readBits(6) : type;
    }

    private static int readSampleRate(BitReaderBuffer br, int index) {
        if (index == 15) {
            return br.readBits(24);
        }
        // A reserved index gives -1, which the caller rejects as a rate of 0 or below.
        return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : -1;
    }

    /** The object types whose config is a GASpecificConfig. */
    private static boolean isGeneralAudio(int type) {
        switch (type) {
            case 1: case 2: case 3: case 4: case 6: case 7: case 17: case 19: case 20: case 21: case 22: case 23:
                return true;
            default:
                return false;
        }
    }

    /** The channels of a program_config_element (14496-3, 4.4.1.1), reading up to its channel elements. */
    private static int readProgramConfigElementChannels(BitReaderBuffer br) {
        br.readBits(4 + 2 + 4); // element_instance_tag, object_type, sampling_frequency_index
        int front = br.readBits(4);
        int side = br.readBits(4);
        int back = br.readBits(4);
        int lfe = br.readBits(2);
        br.readBits(3); // num_assoc_data_elements
        br.readBits(4); // num_valid_cc_elements
        for (int i = 0; i < 3; i++) { // mono, stereo and matrix mixdown
            if (br.readBool()) {
                // Each present mixdown field carries 4 bits for mono and stereo, and 3 bits (index
                // and pseudo-surround flag) for matrix.
                br.readBits(i == 2 ? 3 : 4);
            }
        }
        // Each LFE element counts as one channel.
        int channels = lfe;
        // Only the front, side and back elements are read, and the rest of the element is left
        // unread. The SBR check that follows is skipped for chan_config 0, so nothing reads past
        // this point.
        for (int i = 0; i < front + side + back; i++) {
            // is_cpe adds 2 channels for a pair element and 1 for a single one, followed by a
            // 4-bit tag select.
            channels += br.readBool() ? 2 : 1;
            br.readBits(4);
        }
        return channels;
    }
}
