/*
 * The HTTP request fields sent to the helper: method, Authorization header, remote host and port,
 * and content length.
 */
package com.albenex.pss.authprocess;

public class AuthProcessRequestDto {
	public String method;
	public String authHeader;
	public String remoteHost;
	public int remotePort;
	public int contentLength;
}
