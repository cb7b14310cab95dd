/*
 * Consumes depacketized RTP output on an RTSP session's audio back channel. On a metadata update
 * it checks that only audio metadata arrived and that the session has a back channel group, then
 * asks the session to create the back stream with the shared executor and codec manager. Each
 * received frame goes first to an optional line-out player, then to the session's back channel
 * stream if one exists; otherwise only the frame meta is released. Loss of stream sync is only
 * logged.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

public class BackstreamRtpDepacketizerListener implements RtpDepacketizerListener {
    private final Log LOG = Log.makeLog();

    private final String name;
    private final RtspSession<?> session;
    private final ScheduledExecutorService executor;
    private final CodecManager codecManager;
    private final FutureRtspResponse response;
    /**
     * Starts empty; setDevLineOut with null also leaves it empty, so frames are passed to a player
     * only when one was set.
     */
    private Optional<RtspStreamLineOutPlayer> devLineOut;

    BackstreamRtpDepacketizerListener(final String backstreamName,
                                      final RtspSession<?> session,
                                      final FutureRtspResponse response,
                                      final ScheduledExecutorService executorService,
                                      final CodecManager codecManager) {
        this.name = backstreamName;
        this.session = session;
        this.executor = executorService;
        this.codecManager = codecManager;
        this.response = response;
        devLineOut = Optional.empty();
    }

    void setDevLineOut(RtspStreamLineOutPlayer player) {
        devLineOut = Optional.ofNullable(player);
    }

    @Override
    public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
        LOG.info("Received metadata: video (%s) audio (%s)",
                videoMeta == null ? "none" : videoMeta,
                audioMeta == null ? "none" : audioMeta);

        if (isValidStreams(videoMeta, audioMeta)) {
            // Runs on every metadata update that passes the checks, not only the first one.
            session.createBackStream(name, audioMeta, executor, codecManager);
        }
    }

    /**
     * Video metadata rejects the update even when audio is also present; the checks run in order,
     * and the first failure's message is logged.
     */
    private boolean isValidStreams(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
        if (videoMeta != null) {
            LOG.error("Received video metadata on audio back channel");
            return false;
        }
        if (audioMeta == null) {
            LOG.error("Received empty audio metadata on audio back channel");
            return false;
        }
        if (session.getBackChannelGroup() == null) {
            LOG.error("Stream incapable of receiving audio back channel");
            return false;
        }
        return true;
    }

    @Override
    public void receiveFrame(RtspFrameMeta meta, ByteBuf frame) {
        // The line-out player sees each frame before the session stream does.
        devLineOut.ifPresent(player -> player.writeFrame(meta, frame));

        if (session.hasBackChannelStream()) {
            session.getBackChannelStream().audioBufferReceived(meta, frame);
        } else {
            // Frames that arrive before the back stream exists, for example before valid metadata,
            // have their meta released here because nothing else consumes it.
            meta.release();
        }
    }

    @Override
    public void streamSyncLost(String message) {
        LOG.error("Stream sync lost: %s", message);
    }
}
