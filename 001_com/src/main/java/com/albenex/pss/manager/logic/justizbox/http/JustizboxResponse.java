/*
 * Holds a successful response's body text and headers in public mutable fields; the token client
 * fills them with the UTF-8 decoded body and an immutable copy of the headers.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import org.eclipse.jetty.http.HttpFields;

public class JustizboxResponse {
	// Response body as JSON String;
	public String content;
	
	public HttpFields headers;
	
	public JustizboxResponse(String content, HttpFields headers) {
		this.content = content;
		this.headers = headers;
	}
	
	@Override
	public String toString() {
		return "JustizboxResponse{" +
				"content='" + content + '\'' +
				", headers=" + headers +
				'}';
	}
}
