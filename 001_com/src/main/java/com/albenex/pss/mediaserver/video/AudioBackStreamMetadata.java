/*
 * Describes an audio format that a back stream accepts. It holds a set of allowed sample rates in
 * place of the single rate, copied from the caller's list. It tests an audio stream against that
 * format by codec, channel count and rate.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;

import java.util.ArrayList;
import java.util.List;

public class AudioBackStreamMetadata extends AudioStreamMetadata
{
    public final int streamIdx;
    public final int encodingIdx;
    public final List<Integer> sampleRates = new ArrayList<>();

    public AudioBackStreamMetadata(int streamIdx, int encodingIdx, Codec codec,  List<Integer> sampleRates, int channels)
    {
        super(codec, 0, 0, channels, (byte[])null, null);
        this.streamIdx = streamIdx;
        this.encodingIdx = encodingIdx;
        this.sampleRates.addAll(sampleRates);
    }

    public boolean isCompatible(AudioStreamMetadata am)
    {
        // Example: with rates [8000, 16000], a stream of the same codec and channel count at 16000
        // matches, while one at 44100 does not.
        return this.codec == am.codec && this.sampleRates.contains(am.sampleRate) && this.channels == am.channels;
    }

    @Override
    public String toString()
    {
        return String.format("codec: %s, channels: %d, sampleRates: %s",this.codec.toString(),this.channels,this.sampleRates);
    }
}
