/*
 * Passes every event from the wrapped stream through unchanged while remembering the newest audio
 * frame and the newest video frame, each holding an extra reference on its metadata. When a
 * sub-source reports AUDIO_EOF or VIDEO_EOF, the given padded end timestamp is recorded for that
 * track, but only if a frame of that track has been seen. When playback ends with reason EOF, each
 * track's remembered frame is sent once more, stamped with that end time if it lies after the
 * frame. The stored references are then released and playbackEnded is forwarded.
 */
package com.albenex.pss.manager.webserver.rtsp.datastream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamEndReason;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.util.Date;
import java.util.function.BiConsumer;

public class RtspEndTimePaddingDataStream extends RtspProxyingDataStream {

    private static final Log LOG = Log.makeLog();
    /**
     * Set by playbackEnded; once true, incoming frames are still forwarded but no longer stored,
     * so nothing is kept after the stored references are released.
     */
    private boolean closed = false;
    private RtspFrame lastAudioFrame;
    /**
     * Padded end for audio; null means no padding, either because no AUDIO_EOF arrived or because
     * a new sub-source started since.
     */
    private Long audioEndTimestamp;
    private RtspFrame lastVideoFrame;
    private Long videoEndTimestamp;


    public RtspEndTimePaddingDataStream(RtspDataStream stream) {
        super(stream);
    }

    @Override
    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (this) {
            if(!closed) {
                // The previous frame's metadata reference is given back before the newer one is
                // kept; the offset is not used by this class, so 0 is stored.
                if(lastAudioFrame != null) lastAudioFrame.meta.release();
                lastAudioFrame = new RtspFrame(0., frameMeta.addRef(), frame);
            }
        }
        listener.audioStreamFrame(frameMeta, frame);
    }

    @Override
    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (this) {
            if(!closed) {
                if(lastVideoFrame != null) lastVideoFrame.meta.release();
                lastVideoFrame = new RtspFrame(0., frameMeta.addRef(), frame);
            }
        }
        listener.videoStreamFrame(frameMeta, frame);
    }

    @Override
    public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start) {
        // Clearing the end times stops an earlier sub-source's EOF from padding the one now
        // starting; the remembered frames themselves are kept.
        audioEndTimestamp = null;
        videoEndTimestamp = null;
        listener.subSourceStarted(videoMeta, audioMeta, start);
    }

    @Override
    public void subSourceStatusChanged(RtspSubSourceStatusChange change,
                                       long paddedEndTimestamp,
                                       Runnable currentSourceConsumed) {
        switch (change) {
            case AUDIO_EOF:
                if(lastAudioFrame != null) audioEndTimestamp = paddedEndTimestamp;
                break;
            case VIDEO_EOF:
                if(lastVideoFrame != null) videoEndTimestamp = paddedEndTimestamp;
                break;
        }

        listener.subSourceStatusChanged(change, paddedEndTimestamp, currentSourceConsumed);
    }

    private void resendLastFrameIfRequired(RtspFrame frame,
                                           Long paddedEndTimestamp,
                                           BiConsumer<RtspFrameMeta, ByteBuf> sendFrame) {


        if(paddedEndTimestamp != null && frame != null) {

            // Example: a last frame at 9000 and a padded end of 12000 leave 3000, so a copy
            // stamped 12000 is sent; an end at or before 9000 sends nothing.
            long remaining = paddedEndTimestamp - frame.meta.timestamp;

            if(remaining > 0) {
                // addRef takes a reference for the copy, and meta::release is handed to the copy
                // so that reference can be returned through it; the frame bytes are the same
                // buffer object, not a new one.
                RtspFrameMeta meta = frame.meta.addRef();
                ByteBuf data = frame.frame;

                sendFrame.accept(new RtspFrameMeta(meta.iframe, paddedEndTimestamp, meta::release), data);
            }
        }
    }

    @Override
    public void playbackEnded(RtspDataStreamEndReason endReason,
                              String error,
                              int videoTimestamp,
                              int audioTimestamp) {
        LOG.info("playbackEnded( %s )", endReason);
        synchronized (this) {
            // Set first so that frames arriving concurrently are not stored after the release
            // below.
            closed = true;
        }
        if(endReason == RtspDataStreamEndReason.EOF) {
            // The resends must come before the release below, because they read the stored
            // metadata and add a reference to it.
            resendLastFrameIfRequired(lastVideoFrame, videoEndTimestamp, listener::videoStreamFrame);
            resendLastFrameIfRequired(lastAudioFrame, audioEndTimestamp, listener::audioStreamFrame);
        }
        synchronized (this) {
            if(lastAudioFrame != null) { lastAudioFrame.meta.release(); lastAudioFrame = null; }
            if(lastVideoFrame != null) { lastVideoFrame.meta.release(); lastVideoFrame = null; }
        }
        listener.playbackEnded(endReason, error, videoTimestamp, audioTimestamp);
    }
}
