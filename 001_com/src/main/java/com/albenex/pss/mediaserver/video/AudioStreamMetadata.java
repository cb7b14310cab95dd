/*
 * Holds the properties of one audio stream: codec, rate, sample size, channel count, codec data
 * and channel mode. Only bps and maxGain can change after construction. It also maps channel
 * descriptor strings to a channel mode. A null channel mode is turned into NORMAL, so channelMode
 * is never null.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.util.ObjectUtil;

import java.util.Arrays;

/**
 * A small wrapper class for audio stream metadata.
 */
public class AudioStreamMetadata {
    public final Codec codec;
    public final int sampleRate;
    public final int sampleBits;
    public final int channels;
    public final byte[] codecData;
    public final AudioStreamChannelMode channelMode;
    public Double bps;
    public Double maxGain;

    public AudioStreamMetadata(Codec codec, int sampleRate, int sampleBits, int channels, byte[] codecData, Double maxGain) {
        this(codec,sampleRate,sampleBits,channels,AudioStreamChannelMode.NORMAL,codecData,maxGain);
    }

    public AudioStreamMetadata(Codec codec, int sampleRate, int sampleBits, int channels, AudioStreamChannelMode channelMode, byte[] codecData, Double maxGain) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.channels = channels;
        this.channelMode = channelMode != null ? channelMode : AudioStreamChannelMode.NORMAL;
        this.codecData = codecData;
        this.maxGain = maxGain;
    }

    public void setBps(double bps) {
        this.bps = bps;
    }

    /**
     * Compares the codec by identity, the codec data by content and maxGain through ObjectUtil;
     * channelMode and bps are not part of the comparison.
     */
    protected boolean isEqual(AudioStreamMetadata o) {
        return o.codec == this.codec && o.sampleRate == this.sampleRate && o.sampleBits == this.sampleBits &&
                o.channels == this.channels && Arrays.equals(o.codecData,this.codecData)
                && ObjectUtil.areEqual(o.maxGain,this.maxGain);
    }

    /**
     * Indicates whether the audio stream can be played back as is,
     * without any channel manipulation.
     */
    public boolean canPassthrough() {
        return channelMode == AudioStreamChannelMode.NORMAL;
    }

    /**
     * Maps a channel descriptor string ("Ii"/"Uu", "iI"/"uU") to the audio channel mode;
     * anything else is NORMAL.
     */
    public static AudioStreamChannelMode getAudioChannelMode(String channels) {
        AudioStreamChannelMode rv;
        // A null descriptor falls through to NORMAL, because equals called on a string literal
        // returns false for null; for example "Uu" gives RIGHT_ATTENUATED.
        if ("Ii".equals(channels) || "Uu".equals(channels)) {
            rv = AudioStreamChannelMode.RIGHT_ATTENUATED;
        }
        else if ("iI".equals(channels) || "uU".equals(channels)) {
            rv = AudioStreamChannelMode.LEFT_ATTENUATED;
        }
        else {
            rv = AudioStreamChannelMode.NORMAL;
        }

        return rv;
    }
}
