/*
 * Wraps HTTP for the agent. A request is created with a URI, a timeout and a listener, optionally
 * given digest auth, then issued as a JSON post, JSON get, file put or binary get. Completion
 * reaches the listener with the status code and any failure. Extending the constants interface
 * puts REALM in scope for implementations.
 */
package com.albenex.devAgent;

import java.net.URI;

public interface DevAgentHttpClient extends DevAgentHttpClientConstants {
	public interface HttpRequestListener {
		void complete(HttpRequest request, int statusCode, Throwable failure);
	}
	
	public interface HttpRequest {
		void setDigestAuth(String username, String password);
		void putFile(DevAgentDevice device, DevAgentFile file, long timeoutMilliseconds);
		void postJson(String jsonContent);
		void getJson();
		InputStreamWithLength getBinary();
		void abort();
		String getResponseText();
	}
	
	void setupProxy(String proxyHostname, int proxyPort);
	HttpRequest createRequest(URI uri, int timeoutMilliseconds, HttpRequestListener requestListener);
}
