/*
 * Checked exception thrown while handling an RTSP request that carries a ready-made Netty
 * HttpResponse, which callers fetch through getAuthResponse.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.handler.codec.http.HttpResponse;

public class RtspRequestException extends Exception {
    private static final long serialVersionUID = 1L;
    private HttpResponse authResponse;
    
    public RtspRequestException(HttpResponse authResponse) {
        this.authResponse = authResponse;
    }
    
    public HttpResponse getAuthResponse() {
        return authResponse;
    }
}
