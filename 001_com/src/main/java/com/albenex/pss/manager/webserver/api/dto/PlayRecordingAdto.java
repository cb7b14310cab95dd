package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.MediaResourceDto;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class PlayRecordingAdto {

    public static class PlayRecordingVideoAdto {
        // The start of this part of the complete recording, as a value in seconds from the start of the complete recording
        public double offsetInPlayback;
        // The length of this part of the complete recording
        public double durationInPlayback;

        public boolean isPrerecord;
        public Date startTime;
        public Date endTime;
        public double duration;
        public long videoId;
        public String videoUrn;
        public String deviceSerial;
        // The start of the played part of the video, as a value in seconds from the start of the video
        public double startOffsetInVideo;
        // The actual video and offset; for a pre-record video the fields above refer to the next non-pre-record video instead
        public long trueVideoId;
        public String trueVideoUrn;
        public double trueStartOffsetInVideo;

        protected PlayRecordingVideoAdto() {
        }

        public PlayRecordingVideoAdto(double offsetInPlayback, VideoFileClipBuffer.ClipBufferFile file, String sourceSerial, PlayableClip.PrerecordFileInfo prerecordInfo) {
            VideoFile videoFile = file.getVideoFile();
            this.offsetInPlayback = offsetInPlayback;
            this.durationInPlayback = file.getDuration();
            this.isPrerecord = videoFile.isPreRecording();
            this.startTime = videoFile.getStartTimeStamp();
            this.endTime = videoFile.getEndTimeStamp();
            this.duration = videoFile.getDurationInSeconds();
            // The true fields begin equal to the public ones and differ only in the pre-record
            // case below.
            this.videoId = this.trueVideoId = videoFile.getId();
            this.videoUrn = this.trueVideoUrn = videoFile.getUrn();
            this.deviceSerial = sourceSerial;
            this.startOffsetInVideo = this.trueStartOffsetInVideo = file.getStartOffset();
            // For a pre-record file, the public fields point at the next non-pre-record video. The
            // start offset is shifted back by the gap between the two start times. Example: the
            // pre-record starts 30 s before the next file and the offset is 5 s, so
            // startOffsetInVideo becomes 5 - 30 = -25. The true fields keep the real file.
            if (prerecordInfo != null && this.isPrerecord) {
                this.videoId = prerecordInfo.nextNonPrerecordFile().getId();
                this.videoUrn = prerecordInfo.nextNonPrerecordFile().getUrn();
                this.startOffsetInVideo -= (prerecordInfo.nextNonPrerecordFile().getStartTimeStamp().getTime() - videoFile.getStartTimeStamp().getTime()) / 1000.0;
            }
        }
    }

    public static class PlayAssetStreamInfo {
        public String label;

        /**
         * Each pair is one interval with no content in this stream. The units follow from the code
         * that builds the list.
         */
        public List<Pair<Long, Long>> emptyIntervals;

        protected PlayAssetStreamInfo() {}

        public PlayAssetStreamInfo(String label, List<Pair<Long, Long>> emptyIntervals) {
            this.label = label;
            this.emptyIntervals = emptyIntervals;
        }
    }

    public static class PlayAssetInfo {
        public List<PlayAssetStreamInfo> videoStreams;
        public List<PlayAssetStreamInfo> audioStreams;
        public boolean canChangeAudioStreamMidPlay = false;
        public boolean canSetDefaultStream = true;
    }

    // True if we had no input videos, so the player should show nothing without attempting to play
    public boolean isEmpty;
    public String mediaUri;
    public List<PlayRecordingVideoAdto> videos;
    public double initialOffset;
    public Date start;
    public Date end;
    public double duration;
    public CreateAvailableVideoSubscriptionRequestAdto nextVideoSubscriptionRequest;
    public String watermark;
    public PlayAssetInfo assetInfo;
    /**
     * Transient, so it is kept on the server and left out of serialized output.
     */
    public transient MediaResourceDto.WatermarkInfo watermarkInfo;

    protected PlayRecordingAdto() {
    }

    public PlayRecordingAdto(
        String mediaUri,
        List<PlayRecordingVideoAdto> videos,
        double initialOffset,
        Date start,
        Date end,
        double duration,
        boolean isEmpty,
        String watermark,
        PlayAssetInfo assetInfo,
        MediaResourceDto.WatermarkInfo watermarkInfo) {
        this.isEmpty = isEmpty;
        this.mediaUri = mediaUri;
        this.videos = videos;
        this.initialOffset = initialOffset;
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.watermark = watermark;
        this.assetInfo = assetInfo;
        this.watermarkInfo = watermarkInfo;
    }
}
