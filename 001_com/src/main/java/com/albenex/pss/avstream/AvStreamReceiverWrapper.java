/*
 * Sits between a stream source and one AvStreamReceiver, tracking in a small state machine whether
 * that receiver has been told that a stream is starting, has started or has stopped. A caller
 * first asks a beforeSend* method, which runs under the lock, changes the state and returns SEND_*
 * flags saying which listener calls to make. The caller then makes those calls
 * (sendStreamStarting, setBaseTimestamps, send*Frame, sendStop) outside the lock, and each one
 * completes the transition. frameSendCount lets a stop requested while frames are being delivered
 * wait until the last of them finishes. Frames are filtered by the receiver's constraints and
 * rebased against the base timestamps.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

public class AvStreamReceiverWrapper {
    private static final Log LOG = Log.makeLog();
    // return flags for beforeSendFrame
    public final static int SEND_STARTING = 1;
    public final static int SEND_FRAME = 2;
    /**
     * SEND_SET_BASETIME obliges the caller to follow with setBaseTimestamps; until then the state
     * stays REPORTING_STARTED and no further frames are granted.
     */
    public final static int SEND_SET_BASETIME = 4;

    /**
     * The REPORTING_* states and UNREPORTING mark a listener call in progress outside the lock.
     * STARTING means the metadata has been reported but no base time has been set yet.
     */
    private enum ReportState {
        NO_STREAM,
        REPORTING_STARTING,
        REPORTING_STARTED,
        UNREPORTING,
        STARTING,
        STARTED, // timebase has arrived, frames can flow
    }

    private final AvStreamReceiver listener;
    private final AvStreamConstraints constraints;
    private final boolean wantFrames, wantAudio, wantVideo;

    private ReportState reportState = ReportState.NO_STREAM;
    private boolean pendingStop;
    private String pendingStopReason;

    /**
     * Counts frames granted SEND_FRAME whose send*Frame call has not yet reached afterSendFrame. A
     * deferred stop fires when this count returns to zero.
     */
    private int frameSendCount;

    /**
     * Subtracted from incoming frame timestamps so the receiver sees times relative to the start
     * of the stream.
     */
    private long baseVideoTimestamp;
    private long baseAudioTimestamp;

    public AvStreamReceiverWrapper(AvStreamReceiver listener, AvStreamConstraints constraints) {
        this.listener = listener;
        this.constraints = constraints;
        // A null constraints object means the receiver wants frames, video and audio.
        this.wantFrames = constraints == null ? true : constraints.wantFrames;
        this.wantVideo = constraints == null ? true : constraints.wantVideo;
        this.wantAudio = constraints == null ? true : constraints.wantAudio;
    }

    public AvStreamConstraints getStreamConstraints() {
        return constraints;
    }

    /**
     * Metadata never carries a frame, so it passes canStart false and newStreamsOnly true. It
     * returns true only from NO_STREAM, in which case the caller must now call sendStreamStarting.
     * If the receiver wants none of the tracks present, nothing is reported.
     */
    public boolean beforeSendMeta(boolean hasVideo, boolean hasAudio) {
        if ((wantVideo && hasVideo) || (wantAudio && hasAudio)) {
            int result = beforeSendFrame(false, true);
            assert (result & SEND_FRAME) == 0;
            return (result & SEND_STARTING) != 0;
        } else {
            return false;
        }
    }

    /**
     * The iframe flag serves as canStart, so only an I-frame can start a stream or set its base
     * time. Returns 0 when video is not wanted.
     */
    public int beforeSendVideoFrame(boolean iframe, boolean newStreamsOnly) {
        return wantVideo ? beforeSendFrame(iframe, newStreamsOnly) : 0;
    }

    public int beforeSendAudioFrame(boolean audioOnlyStream) {
        // Audio may start the stream only when the stream is audio-only or the receiver ignores
        // video; otherwise it gets frames only once a video I-frame has started the stream.
        return wantAudio ? beforeSendFrame(audioOnlyStream || !wantVideo, false) : 0;
    }

    /**
     * Returns true only when the caller must call sendStop now. If frames are in flight or a
     * starting report is running, the stop is recorded as pending and the call that finishes last
     * sends it. A stop in UNREPORTING or NO_STREAM changes nothing.
     */
    public synchronized boolean beforeSendStop(String error) {
        switch (reportState) {
            case STARTING:
            case STARTED:
                if (frameSendCount == 0) {
                    reportState = ReportState.UNREPORTING;
                    pendingStopReason = error;
                    return true;
                } else {
                    // frames are in flight; the last one to finish sends the stop
                    pendingStop = true;
                    pendingStopReason = error;
                    return false;
                }
            case REPORTING_STARTING:
            case REPORTING_STARTED:
                pendingStop = true;
                pendingStopReason = error;
                return false;
            case UNREPORTING:
            case NO_STREAM:
                return false;
            default:
                assert false;
                return false;
        }
    }

    public void ensureStopped(String error) {
        if (beforeSendStop(error)) {
            // Sends the stop outside the lock that beforeSendStop took.
            sendStop();
        }
    }

    public void setBaseTimestamps(long baseVideoTimestamp, long baseAudioTimestamp, Instant streamEpoch) {
        // Written before the locked switch to STARTED below; frames are granted again only after
        // that switch, so they see these values.
        this.baseVideoTimestamp = baseVideoTimestamp;
        this.baseAudioTimestamp = baseAudioTimestamp;

        try {
            listener.streamStarted(streamEpoch);
        } catch (Throwable t) {
            LOG.error(t, "Error calling streamStarted");
        }

        boolean unreport = false;

        synchronized (this) {
            assert reportState == ReportState.REPORTING_STARTED;
            // If frames are still counted, the pending stop stays set and afterSendFrame sends it.
            if (pendingStop && frameSendCount == 0) {
                unreport = true;
                pendingStop = false;
                reportState = ReportState.UNREPORTING;
            } else {
                reportState = ReportState.STARTED;
            }
        }

        if (unreport) {
            sendStop();
        }
    }

    public void sendStreamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
        try {
            // Metadata for tracks the receiver does not want is withheld as null.
            listener.streamStarting(
                wantVideo ? videoMeta : null,
                wantAudio ? audioMeta : null,
                streamMeta
            );
        } catch (Throwable t) {
            LOG.error(t, "Error calling streamStarted()");
        }

        boolean unreport = false;

        synchronized (this) {
            assert reportState == ReportState.REPORTING_STARTING || reportState == ReportState.REPORTING_STARTED;

            // In REPORTING_STARTED, the first grant both started the stream and sent a frame, so
            // setBaseTimestamps finishes the transition instead.
            if (reportState == ReportState.REPORTING_STARTING) {
                if (pendingStop && frameSendCount == 0) {
                    unreport = true;
                    pendingStop = false;
                    reportState = ReportState.UNREPORTING;
                } else {
                    reportState = ReportState.STARTING;
                }
            }
        }

        if (unreport) {
            sendStop();
        }
    }

    public void sendAudioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        try {
            // A frame whose stop arrived after it was granted is skipped, but afterSendFrame still
            // runs to release its count.
            if (!pendingStop) {
                long timestamp = frameMeta.timestamp - baseAudioTimestamp;
                // Audio from before the base time is dropped: with base 1000, a frame at 990 gives
                // -10 and is skipped.
                if (timestamp >= 0) {
                    // Takes a reference on the original meta, dropped again through the new meta's
                    // release callback.
                    frameMeta.addRef();
                    listener.audioStreamFrame(new RtspFrameMeta(true, timestamp, frameMeta::release), frame);
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Error calling audioStreamFrame()");
        }
        afterSendFrame();
    }

    public void sendVideoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        try {
            if (!pendingStop) {
                long timestamp = frameMeta.timestamp - baseVideoTimestamp;
                frameMeta.addRef();
                // slice gives the listener its own reader and writer indices over the same bytes.
                listener.videoStreamFrame(new RtspFrameMeta(frameMeta.iframe, timestamp, frameMeta::release), frame.slice());
            }
        } catch (Throwable t) {
            LOG.error(t, "Error calling videoStreamFrame()");
        }
        afterSendFrame();
    }

    /**
     * Must follow a true beforeSendStop or a move to UNREPORTING. It returns the wrapper to
     * NO_STREAM so that a later frame can start a new stream.
     */
    public void sendStop() {
        try {
            listener.streamStopped(pendingStopReason);
        } catch (Throwable t) {
            LOG.error(t, "Error calling streamStopped()");
        }
        synchronized (this) {
            assert reportState == ReportState.UNREPORTING;
            reportState = ReportState.NO_STREAM;
        }
    }

    /**
     * Example: the first video I-frame in NO_STREAM with wantFrames returns 7 (all flags) and
     * moves to REPORTING_STARTED. A non-I-frame there returns only SEND_STARTING. After
     * sendStreamStarting the state is STARTING, and the next I-frame returns SEND_FRAME |
     * SEND_SET_BASETIME = 6.
     */
    private synchronized int beforeSendFrame(boolean canStart, boolean newStreamsOnly) {
        int result = 0;

        switch (reportState) {
            case NO_STREAM:
                if (wantFrames && canStart) {
                    reportState = ReportState.REPORTING_STARTED;
                    result = SEND_FRAME | SEND_STARTING | SEND_SET_BASETIME;
                } else {
                    reportState = ReportState.REPORTING_STARTING;
                    result = SEND_STARTING;
                }
                break;
            // While a listener call is in progress, nothing is granted or counted.
            case REPORTING_STARTING:
            case REPORTING_STARTED:
            case UNREPORTING:
                break;
            case STARTING:
                if (wantFrames && canStart && !pendingStop && !newStreamsOnly) {
                    reportState = ReportState.REPORTING_STARTED;
                    result = SEND_FRAME | SEND_SET_BASETIME;
                } else {
                    result = 0;
                }
                break;
            case STARTED:
                if (!pendingStop && wantFrames && !newStreamsOnly) {
                    result = SEND_FRAME;
                } else {
                    result = 0;
                }
                break;
            default:
                assert false;
                break;
        }

        // Only granted frames are counted, matching the single afterSendFrame that each send*Frame
        // call makes.
        if ((result & SEND_FRAME) != 0) {
            frameSendCount++;
        }

        return result;
    }

    /**
     * The last outstanding frame turns a pending stop into UNREPORTING and sends it after the lock
     * is released.
     */
    private void afterSendFrame() {
        boolean unreport = false;

        synchronized (this) {
            frameSendCount--;

            if (frameSendCount == 0 && pendingStop) {
                unreport = true;
                pendingStop = false;
                reportState = ReportState.UNREPORTING;
            }
        }
        if (unreport) {
            sendStop();
        }
    }
}
