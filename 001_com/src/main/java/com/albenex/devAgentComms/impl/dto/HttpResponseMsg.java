/*
 * Holds a status code with an optional error and JSON body, a nullable length and a stream flag.
 */
package com.albenex.devAgentComms.impl.dto;

public class HttpResponseMsg {
	public int status;
	public String error;

	public String json;

	public Long length;
	public boolean stream;
}
