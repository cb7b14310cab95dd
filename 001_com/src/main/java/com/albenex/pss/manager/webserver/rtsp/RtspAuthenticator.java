/*
 * Contract for checking an RTSP request from a client address, returning an identity or throwing
 * RtspRequestException.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.handler.codec.http.FullHttpRequest;

import java.net.InetAddress;

public interface RtspAuthenticator {
    RtspIdentity authenticate(FullHttpRequest request, InetAddress clientAddress, boolean isDescribe, String clientServices) throws RtspRequestException;
}
