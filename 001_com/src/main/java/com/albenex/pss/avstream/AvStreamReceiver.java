/*
 * Defines the callbacks through which a stream consumer receives per-track metadata, the epoch
 * that frame times count from, audio and video frames, and a stop with its reason.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

public interface AvStreamReceiver {
    void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta);
    /**
     * A no-op by default, so a receiver that does not need the epoch need not implement it.
     */
    default void streamStarted(Instant streamEpoch) {};
    void streamStopped(String reason);
    void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf data);
    void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf data);
}
