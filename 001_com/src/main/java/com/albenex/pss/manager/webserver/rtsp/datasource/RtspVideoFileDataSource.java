/*
 * Serves a stored, non-live video as an RTSP source. The constructor locks the video's file-store
 * node. setListener builds a random-access reader over it and reports stream metadata
 * asynchronously. play turns the requested range into a seconds offset and returns a DataStream.
 * Each DataStream reads video and audio frames under per-track flow control, converts display
 * times to clock ticks relative to its start offset, and forwards them to its listener, with audio
 * reading deferred until video has delivered a frame or ended. State is gathered under the
 * stream's lock and listener callbacks run outside it; close releases the reader and the lock.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreNode;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspSubSourceStatusChange;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.Date;

public class RtspVideoFileDataSource implements RtspDataSource
{
    private static final Log LOG = Log.makeLog();
    /**
     * Clock rate for video timestamps; a frame 2 s after the start offset gets 2 × 90000 = 180000
     * ticks.
     */
    private static final int VIDEO_CLOCK = 90000;
    private RtspGlobals rtsp;
    private VideoFile video;
    /**
     * Either a directory node or a single-file node depending on how the video is stored; the
     * accessor in setListener casts it back to the matching type, and close releases it.
     */
    private LockedFileStoreNode fsNode;
    private RandomAccessVideoSource file;
    private RtspVideoStreamMetadata videoMeta;
    private RtspAudioStreamMetadata audioMeta;
    private RtspDataSourceListener listener;
    /**
     * Set only when the reader cannot be built or started; the same text is passed to
     * listener.sourceClosed.
     */
    private String fileError;

    /**
     * Throws FileStoreLockException if the node cannot be locked, so a constructed source always
     * holds its lock until close.
     */
    public RtspVideoFileDataSource(RtspGlobals rtsp, VideoFile video) throws FileStoreLockException
    {
        this.rtsp = rtsp;
        this.video = video;
        if (video.isStoredAsDirectory())
        {
            fsNode = rtsp.logic.getLockedFileStoreDir(video);
        }
        else
        {
            fsNode = rtsp.logic.getLockedFileStoreFile(video);
        }
    }

    @Override
    public String getName()
    {
        return video.getName();
    }

    @Override
    public void setListener(RtspDataSourceListener listener)
    {
        // The listener may be set only once, because setting it also starts building the reader
        // and reading metadata.
        assert this.listener == null;
        this.listener = listener;
        try
        {
            // The accessor only hands back the node locked in the constructor, so the getter used
            // must match the stored form; spliced subtitles are refused outright.
            file = new VideoSourceBuilder(video, new VideoSourceBuilder.VideoFileAccessor()
            {
                @Override
                public FileStoreFile getFileStoreFileForVideo(VideoFile videoFile)
                {
                    return (FileStoreFile) fsNode;
                }

                @Override
                public FileStoreDir getFileStoreDirForVideo(VideoFile videoFile)
                {
                    return (FileStoreDir) fsNode;
                }

                @Override
                public FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile)
                {
                    throw new UnsupportedOperationException("Spliced subtitle not supported for RTSP playback");
                }

                @Override
                public FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile)
                {
                    throw new UnsupportedOperationException("Spliced subtitle not supported for RTSP playback");
                }
            }, null).build();

            // Metadata arrives through the callback, which locks this source: on error it closes
            // the source, otherwise it wraps each present track and announces them with a UTC
            // range spanning the whole recording.
            file.readMetadata(3,
                              new VideoSourceMetadataReceiver()
            {
                @Override
                public void receiveMeta(VideoSourceMetadata meta, String error, int flags)
                {
                    synchronized (RtspVideoFileDataSource.this)
                    {
                        if (error != null)
                        {
                            listener.sourceClosed(error);
                        }
                        else
                        {
                            if (meta.video != null)
                            {
                                // Video always uses the fixed 90 kHz clock while audio uses its
                                // own sample rate; the null factory makes createDepacketizer
                                // return null.
                                videoMeta = new RtspVideoStreamMetadata(meta.video, VIDEO_CLOCK, null);
                            }
                            if (meta.audio != null)
                            {
                                audioMeta = new RtspAudioStreamMetadata(meta.audio, meta.audio.sampleRate, null);
                            }
                            listener.streamMeta(videoMeta, audioMeta,
                                                RtspRange.UTC(video.getStartTimeStamp(), video.getEndTimeStamp()));
                        }
                    }
                }
            }, null);
        }
        catch (Throwable e)
        {
            LOG.info("Cannot read file for RTSP: %s", e.getMessage());
            fileError = "Cannot read file: " + e.getMessage();
            listener.sourceClosed(fileError);
        }
    }

    @Override
    public RtspDataStream play(RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo)
    {
        // Each play request is audited before its stream is built.
        auditPlayback(identity);
        // With no range, playback starts at the beginning and reports NPT ranges.
        if (range == null)
        {
            return new DataStream(0, false, wantAudio, wantVideo);
        }
        else if (range.isUtc())
        {
            // range.start is in milliseconds here and is converted to seconds after the recording
            // start, clamped at 0; a start 5500 ms after the recording's start timestamp gives
            // 5.5, and one before it gives 0.
            return new DataStream(Math.max(0, (range.start - video.getStartTimeStamp().getTime()) / 1000.0), true,
                                  wantAudio, wantVideo);
        }
        else
        {
            // An NPT range start is already in seconds and is used as the offset unchanged.
            return new DataStream(range.start, false, wantAudio, wantVideo);
        }
    }

    private void auditPlayback(RtspIdentity identity)
    {
        rtsp.logic.auditLogic().logAudit(AuditEntryBuilder.create(identity.getAuditSession()).withAffectedVideo(video),
                                         AuditTemplateType.FOOTAGE_PLAY_RTSP);
    }

    @Override
    public synchronized void close()
    {
        IoUtil.close(file, fsNode);
        file = null;
    }

    @Override
    public boolean isLive()
    {
        return false;
    }

    /**
     * One playback session over the shared reader. Both track reads deliver into the same
     * receiveFrame and finished, which tell audio from video by flag bit 1.
     */
    public class DataStream implements RtspDataStream, VideoFrameReceiver
    {
        private RtspDataStreamListener listener;
        private double startOffset;
        private boolean utcRange, wantAudio, wantVideo;
        /**
         * Latest frame display time seen, in seconds; used to pad the end timestamps and to size
         * the end-of-track timestamp.
         */
        private double maxOffset;
        /**
         * awaitAudioReadStart marks that audio is wanted but its read waits for the first frame or
         * the end of video.
         */
        private boolean playbackStarted, awaitAudioReadStart, closed;
        /**
         * A null flow control means the track is not reading or has ended; frames for such a track
         * are dropped in receiveFrame.
         */
        private ReadFrameFlowControl videoFlowControl;
        private boolean videoEof;
        private ReadFrameFlowControl audioFlowControl;
        private boolean audioEof;
        private String streamError;

        public DataStream(double startOffset, boolean utcRange, boolean wantAudio, boolean wantVideo)
        {
            this.startOffset = startOffset;
            this.utcRange = utcRange;
            this.wantAudio = wantAudio;
            this.wantVideo = wantVideo;
        }

        /**
         * In UTC mode the start is the recording start plus the offset in milliseconds, e.g.
         * offset 5.5 gives start + 5500 ms; otherwise an NPT range runs from the offset to the
         * video's duration.
         */
        private RtspRange getDataRange()
        {
            if (utcRange)
            {
                return RtspRange.UTC(new Date(video.getStartTimeStamp().getTime() + (long) (startOffset * 1000.0)),
                                     video.getEndTimeStamp());
            }
            else
            {
                return RtspRange.NPT(startOffset, video.getDurationInSeconds());
            }
        }

        @Override
        public void setListener(RtspDataStreamListener listener)
        {
            this.listener = listener;
            if (videoMeta != null && wantVideo)
            {
                LOG.info("Start video playback (%s)", startOffset);
                // Each delivered frame's release callback calls allowReads(1) on this object, so
                // reading is paced by how fast the listener releases frames.
                videoFlowControl = new ReadFrameFlowControl(20);
                file.readFrames(startOffset, 1E10, 0, 3.1536E07,
                                258, 0, this,
                                videoFlowControl, null);
            }
            else
            {
                // A track that is not wanted or has no metadata counts as already ended, so audio
                // may start at once and the end logic only waits for the other track.
                videoEof = true;
            }

            if (audioMeta != null && wantAudio)
            {
                // Audio reading starts once video playback has started.
                if (videoEof)
                {
                    startReadingAudio();
                }
                else
                {
                    awaitAudioReadStart = true;
                }
            }
            else
            {
                audioEof = true;
            }

            if ((videoMeta != null && wantVideo)
                || (audioMeta != null && wantAudio))
            {
                // Only the requested tracks are announced, with the wall-clock time of the start
                // offset.
                listener.subSourceStarted(wantVideo ? videoMeta : null, wantAudio ? audioMeta : null,
                                          new Date(video.getStartTimeStamp().getTime() + (long) (startOffset * 1000.0)));
            }
            else
            {
                // With no track to play, playback ends at once with EOF and no read is started.
                listener.playbackEnded(RtspDataStreamEndReason.EOF, null, 0, 0);
            }
        }

        private void startReadingAudio()
        {
            // Cleared first so the checks in receiveFrame and finished cannot start the audio read
            // a second time.
            awaitAudioReadStart = false;
            LOG.info("Start audio playback (%s)", startOffset);
            audioFlowControl = new ReadFrameFlowControl(20);
            file.readFrames(startOffset, 1E10, 0, 3.1536E07,
                            2049, 0, this,
                            audioFlowControl, null);
        }

        @Override
        public void close()
        {
            // closed is set before finishing so the end reason becomes CLOSED unless an error was
            // already recorded.
            closed = true;
            // Passes the end bit 0x100 with the bit of each track that has a flow control, so
            // every active track is marked ended and later frames for it are ignored.
            finished(0, null, ((videoFlowControl != null ? 2 : 0)
                               | (audioFlowControl != null ? 1 : 0)
                               | 0x100));
        }

        @Override
        public void requestSync()
        {
        }

        @Override
        public boolean isFlowControlled()
        {
            return true;
        }

        /**
         * Converts a display time to ticks since the start offset, clamped at 0, e.g. an audio
         * frame 1.5 s past the offset at 48000 Hz gives 72000; a track without metadata gives 0.
         */
        private int getTimestamp(double frameDisplayTime, boolean audio)
        {
            if ((!audio && videoMeta == null) || (audio && audioMeta == null))
            {
                return 0;
            }
            else
            {
                int clock = audio ? audioMeta.clock : videoMeta.clock;
                return (int) (long) (Math.max(0, frameDisplayTime - startOffset) * clock);
            }
        }

        @Override
        public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer data, int flags)
        {
            RtspRange playbackStartedRange = null;
            boolean audio = (flags & 1) != 0;
            RtspFrameMeta meta;
            ByteBuf frame;
            synchronized (this)
            {
                // A frame is a sync point if either of the bits in 0x41 is set.
                boolean syncPoint = (flags & 0x41) != 0;
                ReadFrameFlowControl flowControl = audio ? audioFlowControl : videoFlowControl;
                if (flowControl == null)
                {
                    return;
                }
                // The first frame of either track fixes the start: an earlier frame moves the
                // start offset back to it, so it gets timestamp 0 and the reported range begins
                // there.
                if (!playbackStarted)
                {
                    playbackStarted = true;
                    if (frameDisplayTime < startOffset)
                    {
                        startOffset = frameDisplayTime;
                    }
                    playbackStartedRange = getDataRange();
                }
                meta = new RtspFrameMeta(syncPoint,
                                         getTimestamp(frameDisplayTime, audio),
                                         () ->
                {
                    ReadFrameFlowControl releaseFlowControl = audio ? audioFlowControl : videoFlowControl;
                    if (releaseFlowControl != null)
                    {
                        releaseFlowControl.allowReads(1);
                    }
                });
                meta.setDisplaySeq(frameDisplaySeq);
                if (audio)
                {
                    frame = Unpooled.wrappedBuffer(data);
                }
                else if (videoMeta.codec == Codec.MPEG4 && (flags & 0x40) != 0)
                {
                    frame = Unpooled.wrappedBuffer(ByteBuffer.wrap(videoMeta.codecData), data);
                }
                else
                {
                    frame = Unpooled.wrappedBuffer(data);
                }
                maxOffset = Math.max(maxOffset, frameDisplayTime);
            }

            // Listener calls run outside the lock, and playbackStarted always precedes the first
            // frame.
            if (playbackStartedRange != null)
            {
                listener.playbackStarted(playbackStartedRange);
            }
            if (audio)
            {
                listener.audioStreamFrame(meta, frame);
            }
            else
            {
                listener.videoStreamFrame(meta, frame);
            }
            // After the first frame has been handed on, the deferred audio read starts unless the
            // stream was closed meanwhile.
            if (playbackStartedRange != null)
            {
                synchronized (this)
                {
                    if (!closed && awaitAudioReadStart)
                    {
                        startReadingAudio();
                    }
                }
            }
        }

        /**
         * Returns the larger of the remaining duration and the furthest frame seen past the
         * offset, in ticks; duration 60, offset 10 and maxOffset 55 give max(45, 50) × 90000 =
         * 4500000.
         */
        private long getEndTimestamp(boolean audio)
        {
            int clock = audio ? audioMeta.clock : videoMeta.clock;
            double durationSecs = video.getDurationInSeconds() - startOffset;
            double currentOffsetSecs = maxOffset - startOffset;
            return (long) (Math.max(currentOffsetSecs, durationSecs) * clock);
        }

        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags)
        {
            Long videoEofTime = null;
            Long audioEofTime = null;
            RtspRange playbackStartedRange = null;
            RtspDataStreamEndReason playbackEndReason = null;
            int playEndVideoTimestamp = 0;
            int playEndAudioTimestamp = 0;
            synchronized (this)
            {
                // Computed before this call changes any state, so the end is reported only on the
                // call that first ends playback.
                boolean wasPlaying = (!videoEof || !audioEof) && streamError == null;
                LOG.info("finished: %s %s %s %s %s", lastFrameTimeIncluded,
                         video.getUrn(), (flags & 2) != 0 ? "video" : "audio",
                         (flags & 0x100) != 0, error);
                // A track ends only when both its bit and the end bit 0x100 are set; a repeated
                // end for the same track is ignored.
                if ((flags & 2) != 0 && (flags & 0x100) != 0 && !videoEof)
                {
                    videoEof = true;
                    videoFlowControl = null;
                    videoEofTime = getEndTimestamp(false);
                }
                if ((flags & 1) != 0 && (flags & 0x100) != 0 && !audioEof)
                {
                    audioEof = true;
                    audioFlowControl = null;
                    audioEofTime = getEndTimestamp(true);
                }
                // Only the first error is kept and later ones are dropped.
                if (streamError == null)
                {
                    streamError = error;
                }
                // Playback ends once both tracks have ended or any error arrives; after that
                // wasPlaying stays false, so the end is not reported again.
                if (wasPlaying && ((videoEof && audioEof) || error != null))
                {
                    // An error outranks close, and close outranks a normal end of file.
                    playbackEndReason = streamError != null
                                        ? RtspDataStreamEndReason.ERROR
                                            : (closed ? RtspDataStreamEndReason.CLOSED : RtspDataStreamEndReason.EOF);
                    // If playback ends before any frame arrived, the start is still reported so
                    // the listener sees a start before the end.
                    if (!playbackStarted)
                    {
                        playbackStarted = true;
                        playbackStartedRange = getDataRange();
                    }
                    // End timestamps are padded slightly past the last frame.
                    playEndVideoTimestamp = getTimestamp(maxOffset + 0.100, false);
                    playEndAudioTimestamp = getTimestamp(maxOffset + 0.100, true);
                }
            }

            if (videoEofTime != null)
            {
                listener.subSourceStatusChanged(RtspSubSourceStatusChange.VIDEO_EOF, videoEofTime, null);
            }
            if (audioEofTime != null)
            {
                listener.subSourceStatusChanged(RtspSubSourceStatusChange.AUDIO_EOF, audioEofTime, null);
            }
            if (playbackStartedRange != null)
            {
                listener.playbackStarted(playbackStartedRange);
            }
            if (playbackEndReason != null)
            {
                listener.playbackEnded(playbackEndReason, streamError, playEndVideoTimestamp, playEndAudioTimestamp);
            }
            // Once the start has been reported or video has ended, the deferred audio read can
            // begin.
            if (playbackStartedRange != null || videoEofTime != null)
            {
                synchronized (this)
                {
                    if (!closed && awaitAudioReadStart)
                    {
                        startReadingAudio();
                    }
                }
            }
        }
    }
}
