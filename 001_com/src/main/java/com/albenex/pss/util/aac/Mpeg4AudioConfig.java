package com.albenex.pss.util.aac;

/**
 * What an MPEG-4 AudioSpecificConfig (ISO/IEC 14496-3, 1.6.2.1) says about an AAC stream; filled
 * by {@link AacUtil#getAudioConfigFromExtraData}.
 */
public class Mpeg4AudioConfig {
    /** Audio object type of the core coder (2 = AAC LC), also when SBR or PS is signalled. */
    public int object_type;
    /**
     * The samplingFrequencyIndex of the standard; 15 means the rate is given explicitly rather
     * than by the index table.
     */
    public int sampling_index;
    /** The core coder's sample rate. */
    public int sample_rate;
    /**
     * The channelConfiguration of the standard; 0 leaves the channel layout to a program config
     * element.
     */
    public int chan_config;
    /** Spectral band replication (HE-AAC), explicit or by a sync extension. */
    public boolean sbr;
    /**
     * With sbr, the rate of the SBR extension; actual_sample_rate takes this value then.
     */
    public int ext_sample_rate;
    /** Parametric stereo (HE-AAC v2). */
    public boolean ps;
    /** The frame length flag of the GA/ELD specific config: 960 (or 480) rather than 1024 (or 512) samples. */
    public boolean frame_length_short;
    /** The sample rate that a decoder outputs (with SBR, the extension rate). */
    public int actual_sample_rate;
    /** The channels that a decoder outputs. */
    public int channel_count;
}
