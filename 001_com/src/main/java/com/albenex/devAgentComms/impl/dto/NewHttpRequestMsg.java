/*
 * Describes one HTTP request: URI, method, timeout, credentials, content details and a
 * response-streaming flag, on top of the inherited attach lists.
 */
package com.albenex.devAgentComms.impl.dto;

public class NewHttpRequestMsg extends AttachMsg {
	public String uri;
	public int timeoutMs;
	public String user;
	public String password;
	public String method;
	public String contentType;
	public String accept;
	public long contentLength;
	public boolean streamResponse;
}
