/*
 * Callbacks for one playback: its start and end, with the end reason and the last video and audio
 * timestamps, frames for each track, metadata when a sub-source starts, and sub-source status
 * changes carrying a stream position and a completion callback.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspSubSourceStatusChange;

import io.netty.buffer.ByteBuf;

import java.util.Date;

public interface RtspDataStreamListener {
  void playbackStarted(RtspRange newRange);

  void playbackEnded(RtspDataStreamEndReason endReason, String error, int lastVideoTimestamp, int lastAudioTimestamp);

  void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame);

  void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame);

  void subSourceStatusChanged(RtspSubSourceStatusChange statusChange, long streamPosition, Runnable onDone);

  void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date streamTime);
}
