package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

/**
 * Receive data frames from data provider and generate {@link BufferedFrame}s (which have absolute UTC time
 * assigned to them).
 */
class StreamFrameCollector implements AvStreamReceiver {

    private final AvStream avStream;
    private final boolean video;
    final int channelIndex;
    private AvStreamReceiverWrapper wrapper;
    private BufferedFrameGroup frameGroup;
    private BufferedFrameRouter frameRouter;
    private long lastFrameTime;
    private boolean frameDrop;

    /**
     * Construct AV stream receiver.
     *
     * @param avStream
     *            reference to AV stream
     * @param video
     *            true if we are collecting video frames
     * @param channelIndex
     *            stream channel index
     * @param frameRouter
     *            reference to frame router object
     * @param constraints
     *            AV stream constraints
     */
    public StreamFrameCollector(AvStream avStream, boolean video, int channelIndex, BufferedFrameRouter frameRouter,
            AvStreamConstraints constraints) {

        this.avStream = avStream;
        this.video = video;
        this.channelIndex = channelIndex;
        this.frameRouter = frameRouter;

        // The caller's constraints object is changed in place so this receiver only asks for its
        // own media type.
        constraints.wantVideo = video;
        constraints.wantAudio = !video;
        this.wrapper = new AvStreamReceiverWrapper(this, constraints);

        avStream.addStreamReceiver(wrapper);
    }

    /**
     * Close this AV stream receiver by detaching it from the AV stream.
     */
    public void close() {

        avStream.removeStreamReceiver(wrapper);
    }

    @Override
    public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta,
            AvStreamMetadata streamMeta) {

        if (video) {
            if (videoMeta != null) {

                this.frameGroup = new VideoBufferedFrameGroup(videoMeta, channelIndex);
            }
        } else {
            if (audioMeta != null) {

                this.frameGroup = new AudioBufferedFrameGroup(audioMeta, channelIndex);
            }
        }
    }

    @Override
    public void streamStarted(Instant streamEpoch) {

        // The group stays null if streamStarting had no metadata for this media type, and then all
        // frames are discarded.
        if (frameGroup != null) {
            frameGroup.epoch = streamEpoch;
            frameGroup.epochMillis = streamEpoch.toEpochMilli();
        }
    }

    @Override
    public void streamStopped(String error) {

        if (frameGroup != null) {

            // Push an empty frame after stream end
            frameRouter.handleFrame(new BufferedFrame(frameGroup, null, null, lastFrameTime + 1), null);
            frameGroup = null;
        }
    }

    @Override
    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {

        // Every frame that is not routed must release its metadata here; a routed frame hands both
        // on to the router.
        if (video || frameGroup == null) {
            frameMeta.release();
            return;
        }

        // Converts the RTP timestamp from clock ticks to milliseconds since the stream epoch and
        // adds the epoch, e.g. timestamp 16000 at clock 8000 gives 2000 ms after epoch.
        // Multiplying by 1000 first keeps sub-second precision that dividing first would lose.
        long frameTime = (frameMeta.timestamp * 1000L) / frameGroup.clock + frameGroup.epochMillis;
        // Frames that do not advance time are released and dropped, so routed audio frames always
        // have strictly increasing times.
        if (frameTime <= lastFrameTime) {
            frameMeta.release();
            return;
        }

        lastFrameTime = frameTime;

        frameRouter.handleFrame(new BufferedFrame(frameGroup, frameMeta, frame, frameTime), null);
    }

    @Override
    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {

        if (!video || frameGroup == null) {
            frameMeta.release();
            return;
        }

        // Same tick-to-millisecond conversion as for audio; frames arriving before streamStarted
        // use an epoch of zero.
        long frameTime = (frameMeta.timestamp * 1000L) / frameGroup.clock + frameGroup.epochMillis;
        // After a dropped frame, skip everything until the next I-frame
        if (frameTime <= lastFrameTime || (frameDrop && !frameMeta.iframe)) {
            // Once set, the drop flag stays on until an I-frame arrives, since later frames depend
            // on the skipped one.
            frameDrop = true;
            frameMeta.release();
            return;
        }

        lastFrameTime = frameTime;
        // Only a frame that is actually routed clears the drop flag.
        frameDrop = false;

        frameRouter.handleFrame(new BufferedFrame(frameGroup, frameMeta, frame, frameTime), null);
    }
}
