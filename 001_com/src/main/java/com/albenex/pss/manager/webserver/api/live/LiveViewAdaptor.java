/*
 * Contract for each live-view codec: the frame info and codec extra data sent to the player, plus
 * the flow control that decides which frames are sent or dropped.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

interface LiveViewAdaptor
{
    LiveViewPlayerFrameInfoAdto getFrameInfo();

    ByteBuf getExtraData();

    LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream);
}
