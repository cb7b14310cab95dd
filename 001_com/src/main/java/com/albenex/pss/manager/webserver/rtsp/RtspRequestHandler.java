/*
 * Defines one handler call for each supported RTSP method. Each call takes the aggregated request
 * and returns a FutureRtspResponse, or throws RtspRequestException carrying a prepared response
 * instead.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.handler.codec.http.FullHttpRequest;

import java.net.InetAddress;

public interface RtspRequestHandler {
    FutureRtspResponse handleOptions(FullHttpRequest req) throws RtspRequestException;
    FutureRtspResponse handleDescribe(FullHttpRequest req, InetAddress localAddr, InetAddress remoteAddr) throws RtspRequestException;
    /**
     * SETUP also gets the connection's interleaved channel, which a TCP transport can use to carry
     * RTP, and the client address used for UDP sockets.
     */
    FutureRtspResponse handleSetup(FullHttpRequest req, RtspInterleavedChannel interleaveChannel, InetAddress clientAddr) throws RtspRequestException;
    FutureRtspResponse handleTeardown(FullHttpRequest req) throws RtspRequestException;
    FutureRtspResponse handlePlay(FullHttpRequest req) throws RtspRequestException;
    FutureRtspResponse handlePause(FullHttpRequest req) throws RtspRequestException;
    FutureRtspResponse handleGetParameter(FullHttpRequest req) throws RtspRequestException;
}
