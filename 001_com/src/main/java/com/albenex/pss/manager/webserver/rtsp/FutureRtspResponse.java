package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.rtsp.RtspHeaderNames;

/**
 * All RTSP responses must be sequential. We also need to jump through some
 * arcane hoops to make that work without causing deadlocks. This class takes
 * care of those intricacies. 
 */
public class FutureRtspResponse {

	static final Log LOG = Log.makeLog();
	
	private String method;
	private String cseq;
	private String path;
	
	private ChannelHandlerContext ctx;
	private Runnable onResponse;
	
	private boolean closeConnection;
	private HttpResponse response;
	
	public FutureRtspResponse() {}
	
	public FutureRtspResponse(HttpResponse response) {
		this.response = response;
	}
	
	/*
	 * Stores the response and notifies the registered callback, if any.
	 */
	public void respond(final HttpResponse response) {
		final Runnable onResponse;
		synchronized(this) {
			this.response = response;
			onResponse = this.onResponse;
		}
		
		/*
		 * Run outside synchronization in case of deadlock
		 */
		if (onResponse != null) {
			onResponse.run();
		}
	}
	
	/**
	 * Read without the lock, so a response set concurrently by respond may not be seen at once.
	 */
	public HttpResponse getResponseIfReady() {
		return response;
	}
	
	/*
	 * Sets up the request details and the callback to run once the response arrives
	 */
	synchronized void setup(final String method, final String cseq, final String path,
			   boolean closeConnection,
	           final ChannelHandlerContext ctx,
	           final Runnable onResponse) {
	
		this.method = method;
		this.cseq = cseq;
		this.path = path;
		this.closeConnection = closeConnection;
	
		this.ctx = ctx;
		this.onResponse = onResponse;
	}
		             
	/**
	 * Returns false and sends nothing until a response exists. Content-Length is 0 unless a full
	 * response has content. Once written, the channel is closed if closeConnection was set. CSeq
	 * is added only when the request supplied one.
	 */
	synchronized boolean sendIfReady() {
	
		if (response == null) {
			return false;
		}
		
		/*
		* Set any additional response headers
		*/
		String length = "0";
		if (response instanceof FullHttpResponse) {
			FullHttpResponse fullResponse = (FullHttpResponse) response;
			if (fullResponse.content() != null) {
			length = ""+fullResponse.content().readableBytes();
			}
		}
		
		response.headers().add(RtspHeaderNames.SERVER, "RtspServer");
		if (cseq != null) {
			response.headers().add(RtspHeaderNames.CSEQ, cseq);
		}
		response.headers().add(RtspHeaderNames.CONTENT_LENGTH, length);
		
		if (closeConnection) {
			response.headers().add(RtspHeaderNames.CONNECTION, "close");
		}
		
		LOG.trace("RTSP %s %s -> %s %s%s",
		    method,
		    path,
		    response.status(),
		    length,
		    closeConnection ? " (close)" : "");
		
		ctx.channel().writeAndFlush(response);
		if (closeConnection) {
		   	ctx.channel().close();
		}
		
		return true;
	}
}
