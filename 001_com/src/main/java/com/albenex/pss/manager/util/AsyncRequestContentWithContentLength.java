/*
 * Jetty async request content that starts with no buffers and reports a fixed, known length.
 */
package com.albenex.pss.manager.util;

import java.nio.ByteBuffer;

import org.eclipse.jetty.client.util.AsyncRequestContent;

public class AsyncRequestContentWithContentLength extends AsyncRequestContent {
	long length;
	
	public AsyncRequestContentWithContentLength(Long length) {
		super(new ByteBuffer[0]);
		// A null length becomes -1, which Jetty reads as unknown.
		this.length = length == null ? -1 : length;
	}
	
	public long getLength() {
		return length;
	}
}
