/*
 * Records one time range of frames into per-channel outputs as one receiver in the router's chain.
 * Frames older than the start time are dropped. Frames before the stop time go to the channel's
 * output, with each new video or audio group opened through startVideo or startAudio. Frames at or
 * after the stop time mark that channel's stream complete and are passed on to later receivers.
 * When both streams of a channel are complete its endOfMedia fires, and once every channel has
 * fired the receiver is finished, which lets drain return so the router can remove it.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoChannel;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.List;

/**
 * Handles recording time ranges for the subset of frames fed to it from the media sources.
 */
class BufferedFrameRecordingReceiver implements BufferedFrameReceiver {

    /**
     * Upper bound on how long after stop the receiver waits for frames past the end time, and on
     * any single drain wait.
     */
    private static final long MAX_FINALIZE_TIME_MS = 3000;

    /**
     * Set by the router from the previous receiver before this one is added to the list; addFrame
     * reads it without a null check.
     */
    RecordingStartTime startTime;

    /**
     * Indexed like the channel list; a null entry means the group has no output for that channel.
     */
    RecordingOutputChannel[] outputChannels;

    boolean stopped;

    boolean shuttingDown;

    /**
     * Set once every channel has had endOfMedia, either by addFrame or by complete, and guarded by
     * this object's monitor.
     */
    boolean finished;

    /**
     * The time in VM clock ms time the recording should stop after.
     */
    long endTime;

    /**
     * Time in VM clock ms the recording should complete if no frame cause it to complete first
     */
    long finalizeTime;

    /**
     * Group currently started on the output for each channel; null before the first frame and
     * after that group's sentinel frame.
     */
    AudioBufferedFrameGroup[] audioFrameGroup;
    boolean[] completedAudio;

    VideoBufferedFrameGroup[] videoFrameGroup;
    boolean[] completedVideo;
    /**
     * Ensures endOfMedia is called at most once per channel.
     */
    boolean[] firedEom;

    public BufferedFrameRecordingReceiver(RecordingOutputChannelGroup outputChannelGroup, List<LocalVideoChannel> channels) {
        int numChannels = channels.size();
        outputChannels = new RecordingOutputChannel[numChannels];
        audioFrameGroup = new AudioBufferedFrameGroup[numChannels];
        completedAudio = new boolean[numChannels];
        videoFrameGroup = new VideoBufferedFrameGroup[numChannels];
        completedVideo = new boolean[numChannels];
        firedEom = new boolean[numChannels];
        for (int i = 0; i < numChannels; i++) {
            LocalVideoChannel channel = channels.get(i);
            outputChannels[i] = outputChannelGroup.getChannel(channels.get(i));
            // A stream counts as already complete when there is no output or the channel does not
            // record it, so it never holds up finishing.
            completedAudio[i] = outputChannels[i] == null || channel.getRecordAudio() == null;
            completedVideo[i] = outputChannels[i] == null || channel.getRecordVideo() == null;
            if (completedAudio[i] && completedVideo[i]) { // nothing to record for this channel
                firedEom[i] = true;
                // An existing output that records neither stream still gets its endOfMedia here.
                if (outputChannels[i] != null) {
                    outputChannels[i].endOfMedia();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "rec " + startTime + (stopped ? ("-" + Instant.ofEpochMilli(endTime)) : "...");
    }

    public RecordingStartTime replaceWithNewRecording(long videoPrerecordMillis, long audioPrerecordMillis) {
        stop();
        // The next recording starts exactly at this one's end time, so each frame time belongs to
        // one recording: earlier frames stay here and later ones fall through.
        return new RecordingStartTime(endTime, endTime);
    }

    public boolean stopRecording() {
        stop();
        // Always true, so the router appends a fresh frame store after this recording.
        return true;
    }

    @Override
    public synchronized void aboutToShutdown() {
        shuttingDown = true;
        // Wakes a drain blocked in drainWait on this monitor so it can complete.
        notifyAll();
    }

    @Override
    public synchronized void drain(BufferedFrameRouter target, boolean isLast, DrainBlocker drainBlocker) throws InterruptedException {
        // With a blocker, waits until finished, shut down or past finalizeTime; the wait releases
        // this monitor because drain is synchronized. Without one, as in the router's final pass,
        // it completes at once.
        if (drainBlocker != null) {
            while (!canComplete()) {
                drainBlocker.drainWait(this, getTimeToComplete());
            }
        }
        complete();
    }

    private boolean canComplete() {
        return finished || shuttingDown || DateUtil.currentTimeMillis() >= finalizeTime;
    }

    private int getTimeToComplete() {
        long time = finalizeTime - DateUtil.currentTimeMillis();
        // Remaining time is clamped to 0..3000 plus 1 so the wait is never wait(0), which would
        // block until notified: 1200 ms left gives 1201, an overdue time gives 1, and 5000 gives
        // 3001.
        return 1 + (int) Math.max(0, Math.min(time, MAX_FINALIZE_TIME_MS));
    }

    private synchronized void complete() {
        if (!finished) {
            finished = true;
            // Forces every channel complete and fires any outstanding endOfMedia; channels without
            // an output were marked fired in the constructor, so outputChannels[i] is non-null
            // when endOfMedia is called.
            for (int i = 0; i < outputChannels.length; i++) {
                completedVideo[i] = true;
                completedAudio[i] = true;
                if (!firedEom[i]) {
                    firedEom[i] = true;
                    outputChannels[i].endOfMedia();
                }
            }
            notifyAll();
        }
    }

    @Override
    public boolean addFrame(BufferedFrame f) {
        // Returning true ends distribution, so a frame older than this recording's start is
        // consumed here and never seen by later receivers.
        if (f.frameTime < (f.frameGroup.video ? startTime.videoStartTime : startTime.audioStartTime)) {
            // Before the pre-record start time
            f.release();
            return true;
        }
        int channelIndex = f.frameGroup.channelIndex;
        boolean isVideo = f.frameGroup.video;
        // After stop, a frame at or past the end time, or any frame once finished, only marks its
        // stream complete; returning false hands it to the next receiver.
        if (stopped && (f.frameTime >= endTime || finished)) {
            boolean completedSomething = false;
            if (isVideo) {
                if (!completedVideo[channelIndex]) {
                    completedSomething = true;
                    completedVideo[channelIndex] = true;
                }
            } else {
                if (!completedAudio[channelIndex]) {
                    completedSomething = true;
                    completedAudio[channelIndex] = true;
                }
            }
            if (completedSomething) {
                synchronized (this) {
                    if (!finished) {
                        // Checked under the monitor so endOfMedia fires once and finished is set
                        // only after every channel has fired, which wakes drain.
                        if (completedVideo[channelIndex] && completedAudio[channelIndex] && !firedEom[channelIndex]) {
                            firedEom[channelIndex] = true;
                            outputChannels[channelIndex].endOfMedia();
                        }
                        if (areAllTrue(firedEom)) {
                            finished = true;
                            notifyAll();
                        }
                    }
                }
            }
            return false;
        }
        RecordingOutputChannel channel = outputChannels[channelIndex];
        // No output for this channel, so the frame is consumed.
        if (channel == null) {
            f.release();
            return true;
        }
        if (isVideo) {
            // A non-null meta is a real frame; a null meta is the sentinel that ends its group.
            if (f.frameMeta != null) {
                if (videoFrameGroup[channelIndex] != f.frameGroup) {
                    if (!f.frameMeta.iframe) {
                        f.release();
                        return true;
                    }
                    VideoBufferedFrameGroup g = (VideoBufferedFrameGroup) f.frameGroup;
                    videoFrameGroup[channelIndex] = g;
                    // The output gets the group epoch and the first recorded frame's timestamp.
                    channel.startVideo(g.meta, g.epoch, f.frameMeta.timestamp);
                }
                channel.videoFrame(f.frameMeta, f.frame);
            } else {
                synchronized (this) {
                    VideoBufferedFrameGroup g = (VideoBufferedFrameGroup) f.frameGroup;
                    // Only the current group's sentinel clears it; when neither stream is active
                    // any more, the output is told through noAudioOrVideo.
                    if (videoFrameGroup[channelIndex] == g) {
                        videoFrameGroup[channelIndex] = null;
                        if (audioFrameGroup[channelIndex] == null) {
                            channel.noAudioOrVideo();
                        }
                    }
                }
            }
        } else {
            if (f.frameMeta != null) {
                // Audio groups start on any frame, with no I-frame check.
                if (audioFrameGroup[channelIndex] != f.frameGroup) {
                    AudioBufferedFrameGroup g = (AudioBufferedFrameGroup) f.frameGroup;
                    audioFrameGroup[channelIndex] = g;
                    channel.startAudio(g.meta, g.epoch, f.frameMeta.timestamp);
                }
                channel.audioFrame(f.frameMeta, f.frame);
            } else {
                synchronized (this) {
                    AudioBufferedFrameGroup g = (AudioBufferedFrameGroup) f.frameGroup;
                    if (audioFrameGroup[channelIndex] == g) {
                        audioFrameGroup[channelIndex] = null;
                        if (videoFrameGroup[channelIndex] == null) {
                            channel.noAudioOrVideo();
                        }
                    }
                }
            }
        }
        return true;
    }

    private void stop() {
        endTime = DateUtil.currentTimeMillis();
        finalizeTime = endTime + MAX_FINALIZE_TIME_MS;
        stopped = true;
    }

    private static boolean areAllTrue(boolean[] vals) {
        for (int i = 0; i < vals.length; i++) {
            if (!vals[i]) {
                return false;
            }
        }
        return true;
    }

}
