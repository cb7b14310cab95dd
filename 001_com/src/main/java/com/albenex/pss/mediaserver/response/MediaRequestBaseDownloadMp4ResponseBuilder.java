/*
 * Shared base for MP4 download response builders. It requests both video and audio, fixes H264 as
 * the output video codec and uses the constructor's codec for audio, and it needs the duration
 * before content is written. Passthrough is allowed for H264, MPEG4 and H265 video and for AAC,
 * MP2 and MP3 audio. The setters record output parameters and keep the first non-null encoder
 * metadata. The two AtomicLongs gather MDAT size estimates, either from frame previewers during
 * passthrough or from bit rates when writeContentHeader runs.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MediaRequestBaseDownloadMp4ResponseBuilder extends MediaRequestBaseResponseBuilder {

    protected final Codec audioCodec;

    /**
     * Set by setDuration, which ignores start; the size estimates treat it as seconds.
     */
    protected double duration;

    protected VideoStreamMetadata videoMetadata;
    protected VideoCodecValues videoCodecValues;
    protected boolean videoPassthrough;
    protected byte[] videoCodecBytes;

    protected AudioOutputCodecValues audioCodecValues;
    protected byte[] audioCodecBytes;
    protected boolean audioPassthrough;

    // Estimated sizes of the video and audio MDAT data. Where passing through, the frame sizes
    // are summed from the previewers; otherwise the size is estimated from the output bit rate:
    protected AtomicLong estimatedVideoSize = new AtomicLong();
    protected AtomicLong estimatedAudioSize = new AtomicLong();

    public MediaRequestBaseDownloadMp4ResponseBuilder(Codec audioCodec) {
        this.audioCodec = audioCodec;
    }

    @Override
    public boolean wantVideo() {
        return true;
    }

    @Override
    public boolean wantAudio() {
        return true;
    }

    @Override
    public boolean allowRecycledCodecResources() {
        return false;
    }

    @Override
    public TimestampMode getFrameTimestampMode() {
        return TimestampMode.FROM_REQUEST_START;
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues codecValues, boolean passthrough) {
        this.videoCodecValues = codecValues;
        this.videoPassthrough = passthrough;
    }

    @Override
    public void setVideoMeta(VideoStreamMetadata videoMetadata) {
        this.videoMetadata = videoMetadata;
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
        // Only the first non-null metadata is kept, and later calls do nothing.
        if (encoderMeta != null && videoCodecBytes == null) {
            videoCodecBytes = IoUtil.toByteArray(encoderMeta);
        }
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.H264;
    }

    @Override
    public boolean getRequireDurationUpFront() {
        return true;
    }

    @Override
    public void setDuration(double start, double duration) {
        this.duration = duration;
    }

    @Override
    public boolean supportsVideoPassthroughRotation() {
        return true;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
        // The decision depends only on the source codec; the output codec values are not checked.
        switch (videoMetadata.codec.dbValue()) {
        case Codec.H264_ID:
        case Codec.MPEG4_ID:
        case Codec.H265_ID:
            return true;
        default:
            return false;
        }
    }

    @Override
    public Codec getAudioCodec() {
        return this.audioCodec;
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming, boolean passthrough) {
        this.audioCodecValues = audioCodecValues;
        this.audioPassthrough = passthrough;
    }

    @Override
    public void setAudioEncoderMeta(ByteBuffer encoderMeta) {
        // As with video, only the first non-null audio metadata is copied.
        if (encoderMeta != null && audioCodecBytes == null) {
            audioCodecBytes = IoUtil.toByteArray(encoderMeta);
        }
    }

    @Override
    public boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues) {
        switch (audioMetadata.codec.dbValue()) {
        case Codec.AAC_ID:
        case Codec.MP2_ID:
        case Codec.MP3_ID:
            return true;
        default:
            return false;
        }
    }

    @Override
    public VideoFramePreviewer getVideoFramePreviewer() {
        // Without video passthrough no previewer is returned, and the estimate comes from
        // finalizeMdatSizeEstimates instead. Each previewed buffer begins with an int that is
        // added to the estimate, and getInt advances the buffer by four bytes.
        if (!videoPassthrough) {
            return null;
        }
        return new VideoFramePreviewer() {
            @Override
            public int getPreviewFlags() {
                return 4194304;
            }

            @Override
            public void finished(double lastFrameTimeIncluded, String error, int flags) {}

            @Override
            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                if (frame.remaining() >= 4) {
                    estimatedVideoSize.addAndGet(frame.getInt());
                }
            }
        };
    }

    @Override
    public VideoFramePreviewer getAudioFramePreviewer() {
        // Mirrors the video previewer but adds each previewed int to estimatedAudioSize, and only
        // during audio passthrough.
        if (!audioPassthrough) {
            return null;
        }
        return new VideoFramePreviewer() {
            @Override
            public int getPreviewFlags() {
                return 4194304;
            }

            @Override
            public void finished(double lastFrameTimeIncluded, String error, int flags) {}

            @Override
            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                if (frame.remaining() >= 4) {
                    estimatedAudioSize.addAndGet(frame.getInt());
                }
            }
        };
    }

    @Override
    protected void writeContentHeader() throws IOException {
        // The estimates are finalized here, so setDuration, setVideoMeta and the output parameter
        // setters must have run before this point.
        finalizeMdatSizeEstimates();
    }

    private void finalizeMdatSizeEstimates() {
        // Transcoded video must carry H264 codec values or the cast throws, and videoMetadata must
        // be set. For example, 2,000,000 bits/s at 25 fps gives 10,000 bytes per frame; a 50 fps
        // source is clamped to 40, so a 9-second duration adds 10 × 40 × 10,000 = 4,000,000 bytes.
        if (!videoPassthrough && videoCodecValues != null) {
            VideoCodecValues.H264VideoCodecValues hvcv = (VideoCodecValues.H264VideoCodecValues)videoCodecValues;

            double avgBytesPerFrame = hvcv.bitRateBits / (8.0 * hvcv.cfrFps);
            // Source rates below 1 are taken as 30 fps, and other rates are clamped to the range 2
            // to 40.
            double fps = videoMetadata.fps < 1.0 ? 30.0 : Math.min(40.0, Math.max(2.0, videoMetadata.fps));
            
            // Estimate from the average frame size, allowing one extra second of frames:
            estimatedVideoSize.addAndGet((long)((duration + 1.0) * fps * avgBytesPerFrame));
        }
        if (!audioPassthrough && audioCodecValues != null) {
            // Bytes are bit rate times duration plus 100 ms, divided by 8; for 128,000 bits/s over
            // 10 s this gives 128,000 × 10.1 / 8 = 161,600.
            estimatedAudioSize.addAndGet((long)((audioCodecValues.bitRate * (duration + 0.100)) / 8.0));
        }
    }

}
