/*
 * Receives one channel's recorded media: startVideo or startAudio opens each frame group with its
 * epoch and first timestamp, frame calls follow, noAudioOrVideo signals both groups ended, and
 * endOfMedia comes once when recording finishes.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

/**
 * Used to write out data.
 */
public interface RecordingOutputChannel {

    void startVideo(RtspVideoStreamMetadata meta, Instant epochTime, long videoEpochTime);

    void videoFrame(RtspFrameMeta meta, ByteBuf frame);

    void startAudio(RtspAudioStreamMetadata meta, Instant epochTime, long audioEpochTime);

    void audioFrame(RtspFrameMeta meta, ByteBuf frame);

    void noAudioOrVideo();

    void endOfMedia();

}
