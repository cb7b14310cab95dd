/*
 * Callbacks from RtpDepacketizer: stream metadata changes, each decoded frame with its metadata,
 * and a single notice carrying a message when stream synchronization is lost.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import io.netty.buffer.ByteBuf;

public interface RtpDepacketizerListener {
	void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta);
	void receiveFrame(RtspFrameMeta frameMeta, ByteBuf frame);
	void streamSyncLost(String errorMessage);
}
