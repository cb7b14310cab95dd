/*
 * Plays an MP4 held in an in-memory buffer as a live source, emitting video and audio frames at
 * wall-clock pace. connect reads the metadata once, builds the RTSP metadata and starts playback.
 * readFrames then delivers frames under flow control, and atTime schedules each one relative to
 * basePlayTime. Playback is offset by the time elapsed since the object was created, so a late
 * connect joins the file mid-way. The videoSource reference, guarded by mutex, marks the current
 * playback: closing sets it to null, and any scheduled frame or end action for an older source is
 * dropped.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.stream.InMemMediaServerStream;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.util.Log;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A source of an rtsp stream - i.e. source of video and/or audio frames.
 */
public class LocalVideoFileAvStream extends BaseSourceAvStream {

    private static final com.albenex.pss.util.Log LOG = Log.makeLog();

    /**
     * Video timestamps use a 90 kHz clock; for example, a frame 1.5 s after the start offset gets
     * timestamp 135000.
     */
    private static final int VIDEO_CLOCK = 90000;

    /**
     * Playback position is derived from the time elapsed since this instant.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Holds the whole file. buffer.array() is read in connect, so the buffer must be backed by an
     * accessible array.
     */
    private final ByteBuffer buffer;

    /**
     * Null before connect and after closeStream. Callbacks compare it by identity to tell whether
     * their playback is still current.
     */
    private RandomAccessVideoSource videoSource;

    private long basePlayTime; // valid while playing only, system time of start of file playing

    public LocalVideoFileAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, ByteBuffer buffer) {
        super(executor, codecManager, name, null);
        this.buffer = buffer;
    }

    // ======================================================================================
    // messages from media server

    @Override
    public void close() {
        // Releases the source only; unlike stopIfRequired, it does not report the stream as gone.
        closeStream();
    }

    /*****************************************************************************************************
     * messages to media server
     ****************************************************************************************************/

    @Override
    protected boolean isStreamAvailable() {
        return true; // no constraints
    }

    /*****************************************************************************************************
     * message processing methods
     ****************************************************************************************************/

    @Override
    protected void connect() {
        // Runs only while no source exists, so repeated connect calls during playback do nothing.
        if (videoSource == null) {
            LOG.info("%s: get video meta", name);
            VideoSourceExternalMetadata sourceMeta = new VideoSourceExternalMetadata(0, 0);
            videoSource = new Mp4FileVideoSource(new InMemMediaServerStream(executor, name, buffer.array()), sourceMeta, null);
            // Metadata arrives asynchronously in the receiver, which does all its work under
            // mutex.
            videoSource.readMetadata(
                67,
                new VideoSourceMetadataReceiver() {

                    @Override
                    public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
                        synchronized (mutex) {
                            if (error != null) {
                                LOG.error("%s: Error fetching video meta: %s", name, error);
                            } else {
                                if (metadata.video != null) {
                                    videoMeta = new RtspVideoStreamMetadata(metadata.video, VIDEO_CLOCK, null);
                                }
                                if (metadata.audio != null) {
                                    audioMeta = new RtspAudioStreamMetadata(metadata.audio, metadata.audio.sampleRate, null);
                                }
                                // Checked after the asynchronous read because the stream may have
                                // been closed, or may no longer want a connection, while the
                                // metadata was loading.
                                if (!shouldConnect() || videoSource == null || (videoMeta == null && audioMeta == null)) {
                                    LOG.info("%s: Not playing video", name);
                                } else {
                                    outputMeta();
                                    startPlayingVideo(metadata.duration);
                                }
                            }
                        }
                    }
                },
                null
            );
        }
    }

    /**
     * Runs action at basePlayTime plus time seconds. For example, with basePlayTime 10000, time
     * 2.5 and now 12000, the action is scheduled 500 ms ahead. Actions already due or late run at
     * once on the calling thread. The source identity is checked both before scheduling and again
     * when the task fires.
     */
    private void atTime(RandomAccessVideoSource playSource, double time, Runnable action) {
        long now = System.currentTimeMillis();
        long actionTime = basePlayTime + (long) (time * 1000);
        long delay = actionTime - now;
        synchronized (mutex) {
            if (playSource != videoSource) {
                return;
            }
            if (delay > 0) {
                executor.schedule(
                    () -> {
                        synchronized (mutex) {
                            if (playSource != videoSource) {
                                return;
                            }
                        }
                        // The action runs outside the mutex, once the identity check has passed.
                        action.run();
                    },
                    delay, TimeUnit.MILLISECONDS
                );
                return;
            }
        }
        action.run();
    }

    private void startPlayingVideo(double videoDuration) {
        long now = System.currentTimeMillis();
        long offsetMs = now - startTime;
        // Less than 750 ms since creation is treated as the start of the file.
        if (offsetMs < 750) {
            offsetMs = 0;
        }
        double startOffset = offsetMs / 1000.0;
        LOG.info("%s: start video playback @%s %s %s", name, offsetMs, videoMeta != null ? videoMeta.codec : "", audioMeta != null ? audioMeta.codec : "");
        // Already past the end: nothing plays and no stream-gone report is made.
        if (startOffset >= videoDuration) {
            return;
        }
        // For example, with now 20000 and a 3 s offset, basePlayTime becomes 17500, so the frame
        // at 3.0 s is emitted at 20500.
        basePlayTime = now + 500 - (long) (startOffset * 1000); // playback begins 500ms from now

        // Captured so that callbacks can detect whether a later connect or a close has replaced
        // this playback.
        RandomAccessVideoSource thisSource = videoSource;
        // Each track has its own flow control, and each emitted frame's meta releases one more
        // read through allowReads(1).
        ReadFrameFlowControl audioFlowControl = new ReadFrameFlowControl(40);
        ReadFrameFlowControl videoFlowControl = new ReadFrameFlowControl(20);

        VideoFrameReceiver listener = new VideoFrameReceiver() {

            @Override
            public void receiveFrame(final double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                if ((flags & AUDIO) == 0) {
                    // video
                    atTime(
                        thisSource,
                        frameDisplayTime,
                        () -> {
                            // Timestamps are relative to the start offset, so the first frame
                            // played is near 0 whatever the position in the file.
                            long timestamp = (long) ((frameDisplayTime - startOffset) * VIDEO_CLOCK);
                            boolean sync = (flags & DECODE_SYNC) != 0;
                            RtspFrameMeta meta = new RtspFrameMeta(sync, timestamp, () -> videoFlowControl.allowReads(1));
                            outputVideoFrame(meta, Unpooled.wrappedBuffer(frame), false);
                        }
                    );
                } else {
                    // audio
                    atTime(
                        thisSource,
                        frameDisplayTime,
                        () -> {
                            // Audio uses its sample rate as the clock; for example, 0.5 s at 48000
                            // Hz gives 24000.
                            long timestamp = (long) ((frameDisplayTime - startOffset) * audioMeta.sampleRate);
                            RtspFrameMeta meta = new RtspFrameMeta(true, timestamp, () -> audioFlowControl.allowReads(1));
                            outputAudioFrame(meta, Unpooled.wrappedBuffer(frame));
                        }
                    );
                }
            }

            @Override
            public void finished(double lastFrameTimeIncluded, String error, int flags) {
                synchronized (mutex) {
                    // An end report for a replaced or closed source is dropped.
                    if (thisSource != videoSource) {
                        return;
                    }
                }
                // The end is reported 0.1 s after the last frame's time, not immediately.
                atTime(
                        thisSource,
                        lastFrameTimeIncluded + 0.1, // play the last frame & audio till its done
                        () -> {
                            // An error message takes priority; otherwise the EOF flag selects "end
                            // of file", and any other end gives "unknown".
                            reportStreamGone(error != null ? error : ((flags & EOF) != 0 ? "end of file" : "unknown"));
                        });
            }
        };

        if (videoMeta != null) {
            // Video and audio are read as separate passes over the same source with one shared
            // listener, which tells them apart by the AUDIO flag.
            videoSource.readFrames(
                startOffset, videoDuration,
                0, 365 * 24 * 3600,
                258, // video samples
                0,
                listener,
                videoFlowControl,
                null
            );
        }

        if (audioMeta != null) {
            videoSource.readFrames(
                startOffset, videoDuration,
                0, 365 * 24 * 3600,
                2049, // audio samples
                0,
                listener,
                audioFlowControl,
                null
            );
        }
    }

    /*****************************************************************************************************
     * implementation methods
     ****************************************************************************************************/

    @Override
    protected void stopIfRequired() {
        // Closes the source under the mutex, then reports "stopped" outside it.
        synchronized (mutex) {
            closeStream();
        }
        super.reportStreamGone("stopped");
    }

    private void closeStream() {
        synchronized (mutex) {
            if (videoSource != null) {
                videoSource.close();
            }
            // Cleared even when already null, so every pending callback sees a mismatch and stops.
            videoSource = null;
        }
    }

    /**
     * Takes no action on timeouts; output is driven entirely by the playback schedule.
     */
    @Override
    protected void receiveTimeout(int secsElapsed) {
    }
}
