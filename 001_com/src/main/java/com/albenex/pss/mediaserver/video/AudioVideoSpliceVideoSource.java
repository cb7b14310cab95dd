/*
 * Combines two random access sources so that video requests go to one and audio requests to the
 * other, optionally presenting stereo audio as if one speaker were attenuated. A MetadataCombiner
 * requests metadata from both sources. It waits for both callbacks, keeps the first error and
 * merges the results with VideoSourceMetadata.videoAudioSplice. Frame reads are routed by the
 * AUDIO flag. Passthrough manifests and segments come from the video source alone, with plain
 * passthrough periods relabelled as video only, and close closes each source that is present.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;

import java.util.List;

/**
 * A source that combines the video of one video source with the audio
 * of another video source.
 */
public class AudioVideoSpliceVideoSource implements RandomAccessVideoSource {

    public enum SpliceAudioChannelMode {
        DEFAULT,  //the same as in the original clip
        SECOND_AUDIO_CHANNEL,  //using the other audio channel instead
        LEFT,
        RIGHT
    }

    private RandomAccessVideoSource video;
    private RandomAccessVideoSource audio;
    private SpliceAudioChannelMode audioChannelMode;

    /**
     * Creates a new combination of an audio and video source.
     * @param video Source for the video part; may be null if audio is given
     * @param audio Source for the audio part; may be null if video is given
     * @param channelMode Specifies the mode for audio channels; if non-null and not DEFAULT,
     *                    one of the two channels of stereo audio gets attenuated.
     */
    public AudioVideoSpliceVideoSource(RandomAccessVideoSource video, RandomAccessVideoSource audio, SpliceAudioChannelMode channelMode) {
        assert audio != null || video != null;
        this.video = video;
        this.audio = audio;
        // DEFAULT is stored as null, so later code only needs a null check to know that no channel
        // manipulation is requested.
        this.audioChannelMode = channelMode != null && channelMode != SpliceAudioChannelMode.DEFAULT ? channelMode : null;
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // Media info requests are answered right away with empty metadata and an error message
        // instead of being forwarded.
        if ((flags & MEDIA_INFO) != 0) {
            vmr.receiveMeta(VideoSourceMetadata.none(), "AudioVideoSpliceVideoSource cannot produce media info", flags);
        }
        else {
            new MetadataCombiner(flags, vmr, metrics);
        }
    }

    /**
     * Helper class to produce combined metadata
     */
    class MetadataCombiner {
        /**
         * Starts at one as a guard that the constructor's final finishedOne call removes, so
         * callbacks that run before both reads are issued cannot bring the count to zero early.
         */
        int remaining = 1;
        VideoSourceMetadataReceiver vmr;
        VideoSourceMetadata videoMetadata;
        VideoSourceMetadata audioMetadata;
        String error;
        int resultFlags;

        MetadataCombiner(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
            this.vmr = vmr;
            this.resultFlags = flags;
            // The video source is asked for everything except audio. The audio source gets only
            // the AUDIO bit when a video source exists, and a fixed mask of the flags when it is
            // the only source.
            int videoFlags = flags & ~AUDIO;
            int audioFlags = video != null ? flags & AUDIO : flags & 0x41;
            // Holding the lock while both reads are issued makes callbacks on other threads wait
            // until setup ends. Callbacks on this same thread get through because the monitor is
            // reentrant, and the guard count then keeps them from delivering the result.
            synchronized (this) {
                if (videoFlags != 0 & video != null) {
                    remaining++;
                    video.readMetadata(videoFlags, (VideoSourceMetadata metadata, String error1, int flags1) -> {
                        videoMetadata = metadata;
                        if (error == null) {
                            error = error1;
                        }
                        finishedOne();
                    }, metrics);
                }
                if (audioFlags != 0 && audio != null) {
                    remaining++;
                    audio.readMetadata(audioFlags, (VideoSourceMetadata metadata, String error1, int flags1) -> {
                        audioMetadata = metadata.edit().audio(hackAudioMetadata(metadata.audio)).toMeta();
                        if (error == null) {
                            error = error1;
                        }
                        finishedOne();
                    }, metrics);
                }
                
                finishedOne();
            }
        }

        void finishedOne() {
            synchronized (this) {
                // Delivers the combined metadata once, when every outstanding read and the guard
                // have finished; a side that was not queried contributes null.
                if (--remaining == 0) {
                    VideoSourceMetadata metadata = VideoSourceMetadata.videoAudioSplice(videoMetadata, audioMetadata);
                    vmr.receiveMeta(metadata, error, resultFlags);
                }
            }
        }

        AudioStreamMetadata hackAudioMetadata(AudioStreamMetadata am) {
            // Only two-channel audio with a requested mode is changed; anything else, including
            // null metadata, is returned as is. When the mode changes, a copy is made and bps is
            // carried over separately because the constructor does not take it.
            if (am != null && audioChannelMode != null && am.channels == 2) {
                AudioStreamChannelMode newChannelMode = computeNewAudioChannelMode(am);
                if (newChannelMode != am.channelMode) {
                    // replace the metadata with one that describes "virtual" channels,
                    // i.e. like left or right is attenuated
                    AudioStreamMetadata hackedAm = new AudioStreamMetadata(am.codec, am.sampleRate, am.sampleBits, am.channels, newChannelMode, am.codecData, am.maxGain);
                    if (am.bps != null) {
                        hackedAm.setBps(am.bps);
                    }
                    return hackedAm;
                }
            }
            return am;
        }

        /**
         * LEFT keeps the left channel, so the right is attenuated, and RIGHT is the reverse.
         * SECOND_AUDIO_CHANNEL flips an already attenuated side, so RIGHT_ATTENUATED becomes
         * LEFT_ATTENUATED, while NORMAL audio stays NORMAL.
         */
        protected AudioStreamChannelMode computeNewAudioChannelMode(AudioStreamMetadata am) {
            // compute the new audio channel mode we'll request for the audio metadata
            switch (audioChannelMode) {
                case LEFT:
                    return AudioStreamChannelMode.RIGHT_ATTENUATED;
                case RIGHT:
                    return AudioStreamChannelMode.LEFT_ATTENUATED;
                case SECOND_AUDIO_CHANNEL:
                    switch (am.channelMode) {
                        case LEFT_ATTENUATED:
                            return AudioStreamChannelMode.RIGHT_ATTENUATED;
                        case RIGHT_ATTENUATED:
                            return AudioStreamChannelMode.LEFT_ATTENUATED;
                        case NORMAL:
                            return am.channelMode;
                        default:
                            return am.channelMode;
                    }
                default:
                    return am.channelMode;
            }
        }
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        // Requests with the AUDIO flag go to the audio source and all others to the video source.
        RandomAccessVideoSource src = (flags & AUDIO) != 0 ? audio : video;
        if (src != null) {
            src.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
        }
        else {
            // report the end right away so that the clients don't wait for data that will never come
            vfr.finished(startTime + duration, null, flags & CONTENT_OPTIONS | VideoFrameReceiver.BOF_EOF);
        }
    }

    @Override
    public void close() {
        if (audio != null) {
            audio.close();
        }
        if (video != null) {
            video.close();
        }
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        if (video != null) {
            video.readPassthroughManifestPeriods((periods, error) -> {
                if (error != null || periods == null || periods.isEmpty()) {
                    receiver.gotManifestPeriods((List<PassthroughPeriod>) null, error);
                }
                else {
                    // Plain passthrough periods are relabelled in place as video only, because the
                    // audio of this combination comes from the other source.
                    for (PassthroughPeriod period: periods) {
                        switch (period.type) {
                            case PASSTHROUGH:
                                period.type = PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH_VIDEO_ONLY;
                                break;
                            default:
                        }
                    }
                    receiver.gotManifestPeriods(periods, error);
                }
            }, metrics);
        }
        else {
            receiver.gotManifestPeriods((List<PassthroughPeriod>) null, null);
        }
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        // Segments are always taken from the video source, whatever isVideo says; without one
        // there is no stream.
        if (video != null) {
            return video.getDashPassthroughSegmentStream(filename,isVideo);
        }
        return null;
    }
}
