/*
 * Shared services handed to RTSP endpoints and sessions. The logic, executor, codec manager and
 * authenticator are fixed at construction. The Netty event loop group and RTP socket factory stay
 * null until setup is called, so any code that needs them must run after setup.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.mediaserver.codec.CodecManager;

import io.netty.channel.EventLoopGroup;

import java.util.concurrent.ScheduledExecutorService;

public class RtspGlobals {
    public final Logic logic;
    public final ScheduledExecutorService executor;
    public final CodecManager codecManager;
    public final RtspAuthenticator authenticator;

    public EventLoopGroup nettyEventLoopGroup;
    public RtpSocketFactory socketFactory;

    public RtspGlobals(Logic logic, ScheduledExecutorService executor, CodecManager codecManager,
            RtspAuthenticator authenticator) {
        this.logic = logic;
        this.executor = executor;
        this.codecManager = codecManager;
        this.authenticator = authenticator;
    }

    /**
     * Calling it again replaces both values.
     */
    public void setup(EventLoopGroup nettyEventLoopGroup, RtpSocketFactory socketFactory) {
        this.nettyEventLoopGroup = nettyEventLoopGroup;
        this.socketFactory = socketFactory;
    }
}
