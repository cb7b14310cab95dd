/*
 * Describes the outcome of an RTSP stream attempt for a named channel: an RtspState, a text reason
 * and, for HTTP status failures only, the response status. Static factories pair each state with a
 * fixed reason string. rtspNoError stands for success with state NONE. Every field can be changed
 * afterwards through setters.
 */
package com.albenex.pss.manager.webserver.rtsp;

import io.netty.handler.codec.http.HttpResponseStatus;

public class AvStreamError {
	
	private String channelName;

	private RtspState rtspErrorState;
	private HttpResponseStatus status;
	private String reason;
	
	public enum RtspState {
		NONE,
		INVALID_HOSTNAME,             
		HTTP_RESPONSE_STATUS,
		TIMEOUT,
		DECODE_META_FAILED,
		CANNOT_CONNECT
	};
	
	public AvStreamError(String channelName, RtspState rtspErrorState, String reason) {
		super();
		this.rtspErrorState = rtspErrorState;
		this.reason = reason;
		// Only the status constructor sets a status, so errors built here report getStatus as
		// null.
		this.status = null;
		this.channelName = channelName;
	}
	

	/**
	 * The reason is copied from the status's reason phrase, so status must be non-null here.
	 */
	public AvStreamError(String channelName, RtspState rtspErrorState, HttpResponseStatus status) {
		super();
		this.rtspErrorState = rtspErrorState;
		this.status = status;
		this.reason = status.reasonPhrase();
		this.channelName = channelName;
	}
	
	public static AvStreamError rtspNoError(String channelName) {
		return new AvStreamError(channelName, RtspState.NONE, "None");
	}
	
	public static AvStreamError rtspInvalidHostnameError(String channelName) {
		return new AvStreamError(channelName, RtspState.INVALID_HOSTNAME, "Incorrect hostname");
	}
	
	public static AvStreamError rtspTimeoutError(String channelName) {
		return new AvStreamError(channelName, RtspState.TIMEOUT, "Timed out");
	}
	
	public static AvStreamError rtspCannotConnectError(String channelName) {
		return new AvStreamError(channelName, RtspState.CANNOT_CONNECT, "Cannot connect to stream");
	}
	
	public static AvStreamError rtspHttpResponseStatusError(String channelName, HttpResponseStatus status) {
		// OK maps to state NONE with a null status and reason "None", so callers should test the
		// state, not the status. Any other status, such as 404, gives HTTP_RESPONSE_STATUS with
		// that status's reason phrase.
		if (status.equals(HttpResponseStatus.OK)) {
			return AvStreamError.rtspNoError(channelName);
		} else {
			return new AvStreamError(channelName, RtspState.HTTP_RESPONSE_STATUS, status);
		}
	}
	
	public static AvStreamError rtspDecodeError(String channelName) {
		return new AvStreamError(channelName, RtspState.DECODE_META_FAILED, "Can't decode meta");
	}
	
	public RtspState getRtspErrorState() {
		return rtspErrorState;
	}

	public void setRtspErrorState(RtspState rtspErrorState) {
		this.rtspErrorState = rtspErrorState;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
}
