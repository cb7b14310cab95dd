/*
 * Sends asynchronous HTTP requests through a Jetty client and reports each outcome to a
 * ResultHandler, either as a JustizboxResponse or as a failure. Every public clientRequest
 * overload leads to one package-level method, which resolves the path against an optional base
 * URI, builds the body from a Producer, adds headers and sends the request. While a request is in
 * flight, a scheduled task aborts it if no bytes moved in either direction for a whole interval,
 * and the response body is buffered in memory. On completion the status code or failure is mapped
 * to success, a timeout, a terminal error or a JustizboxException parsed from the JSON error body,
 * with one retry after an EOF failure.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.justizbox.dto.JustizboxErrorDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class JustizboxTokenHttpClient {
	
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Length, in seconds, of both the first delay and the repeat period of the inactivity checker.
	 */
	private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 90;
	
	/**
	 * Controls whether shutdown stops the Jetty client; the short constructor passes false, so a
	 * client obtained from HttpUtil is left running.
	 */
	private final boolean stopOnShutdown;
	
	/**
	 * Used only to parse error bodies in parseError.
	 */
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	
	private final HttpClient client;
	
	private final ScheduledExecutorService executor;
	
	private final URI baseUri;
	
	public JustizboxTokenHttpClient(String baseUri, ScheduledExecutorService executor) throws IOException {
		this(HttpUtil.getHttpClient(), baseUri, executor, false);
	}
	
	public JustizboxTokenHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor,
			boolean stopOnShutdown) throws IOException {
		this.client = client;
		this.executor = executor;
		this.stopOnShutdown = stopOnShutdown;
		try {
			// With a null base URI, each request path must be a full URI on its own.
			if (baseUri != null) {
				this.baseUri = new URI(baseUri);
			} else {
				this.baseUri = null;
			}
		} catch (URISyntaxException e) {
			// A malformed base URI is reported as an unchecked exception, not as the declared
			// IOException.
			throw new IllegalArgumentException(e);
		}
	}
	
	public void clientRequest(HttpMethod method, String path, String content, ResultHandler<JustizboxResponse> result) {
		clientRequest(method, path, content, null, result);
	}
	
	public void clientRequest(HttpMethod method, String path, String content, HttpFields headers,
			ResultHandler<JustizboxResponse> result) {
		// Wrapping the string in a producer lets a retry build a new body instead of reusing the
		// one already sent.
		Producer<Request.Content> producer = null;
		if (content != null) {
			producer = () -> new StringRequestContent("application/json", content);
		}
		clientRequest(method, path, producer, null, headers, result);
	}
	
	public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, ResultHandler<JustizboxResponse> result) {
		clientRequest(method, path, producer, null, null, result);
	}
	
	public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, ResultHandler<JustizboxResponse> result) {
		clientRequest(method, path, producer, contentType, null, result);
	}
	
	public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers, ResultHandler<JustizboxResponse> result) {
		// Starts a first attempt that closes the content after sending and has no aborter.
		clientRequest(method, path, producer, contentType, headers, 0, true, null, result);
	}
	
	public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType,
			HttpFields headers, boolean shouldClose, RequestAborter aborter, ResultHandler<JustizboxResponse> result) {
		clientRequest(method, path, producer, contentType, headers, 0, shouldClose, aborter, result);
	}
	
	void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType,
			HttpFields headers, int retryCount, boolean shouldClose, RequestAborter aborter,
			ResultHandler<JustizboxResponse> result) {
		// Buffers the whole response body; it is also read for the message of a client failure.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		URI finalUri;
		URI uri = baseUri;
		try {
			// An empty path sends to the base URI itself; when both the base URI and the path are
			// null, new URI throws NullPointerException, which is caught below.
			if (uri == null) {
				uri = new URI(path);
			} else if (StringUtil.isNotEmpty(path)) {
				uri = uri.resolve(path);
			}
		} catch (NullPointerException | URISyntaxException e) {
			result.handle(AsyncResult.failedResult(e));
			return;
		}
		finalUri = uri;
		
		Request.Content provider = null;
		try {
			if (producer != null) {
				provider = producer.produce();
			}
		} catch (Throwable e) {
			LOG.error(e, "Failed to instantiate content provider.");
			result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
			return;
		}
		
		final Request.Content finalProvider = provider;
		
		// Zero turns off Jetty's total and idle timeouts, so a stalled request is stopped only by
		// the inactivity checker below.
		Request request = client.newRequest(uri).timeout(0, TimeUnit.SECONDS).idleTimeout(0, TimeUnit.SECONDS)
				.method(method);

		if (headers != null) {
			request.headers(h -> h.add(headers));
		}
		
		if (provider != null) {
			request.body(provider);
			if (LOG.doTrace()) {
				LOG.trace(method.asString() + " : " + path + " : " + provider);
			}
		} else if (contentType != null) {
			request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));
		}

		// Exposes the live request so the caller can abort it; the aborter is cleared again once
		// the request completes.
		if (aborter != null) {
			aborter.request = request;
		}
		
		// Aborts the request if no content was sent or received during a whole check interval.
		boolean[] progress = {false, false};
		// The first check runs after 90 seconds and then every 90 seconds, and each check resets
		// both flags. For example, if no bytes are sent or received between two checks, the
		// request is aborted with a TimeoutException, which the send callback reports as
		// RequestTimedOutException 408.
		ScheduledFuture<?> checker = executor.scheduleAtFixedRate(
				new ThreadUtil.NamedRunnable(() -> {
					if (!progress[0] && !progress[1]) {
						request.abort(new TimeoutException(finalUri
								+ " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
					}
					progress[0] = false;
					progress[1] = false;
				}, "http-content-inactivity-checker", true),
				REQUEST_PROGRESS_CHECK_INTERVAL_SECS,
				REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);
		
		final StopWatch sw = StopWatch.createStarted();
		
		request.onResponseContent((response, data) -> {
			progress[1] = true;
			// Appends each chunk to the buffer; a write error is rethrown unchecked from inside
			// the Jetty callback.
			WritableByteChannel channel = Channels.newChannel(stream);
			try {
				channel.write(data);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		})
				.onRequestContent((req, data) -> {
					progress[0] = true;
				})
				.send(res -> {
					// Stops the checker so that it cannot abort a request that has already
					// finished.
					checker.cancel(true);
					
					if (aborter != null) {
						aborter.clear();
					}
					
					// Closes the body only when the caller asked for it and the content type
					// supports closing.
					if (shouldClose && (finalProvider instanceof Closeable)) {
						try {
							((Closeable)finalProvider).close();
						} catch (IOException e) {
							LOG.error(e, "Problem closing content provider.");
						}
					}
					
					if (res.isFailed()) {
						// Only the first attempt is retried: retryCount 0 leads to a new call with
						// 1, and an EOF on that second attempt falls through to the error path.
						// The retry calls the producer again for a fresh body.
						if (res.getResponseFailure() instanceof EOFException && retryCount == 0) {
							LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
							clientRequest(method, path, producer, contentType, headers, retryCount + 1, shouldClose, aborter, result);
							return;
						}
						LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(),
								res.getResponseFailure());
						// Timeouts from the inactivity checker or the socket are reported as 408;
						// any other failure becomes a TerminalException that includes whatever
						// body was received.
						if (res.getResponseFailure() instanceof TimeoutException
								|| res.getResponseFailure() instanceof SocketTimeoutException) {
							result.handle(AsyncResult.failedResult(
									new RequestTimedOutException("serverErrorTimeout", 408)));
						} else {
							result.handle(AsyncResult.failedResult(new TerminalException(
									"clientError : " + stream.toString(StandardCharsets.UTF_8),
									res.getResponseFailure())));
						}
						return;
					}

					int statusCode = res.getResponse().getStatus();

					// Logs only statuses outside 200 to 399, but every status other than 200, 201,
					// 204 and 408, including 3xx, goes on to parseError.
					if (statusCode < 200 || statusCode >= 400) {
						LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
					}

					switch (statusCode) {
					case 200:
					case 201:
						result.handle(AsyncResult.succeededResult(new JustizboxResponse(
								stream.toString(StandardCharsets.UTF_8),
								res.getResponse().getHeaders().asImmutable())));
						break;
					// A 204 succeeds with a null response, so handlers must accept null.
					case 204:
						result.handle(AsyncResult.succeededResult(null));
						break;
					case 408:
						result.handle(
								AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
						break;
					default:
						result.handle(AsyncResult.failedResult(parseError(
								stream.toString(StandardCharsets.UTF_8),
								statusCode,
								res.getResponse().getHeaders().asImmutable())));
						break;
					}
				});
	}
	
	/**
	 * Builds the exception from the JSON body; an empty body, invalid JSON or any other exception
	 * in that step falls back to a generic DTO. For example, status 502 with an empty body gives
	 * the message "Unknown error :  (empty response) : status = 502".
	 */
	JustizboxException parseError(String response, int statusCode, HttpFields headers) {
		try {
			if (StringUtil.isNotEmpty(response)) {
				return new JustizboxException(gson.fromJson(response, JustizboxErrorDto.class), statusCode, headers);
			} else {
				throw new IOException("(empty response) : status = " + statusCode);
			}
		} catch (Exception e) {
			return new JustizboxException(new JustizboxErrorDto("", "Unknown error : " + response +
					" " + e.getMessage()), statusCode, headers);
		}
	}
	
	public void shutdown() throws IOException {
		// Stops the client only if this instance was created with stopOnShutdown set; otherwise it
		// does nothing.
		if (client != null && stopOnShutdown) {
			try {
				client.stop();
			} catch (Exception e) {
				LOG.error(e, "Error stopping client");
				throw new IOException("Error stopping client", e);
			}
		}
	}
	
	/**
	 * Supplies request content and may throw IOException; it is called once per attempt, including
	 * the EOF retry.
	 */
	public interface Producer<T> {
		
		T produce() throws IOException;
		
	}
}
