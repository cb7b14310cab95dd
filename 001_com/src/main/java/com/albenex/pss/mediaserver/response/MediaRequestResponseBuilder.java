/*
 * Declares the contract between the media pipeline and a response format. The pipeline asks it
 * which codecs it wants, whether passthrough is allowed, and what alignment, timestamps and frames
 * it needs. It then feeds in any error, the duration, stream metadata, output parameters, encoder
 * metadata and frames, and finally signals the end of input and asks for the tail. Audio and video
 * are requested only by returning a non-null codec, which the default wantAudio and wantVideo turn
 * into booleans. Nested types give the alignment and timestamp choices plus callbacks for previews
 * and output corruption.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.ContextResultHolder;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.nio.ByteBuffer;

public interface MediaRequestResponseBuilder {
    public static enum AudioResponseAlignMode { NORMAL, SEAMLESS, EXTRA_FRAMES }
    public static interface VideoFramePreviewer extends VideoFrameReceiver { int getPreviewFlags(); }
    public static enum TimestampMode { NONE, FROM_REQUEST_START, FROM_CLIP_START }
    
    /**
     * Callback with no arguments, registered through setOutputCorruptionListener.
     */
    public static interface OutputCorruptionListener {
        public void outputCorruptionDetected();
    }
    
    public void init(int outputCodecsRequested, ContextResultHolder contextResult, String path, String originalQuery, boolean httpRangeRequest, boolean sandboxFakeTimeRequest, OutputProgressGraph outputProgressGraph);

    /**
     * True exactly when getAudioCodec returns non-null, so an implementation turns audio off by
     * returning null from it.
     */
    public default boolean wantAudio() {
        return getAudioCodec() != null;
    }
    public Codec getAudioCodec();
    /**
     * Defaults to false; the WAV builder overrides it to true because it always emits an audio
     * track.
     */
    public default boolean createSilentAudioIfNoAudio() {
        return false;
    }
    
    /**
     * Same rule as wantAudio, applied to getVideoCodec.
     */
    public default boolean wantVideo() {
        return getVideoCodec() != null;
    }
    public Codec getVideoCodec();
    
    /**
     * Defaults to true; an implementation overrides it to return false to refuse recycled codec
     * resources.
     */
    public default boolean allowRecycledCodecResources() {
        return true;
    }
    
    public boolean supportsVideoPassthroughRotation();
    public boolean allowVideoPassthrough(VideoStreamMetadata metadata, VideoCodecValues params);
    public boolean allowAudioPassthrough(AudioStreamMetadata metadata, AudioOutputCodecValues params);
    
    public boolean getAudioPassthroughTimestampConditioningRequired();
    
    public boolean isSingleFrameOnly();
    
    public boolean getRequireDurationUpFront();
    
    public AudioResponseAlignMode getAudioStartAlignment();
    public AudioResponseAlignMode getAudioEndAlignment();
    public boolean getExtendVideoToSyncPoint();
    public TimestampMode getFrameTimestampMode();
    
    public boolean getNeedFrameBurnin();
    public boolean getNeedFrames();
    public boolean getNeedEncoderMetaEvenIfNoFrames();
    
    public VideoFramePreviewer getVideoFramePreviewer();
    public VideoFramePreviewer getAudioFramePreviewer();
    
    public double getFps();
    
    public boolean isComplete();
    
    public void assertComplete();
    
    public boolean requestCancelled();
    
    public boolean isBeforeHeaders();
    
    public boolean isOutputCorruptionPossible();
    public void setOutputCorruptionListener(OutputCorruptionListener l);
    
    public void setError(int httpResponseCode, String message);
    public void setDuration(double duration, double presentationOffset);
    public void setVideoMeta(VideoStreamMetadata metadata);
    public void setVideoOutputParams(VideoCodecValues params, boolean passthrough); 
    public void setVideoEncoderMeta(ByteBuffer meta);
    public void setAudioMeta(AudioStreamMetadata metadata);
    public void setAudioOutputParams(AudioOutputCodecValues params, AudioTranscodeTimingAdjustment timingAdjustment, boolean passthrough);
    public void setAudioEncoderMeta(ByteBuffer meta);
    public void writeFrame(ByteBuffer frameBuf, double timestamp, BurninMetadata burninMetadata, FrameFlags flags);
    public void addDataWrittenListener(DataWrittenListener l, boolean futuresAllowed);
    public void inputFinished(boolean resourcesNeededForResponse, double forceLastFrameTime);
    public void writeTail(double lastFrameTimeIncluded, boolean hasVideo, boolean hasAudio);
}
