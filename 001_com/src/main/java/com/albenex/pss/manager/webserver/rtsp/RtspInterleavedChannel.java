/*
 * Sends interleaved RTP data over the RTSP connection and exposes its close future.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;

public interface RtspInterleavedChannel {
    public ChannelFuture sendInterleavedRtp(int channelId, ByteBuf payload);
    public ChannelFuture onClose();
}
