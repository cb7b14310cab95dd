/*
 * Shared base for the DASH segment builders, each carrying a single track chosen by its segment
 * type. It passes null encoder metadata for the track that type lacks, reports AAC or H.264 only
 * for its own track, and allows passthrough only for AAC audio.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

public abstract class MediaRequestDashSegmentBaseResponseBuilder extends BaseIsoFragmentResponseBuilder
{
    protected final DashSegmentType type;

    public MediaRequestDashSegmentBaseResponseBuilder(DashSegmentType type)
    {
        this.type = type;
        // An AUDIO segment gets null video encoder metadata and a VIDEO segment gets null audio
        // metadata, so only the carried track is described.
        if (type != DashSegmentType.AUDIO)
            setAudioEncoderMeta(null);
        if (type != DashSegmentType.VIDEO)
            setVideoEncoderMeta(null);
    }

    @Override
    public Codec getAudioCodec()
    {
        // Returns null for a video segment, marking it as audio-free.
        return type == DashSegmentType.AUDIO ? Codec.AAC : null;
    }

    @Override
    public Codec getVideoCodec()
    {
        return type == DashSegmentType.VIDEO ? Codec.H264 : null;
    }

    @Override
    public boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues)
    {
        // Passthrough only needs the source audio to be AAC; acodecValues is not consulted.
        return audioMetadata.codec == Codec.AAC;
    }

    @Override
    public String toString()
    {
        // Appends the lowercase type, e.g. "DashMediaSegmentBuilder nozip video", which also names
        // the child metrics.
        return getClass().getSimpleName().replace("MediaRequest", "").replace("Response", "") + (raw.isGzipAllowed() ? " zok" : " nozip") + " " + type.name().toLowerCase();
    }
}
