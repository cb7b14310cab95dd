package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.logic.device.stream.recorder.prerecord.RecordingOutputChannel;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.UUID;

/**
 * A channel for a recording.  May involve multiple files, so handle file rollover
 * and also fetching the frames from the input.  Handles re-ordering audio which
 * comes in slightly ahead of the video, holding it back until the video catches up.
 *
 * We synchronize PTS from the various streams, correcting for the startup epoch,
 * so the files can be simple streams from the start.
 *
 */
class RecordChannel implements RecordingOutputChannel {
    private static final Log LOG = Log.makeLog();

    /**
     * All recorded PTS values use a 90 kHz clock.
     */
    static final long TIMEBASE = 90000;
    // Maximum PTS the audio and video may be out of sync by (4 seconds)
    static final long MAX_INTERLEAVE_TIME_PTS = TIMEBASE * 4;

    private RecordSession session;
    private LocalVideoChannel input;
    private boolean hasVideo;

    private Long videoStreamEpoch;
    private Long audioStreamEpoch;
    private long videoPtsOffset;
    private long audioPtsOffset;
    private boolean useVideoStreamTimestamps;
    private long baseServerTimestamp = 0;

    private RtspTimingAnalyzer videoTimingAnalyzer;
    // Number of PTS in each file
    private long filePtsLength;

    private boolean recording;

    /**
     * Input metadata for each stream
     */
    private RtspVideoStreamMetadata videoMeta;
    private RtspAudioStreamMetadata audioMeta;

    private long ptsEpoch;

    /**
     * A unique ID for the current recording.  If a recording is stopped and re-started a new ID is generated
     */
    private UUID recordingId;
    /**
     * 0 for the first file, incrementing per-file
     */
    private int fileIndex;
    /**
     * The clock time at the start of the current recording
     */
    private Instant recordingStartTime;

    /**
     * Guards the file, queue and PTS state against concurrent video and audio callbacks.
     */
    private Object mutex = new Object();

    private Queue<Frame> pendingAudioFrames = new ArrayDeque<>();

    private RecordFile currentFile;

    /**
     * -1 means no video has been recorded in this recording yet.
     */
    private long lastRecordedVideoPts = -1;

    private long rollAtPts;

    /**
     * When a roll over occurs, this file is kept for a while so that audio frames which
     * appear after the video rolled over do not disappear.
     */
    private RecordFile previousFile;

    /**
     * Files that have been closed, but have not yet reported completion
     */
    private ArrayList<RecordFile> closedFiles = new ArrayList<>();

    public RecordChannel(RecordSession session, LocalVideoChannel input) {
        LOG.info("Created record channel for %s", input.getName());
        this.session = session;
        this.input = input;

        hasVideo = input.getRecordVideo() != null;
        useVideoStreamTimestamps = session.services.useVideoStreamTimestamps(input);
        filePtsLength = TIMEBASE * session.services.getFileDurationSecs();

        recording = true;
    }

    public String getName() {
        return input.getName();
    }

    /**
     * Callback from the RecordFile when it completes
     */
    void fileComplete(RecordFile file) {
        synchronized (mutex) {
            // Removal and clearing happen under the mutex. The completion check takes the mutex
            // again, and the session callback runs outside it.
            closedFiles.remove(file);
            if (file == previousFile) {
                previousFile = null;
            }
            if (file == currentFile) {
                currentFile = null;
            }
        }
        maybeReportChannelComplete(file.toString() + " complete");
    }

    /**
     * Report the channel complete once recording has stopped and all files are done
     */
    private void maybeReportChannelComplete(String why) {
        synchronized (mutex) {
            // Completion needs recording stopped, no open file and every closed file reported
            // complete.
            if (recording) {
                LOG.info("%s; channel %s incomplete - still recording", why, getName());
                return;
            }
            if (currentFile != null) {
                LOG.info("%s; channel %s incomplete - current file still open", why, getName());
                return;
            }
            if (previousFile != null) {
                LOG.info("%s; channel %s incomplete - previous file still open", why, getName());
                return;
            }
            if (!closedFiles.isEmpty()) {
                LOG.info("%s; channel %s incomplete - closed files %s", why, getName(), StringUtil.cList(closedFiles));
                return;
            }
        }
        LOG.info("%s; channel %s complete", why, getName());
        session.channelComplete(this);
    }

    void recordingFailed(AbnormalRecordingStopReason reason) {
        // The channel is stopped first. Only live sessions forward the failure to the listener.
        stop();
        if (session.isLiveSession) {
            session.listener.recordingFailed(reason);
        }
    }

    /**
     * Close all record files and cancel all recording state
     */
    private void closeFiles() {
        // Close any previous file still being kept
        if (previousFile != null) {
            closeFile(previousFile);
            previousFile = null;
        }
        // Close the current file - an incomplete file
        if (currentFile != null) {
            closeFile(currentFile);
            currentFile = null;
        }

        // Throw away any pending audio frames
        Frame audioFrame;
        while ((audioFrame = pendingAudioFrames.poll()) != null) {
            // Each queued frame's release callback must run, otherwise its buffer is never freed.
            audioFrame.free.run();
        }

        // Discard metadata for streams, allowing re-start
        videoMeta = null;
        audioMeta = null;

        // Discard file naming fields
        recordingId = null;
    }

    /**
     * Append an audio frame, waiting for the video to advance if necessary.  Audio
     * which cannot be placed in a file is discarded.
     *
     * Audio arriving while the channel is not recording is also discarded.
     */
    private void appendAudioFrame(long pts, ByteBuf frame, Runnable onSaved) {
        RecordFile file = null;
        boolean enqueue = false;

        if (!recording) {
            // Discard any audio while not recording
        } else if (!hasVideo) {
            // Recording audio only
            file = getFileForVideoPts(pts, true);
        } else if (currentFile == null) {
            // No current file - can only happen while no video has been recorded.
            if (pts < MAX_INTERLEAVE_TIME_PTS) {
                // Buffer up to this amount at the start since the video might not
                // have started dishing out frames yet
                enqueue = true;
            } else {
                // Test what state we are in at the earliest pending audio frame
                file = getFileForVideoPts(pendingAudioFrames.isEmpty() ?
                        pts :
                        pendingAudioFrames.peek().pts, true);
            }
        } else {
            // Video now has a current file, check if we are due to complete some files
            if (previousFile != null && pts >= previousFile.startPts) {
                if (pts < previousFile.endPts) {
                    file = previousFile;
                } else {
                    // Video has rolled over from the previous file.  Complete the old file
                    closeFile(previousFile);
                    previousFile = null;
                }
            }

            if (file == null && pts >= currentFile.startPts) {
                if (pts >= rollAtPts && pts > lastRecordedVideoPts) {
                    // Audio past the roll point waits for the video to roll. If the video lags by
                    // more than four seconds, the audio triggers the rollover itself.
                    if (pts > lastRecordedVideoPts + MAX_INTERLEAVE_TIME_PTS) {
                        // Video didn't roll over in time - roll over on the audio instead
                        file = getFileForVideoPts(pts, true);
                    } else {
                        // Video about to roll over - keep until it does
                        enqueue = true;
                    }
                } else {
                    // We are in the active file
                    file = currentFile;
                }
            }
        }

        if (file != null) {
            // Queued audio is older, so it must be written before this frame to keep the per-file
            // audio order.
            flushAudioFrames(true);
            file.appendAudioFrame(audioMeta, pts, frame, onSaved);
        } else if (enqueue) {
            pendingAudioFrames.add(new Frame(audioMeta, pts, frame, onSaved));
        } else {
            // Throw these frames away
            onSaved.run();
        }
    }


    /**
     * Return the recording file to use for a video frame with the given PTS.  For key frames, this
     * may roll over.  Returns null if the file is not known
     */
    private RecordFile getFileForVideoPts(long pts , boolean iframe) {
        if (currentFile != null) {
            if (!recording) {
                // No recording
                return null;
            } else if (iframe && pts >= rollAtPts) {
                // Video rollover
                if (previousFile != null) {
                    // Handle recording where frames for an entire file are discarded
                    closeFile(previousFile);
                    previousFile = null;
                }
                // A rollover gap shorter than one file length keeps the old file open as
                // previousFile for late audio. A larger gap means a time jump, so the old file is
                // hard closed and an extra index is skipped.
                if (pts - rollAtPts < filePtsLength) {
                    // Normal case - record the previous file for a little longer so we
                    // mop up any audio which lags the video close to end of file
                    currentFile.rolledOver(pts);
                    previousFile = currentFile;
                    currentFile = null;
                } else {
                    // Video leaped ahead in time - hard close everything
                    LOG.info("Video PTS jumped from %s to %s - hard closing previous file", lastRecordedVideoPts, pts);
                    fileIndex++;
                    closeFile(currentFile);
                    currentFile = null;
                }
            } else if (pts < currentFile.startPts) {
                // Out-of-order video frame after video rolled to next file
                return null;
            }
        }

        // Create a new file if required
        if (currentFile == null) {
            Instant fileStartTime = recordingStartTime;
            // Apply video timestamp to file name
            if (fileIndex > 0) {
                // Integer division truncates to whole seconds before scaling, so a PTS of 135000
                // (1.5 s) adds 1000 ms.
                fileStartTime = fileStartTime.plusMillis(pts / TIMEBASE * 1000);
            }
            currentFile = new RecordFile(session, this, input, recordingStartTime, fileStartTime, recordingId, fileIndex, videoTimingAnalyzer, pts);
            // The next rollover happens only on an iframe at or after this PTS, so files may run
            // longer than filePtsLength.
            rollAtPts = pts + filePtsLength;
            LOG.info("Started file %s; roll at %s", currentFile, rollAtPts);
            fileIndex++;
        }

        return currentFile;
    }

    /**
     * Write out any audio frames that can be handled by the current file.  If flushAll is set, then flush out audio
     * frames which are beyond the current video pts
     */
    private void flushAudioFrames(boolean flushAll) {
        assert currentFile != null;

        Frame audioFrame;
        // Write out any pending audio data that can be placed in a file
        while ((audioFrame = pendingAudioFrames.peek()) != null && (flushAll || audioFrame.pts <= lastRecordedVideoPts)) {
            pendingAudioFrames.poll();

            // Any audio reaching the current file means the previous file can receive nothing
            // further, so it is closed.
            if (audioFrame.pts >= currentFile.startPts) {
                currentFile.appendAudioFrame(audioFrame.meta, audioFrame.pts, audioFrame.frame, audioFrame.free);
                /*
                 * Flush out the previous file - this is an unusual case where we were holding back
                 * audio frames for roll over but got to the next file
                 */
                if (previousFile != null) {
                    closeFile(previousFile);
                    previousFile = null;
                }
            } else if (previousFile != null && audioFrame.pts > previousFile.startPts && audioFrame.pts < previousFile.endPts) {
                // Frame belongs to the previous file
                previousFile.appendAudioFrame(audioFrame.meta, audioFrame.pts, audioFrame.frame, audioFrame.free);
            } else {
                // Frame fits no open file - discard it
                audioFrame.free.run();
            }
        }
    }

    private void closeFile(RecordFile file) {
        // The file is tracked before close, so a completion callback fired during close() still
        // finds it in the list.
        closedFiles.add(file);
        file.close();
    }

    /**
     * Start recording if this is the first stream being recorded
     */
    private void startRecordingIfRequired() {
        if (recordingId == null) {
            recordingId = UUID.randomUUID();
            fileIndex = 0;
            // Start the recording at the earliest epoch of the streams started so far
            if (videoStreamEpoch != null &&
                    (audioStreamEpoch == null || videoStreamEpoch < audioStreamEpoch)) {
                ptsEpoch = videoStreamEpoch;
            } else {
                ptsEpoch = audioStreamEpoch;
            }
            recordingStartTime = Instant.ofEpochMilli(ptsEpoch);
            lastRecordedVideoPts = -1;
        }
    }

    private static class Frame {

        public Frame(AudioStreamMetadata meta, long pts, ByteBuf frame, Runnable free) {
            super();
            this.meta = meta;
            this.pts = pts;
            this.frame = frame;
            this.free = free;
        }
        AudioStreamMetadata meta;
        long pts;
        ByteBuf frame;
        Runnable free;
    }

    @Override
    public void startVideo(RtspVideoStreamMetadata meta, Instant epoch, long epochPts) {
        synchronized (mutex) {
            LOG.info("Video stream starting for %s in state %s", input.getName(), recording ? "recording" : "not recording");
            videoMeta = meta;
            if (session.services.enableTimingAnalysis() || session.services.burninRequiresTimingAnalysis(input)) {
                videoTimingAnalyzer = new RtspTimingAnalyzer("rec-" + input.getName(), session.services.getExecutor(), session.services.enableTimingAnalysis());
                videoTimingAnalyzer.setVideo(videoMeta);
            }
            // Force reseeding
            baseServerTimestamp = 0;

            // Epoch offset in milliseconds: with a 90000 clock and epochPts 180000 this is 2000
            // ms, so the stream epoch becomes the wall time at PTS zero.
            long epochPtsMillis = epochPts * 1000 / meta.clock;
            videoStreamEpoch = epoch.toEpochMilli() + epochPtsMillis;
            startRecordingIfRequired();
            // Current PTS of video
            videoPtsOffset = (videoStreamEpoch - ptsEpoch - epochPtsMillis) * TIMEBASE / 1000;
        }
    }

    @Override
    public void videoFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (mutex) {
            if (videoTimingAnalyzer != null) {
                videoTimingAnalyzer.addVideoPacket(frameMeta, frame.readableBytes());
            }
            if (videoMeta != null) {
                // Current PTS for video
                long pts = computePts(frameMeta.timestamp, videoMeta.clock, useVideoStreamTimestamps, videoPtsOffset);
                // Make sure PTS is always increasing
                pts = Math.max(pts, lastRecordedVideoPts + 1);
                lastRecordedVideoPts = pts;
                RecordFile file = getFileForVideoPts(pts, frameMeta.iframe);
                // Make sure any pending audio data is saved if it might fit
                flushAudioFrames(false);
                if (file != null) {
                    file.appendVideoFrame(videoMeta, pts, frameMeta.iframe, frame, frameMeta::release);
                    return;
                }
            }

            // Anything that falls through here discards the frame
            frameMeta.release();
        }
    }

    @Override
    public void startAudio(RtspAudioStreamMetadata meta, Instant epoch, long epochPts) {
        synchronized (mutex) {
            LOG.info("Audio stream starting for %s in state %s", input.getName(), recording ? "recording" : "not recording");
            audioMeta = meta;

            long epochPtsMillis = epochPts * 1000 / meta.clock;
            audioStreamEpoch = epoch.toEpochMilli() + epochPtsMillis;
            startRecordingIfRequired();
            // As in startVideo, this runs under the mutex.
            audioPtsOffset = (audioStreamEpoch - ptsEpoch - epochPtsMillis) * TIMEBASE / 1000;
        }
    }

    @Override
    public void audioFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (mutex) {
            if (audioMeta != null) {
                // Current PTS for audio
                long pts = computePts(frameMeta.timestamp, audioMeta.clock, true, audioPtsOffset);
                // Audio before the recording epoch gives a negative PTS and is released without
                // being stored.
                if (pts >= 0) {
                    appendAudioFrame(pts, frame, frameMeta::release);
                    return;
                }
            }

            // Anything that falls through here discards the frame
            frameMeta.release();
        }
    }

    @Override
    public void noAudioOrVideo() {
        if (session.services.rollFileWhenNoAudioOrVideo()) {
            synchronized (mutex) {
                closeFiles();

                // Force epochs to re-seed
                videoStreamEpoch = null;
                audioStreamEpoch = null;
            }
        }
    }

    @Override
    public void endOfMedia() {
        stop();
    }

    /**
     * The recording has been stopped
     */
    private void stop() {
        synchronized (mutex) {
            if (videoTimingAnalyzer != null) {
                videoTimingAnalyzer.close();
            }
            // Mark recording as stopped so the channel can report completion once files are done
            recording = false;
            closeFiles();
        }
        maybeReportChannelComplete("recording stopped");
    }

    /**
     * Compute PTS, given the stream timestamp and clock
     */
    private long computePts(long timestamp, int clock, boolean useStreamTimestamp, long ptsOffset) {
        if (useStreamTimestamp) {
            // For example, timestamp 16000 on an 8000 Hz clock gives 180000, which is 2 s at 90
            // kHz.
            return timestamp * TIMEBASE / clock + ptsOffset;
        }
        // Use the server clock instead, seeded at the first frame after the video stream (re)starts
        long now = System.currentTimeMillis();
        // Zero means unseeded. startVideo resets it, so the first frame after a video (re)start
        // reads PTS zero.
        if (baseServerTimestamp == 0) {
            baseServerTimestamp = now;
        }
        return (now - baseServerTimestamp) * TIMEBASE / 1000;
    }

}
