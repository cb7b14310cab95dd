/*
 * Reorders audio and video frames into one time-ordered sequence for the listener. Each frame is
 * queued with its time in seconds (timestamp divided by its track's clock), and frames are sent on
 * only up to the smaller of the two tracks' latest times, so neither track runs ahead of the
 * other. A missing track, or an AUDIO_EOF or VIDEO_EOF, lifts that track's bound to
 * Double.MAX_VALUE so the other track can drain. Status changes are held back until the matching
 * queues have emptied, with EOF fired after both per-track ends.
 */
package com.albenex.pss.manager.webserver.rtsp.datastream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class RtspInterleavingDataStream extends RtspProxyingDataStream {

    private double audioClock;
    /**
     * True once audio has ended and its queue is empty, or from the start when the sub-source has
     * no audio.
     */
    private boolean audioEof;
    /**
     * Time of the newest audio frame received, or Double.MAX_VALUE once audio has ended or is
     * absent; drainQueues uses it as an upper bound.
     */
    private double lastAudioOffset;
    private Queue<RtspFrame> audioFrames = new ArrayDeque<>();

    private double videoClock;
    private boolean videoEof;
    private double lastVideoOffset;
    private Queue<RtspFrame>videoFrames = new ArrayDeque<>();

    /**
     * Deferred listener notifications, at most one per change kind; a repeat of the same kind
     * replaces the earlier one.
     */
    private Map<RtspSubSourceStatusChange, Runnable> statusChanges = new HashMap<>();

    public RtspInterleavingDataStream(RtspDataStream stream) {
        super(stream);
    }

    @Override
    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (this) {
            // Example: an audio clock of 48000 and a timestamp of 24000 give 0.5 seconds.
            lastAudioOffset = frameMeta.timestamp / this.audioClock;
            audioFrames.add(new RtspFrame(lastAudioOffset, frameMeta, frame));
        }
        drainQueues();
    }

    @Override
    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (this) {
            lastVideoOffset = frameMeta.timestamp / this.videoClock;
            videoFrames.add(new RtspFrame(lastVideoOffset, frameMeta, frame));
        }
        drainQueues();
    }

    @Override
    public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start) {
        if(audioMeta != null) {
            audioClock = audioMeta.clock;
            lastAudioOffset = 0;
            audioEof = false;
        } else {
            // We'll just treat this as practically EOF from the start in order to stream the video ASAP.
            lastAudioOffset = Double.MAX_VALUE;
            audioEof = true;
        }

        if(videoMeta != null) {
            videoClock = videoMeta.clock;
            lastVideoOffset = 0.;
            videoEof = false;
        } else {
            // We'll just treat this as practically EOF from the start in order to stream the audio ASAP.
            lastVideoOffset = Double.MAX_VALUE;
            videoEof = true;
        }

        listener.subSourceStarted(videoMeta, audioMeta, start);
    }

    @Override
    public void subSourceStatusChanged(RtspSubSourceStatusChange change, long timestamp, Runnable currentSourceConsumed) {

        boolean deferNotification = true;

        synchronized (this) {
            switch (change) {
                case AUDIO_EOF:
                    lastAudioOffset = Double.MAX_VALUE;
                    break;
                case VIDEO_EOF:
                    lastVideoOffset = Double.MAX_VALUE;
                    break;
                case EOF:
                    // EOF passes straight through only when both tracks have already fully
                    // drained; otherwise it waits for fireEofListenersIfRequired.
                    if (audioEof && videoEof) {
                        deferNotification = false;
                    }
            }

            if (deferNotification) {
                this.statusChanges.put(change, () -> listener.subSourceStatusChanged(change, timestamp, currentSourceConsumed));
            }
        }

        // Per-track ends are always deferred, so draining here both flushes frames under the
        // raised bound and fires those ends once the queue is empty.
        if (change == RtspSubSourceStatusChange.AUDIO_EOF || change == RtspSubSourceStatusChange.VIDEO_EOF) {
            // These will drain the queues and notify the rest if relevant
            drainQueues();
        }

        if(!deferNotification){
            listener.subSourceStatusChanged(change, timestamp, currentSourceConsumed);
        }
    }

    private void drainQueues() {
        RtspFrame frame;

        synchronized (this) {
            // Example: audio at 1.0 s and video at 1.1 s give a bound of 1.0, so queued video at
            // 0.5 and audio at 1.0 go out, while video at 1.1 waits for later audio.
            double offset = Math.min(lastAudioOffset, lastVideoOffset);

            frame = popQueue(videoFrames, offset);
            RtspFrame audioFrame = popQueue(audioFrames, offset);

            while(frame != null || audioFrame != null) {
                // Merges by offset, and on equal offsets audio goes first. Listener calls happen
                // under the lock, so concurrent drains cannot interleave their output.
                if(frame != null && (audioFrame == null || frame.offset < audioFrame.offset)) {
                    listener.videoStreamFrame(frame.meta, frame.frame);
                    frame = popQueue(videoFrames, offset);
                } else {
                    listener.audioStreamFrame(audioFrame.meta, audioFrame.frame);
                    audioFrame = popQueue(audioFrames, offset);
                }
            }
        }

        // fire listeners if necessary
        fireEofListenersIfRequired();
    }

    private RtspFrame popQueue(Queue<RtspFrame> queue, double maxOffset) {
        RtspFrame frame;

        synchronized (this) {
            frame = queue.isEmpty() ? null : queue.peek();
            // A frame exactly at the bound is sent; frames past it stay queued.
            if (frame == null || frame.offset > maxOffset) return null;
            queue.poll();

            return frame;
        }
    }

    private void fireEofListenersIfRequired() {
        // fire listeners if necessary
        List<Runnable> listenerActions = new ArrayList<>();

        synchronized (this) {
            // if the end of file has been reached and there are no pending frames, fire the EOF listeners
            if (lastAudioOffset == Double.MAX_VALUE && audioFrames.isEmpty() && !audioEof) {
                audioEof = true;

                CollectionUtil
                        .removeIfPresent(this.statusChanges, RtspSubSourceStatusChange.AUDIO_EOF, listenerActions::add);
            }
            if (lastVideoOffset == Double.MAX_VALUE && videoFrames.isEmpty() && !videoEof) {
                videoEof = true;

                CollectionUtil
                        .removeIfPresent(this.statusChanges, RtspSubSourceStatusChange.VIDEO_EOF, listenerActions::add);
            }

            if (videoEof && audioEof) {
                // Generate an EOF after all other queued events if required
                CollectionUtil.removeIfPresent(this.statusChanges, RtspSubSourceStatusChange.EOF, listenerActions::add);
            }
        }

        // Actions run outside the lock in the order added: audio end, video end, then EOF.
        listenerActions.forEach(Runnable::run);
    }
}
