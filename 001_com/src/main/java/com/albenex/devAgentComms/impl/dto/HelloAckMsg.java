package com.albenex.devAgentComms.impl.dto;

public class HelloAckMsg {

	// Bit flags for the http field.
	public static final int HTTP_TUNNEL_AVAILABLE = 1;
	public static final int HTTP_TUNNEL_ONLY = 2;
	public static final int HTTP_TUNNEL_TO_PROXY = 4;
	public static final int HTTP_STREAM_GET = 8;
	public static final int ALLOW_NOOP = 16;

	public int protocolVersion;
	/**
	 * Boxed so an absent value stays null rather than defaulting to zero.
	 */
	public Integer helloSeq;
	public String agentServer;
	public String agentApiKey;
	public String agentApiSecret;
	public String locationOpaque;
	public int http; // See HTTP_* constants.
    /** Window size for the tunnel. */
	public Integer tunnelWindow;
    /** Maximum message size. */
	public Integer maxMessageSize;
}
