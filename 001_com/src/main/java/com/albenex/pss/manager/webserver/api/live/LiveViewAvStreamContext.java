/*
 * Groups the executor, codec manager, live-view stream and back-channel group into one immutable
 * value.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.mediaserver.codec.CodecManager;

import java.util.concurrent.ScheduledExecutorService;

public record LiveViewAvStreamContext(ScheduledExecutorService executor, 
    CodecManager codecManager, LiveViewAvStream stream, AvStreamBackChannelGroup backChannelGroup)
{

}
