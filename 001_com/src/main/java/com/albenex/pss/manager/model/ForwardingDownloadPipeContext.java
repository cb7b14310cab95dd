package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.manager.webserver.api.PssWebUploadServlet;
import com.albenex.pss.util.Log;

import java.io.InputStream;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Passes an upload that arrived at the wrong grid node on to the node whose pipe is receiving it:
 * the stream is sent to that node's upload URL, marked as redirected so that it is not passed on
 * again.
 */
public class ForwardingDownloadPipeContext implements StreamingDownloadPipeContext {

	private static final Log LOG = Log.makeLog();

	/**
	 * The client is supplied from outside and only used here.
	 */
	private final HttpClient httpClient;
	private final String url;

	/**
	 * @param url the upload URL of the other node, to which the request id is appended
	 */
	public ForwardingDownloadPipeContext(HttpClient httpClient, String url) {
		this.httpClient = httpClient;
		// The URL may end with "/" or not; acceptStream handles both.
		this.url = url;
	}

	@Override
	public void acceptStream(String token, InputStream stream, boolean async,
			DownloadRequestRegistry.IncomingStreamCallback callback) {
		String target = url.endsWith("/") ? url + token : url + "/" + token;
		httpClient.newRequest(target)
				.method(HttpMethod.PUT)
				.headers(h -> h.put(PssWebUploadServlet.HEADER_GRID_REDIRECT, "true"))
				.body(new InputStreamRequestContent(stream))
				.send(result -> {
					// Any 2xx status counts as success. A failed request or any other status does
					// not.
					boolean success = result.isSucceeded() && result.getResponse().getStatus() / 100 == 2;
					if (!success) {
						// Logs the failure's cause when there is one, otherwise the HTTP status.
						LOG.warn("Forwarding upload %s to %s failed: %s", token, target,
								result.getFailure() != null ? result.getFailure() : result.getResponse().getStatus());
					}
					// Called once per request, whether it succeeded or not, so the caller always
					// learns the outcome.
					callback.finishedWithStream(success);
				});
	}

	@Override
	public String toString() {
		return "forward to " + url;
	}
}
