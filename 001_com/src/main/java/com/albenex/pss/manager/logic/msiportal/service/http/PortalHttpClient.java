/*
 * Sends asynchronous HTTP requests to a portal server through a shared Jetty client, and reports
 * each outcome to a ResultHandler as either a PortalHttpResult or a classified exception. Every
 * convenience overload funnels into the twelve-argument clientRequest, which resolves the target
 * URI, builds the body, picks the stream that receives response bytes and schedules a stall
 * checker on the supplied executor. When Jetty signals completion, handleCompletion cancels that
 * checker, optionally closes the body, maps transport failures and passes the status code to
 * doResult. URI and body-construction errors reach the handler synchronously, before any request
 * is sent.
 */
package com.albenex.pss.manager.logic.msiportal.service.http;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class PortalHttpClient {
	private final Log LOG = Log.makeLog();

	/**
	 * Default stall-check period, used when the caller passes no maxIdleTimeSecs.
	 */
	private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

	/**
	 * Shared Jetty client that creates and sends every request.
	 */
	private final HttpClient client;
	/**
	 * Base URI that relative paths resolve against; null when the constructor got null, in which
	 * case each path must be a full URI by itself.
	 */
	private final URI baseUri;
	/**
	 * Runs the periodic stall checker of each in-flight request.
	 */
	private final ScheduledExecutorService executor;

	/**
	 * A malformed baseUri fails fast here, wrapped in a RuntimeException, rather than on the first
	 * request.
	 */
	public PortalHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) {
		this.client = client;
		this.executor = executor;

		try {
			this.baseUri = baseUri != null ? new URI(baseUri) : null;
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * No body; the response is buffered and returned as text.
	 */
	public void clientRequest(HttpMethod method, String path, HttpFields headers, ResultHandler<PortalHttpResult> result) {
		clientRequest(method, null, path, null, null, null, headers, null, true, null, null, result);
	}

	public void clientRequest(HttpMethod method, URI uri, HttpFields headers, ResultHandler<PortalHttpResult> result) {
		clientRequest(method, uri, null, null, null, null, headers, null, true, null, null, result);
	}

	public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, ResultHandler<PortalHttpResult> result) {
		clientRequest(method, path, content, headers, null, result);
	}

	/**
	 * The producer builds a new UTF-8 application/json body each time produce is called; null
	 * content means no body.
	 */
	public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, Integer maxIdleTimeSecs,
	  ResultHandler<PortalHttpResult> result) {
		CCVaultHttpClient.Producer<Request.Content> producer = null;
		if (content != null) {
			producer = () -> new StringRequestContent("application/json", content, StandardCharsets.UTF_8);
		}
		clientRequest(method, path, producer, headers, maxIdleTimeSecs, result);
	}

	/**
	 * Response bytes go to the caller's stream, so a successful result carries an empty response
	 * string.
	 */
	public void clientRequest(HttpMethod method, URI uri, OutputStream outputStream, HttpFields headers,
	  ResultHandler<PortalHttpResult> result) {
		clientRequest(method, uri, null, null, null, outputStream, headers, null, false, null, null, result);
	}

	/**
	 * Producer overloads pass shouldClose false, so the caller keeps ownership of the body it
	 * produced.
	 */
	public void clientRequest(HttpMethod method, String path, CCVaultHttpClient.Producer<Request.Content> producer, HttpFields headers,
	  Integer maxIdleTimeSecs, ResultHandler<PortalHttpResult> result) {
		clientRequest(method, null, path, producer, null, null, headers, null, false, null, maxIdleTimeSecs, result);
	}

	public void clientRequest(HttpMethod method, URI uri, CCVaultHttpClient.Producer<Request.Content> producer, HttpFields headers,
	  ResultHandler<PortalHttpResult> result) {
		clientRequest(method, uri, null, producer, null, null, headers, null, false, null, null, result);
	}

	public void clientRequest(HttpMethod method, String path, CCVaultHttpClient.Producer<Request.Content> producer, HttpFields headers,
	  ResultHandler<PortalHttpResult> result) {
		clientRequest(method, null, path, producer, null, null, headers, null, false, null, null, result);
	}

	public void clientRequest(HttpMethod method, URI fullUri, String path, CCVaultHttpClient.Producer<Request.Content> producer,
	  String contentType, OutputStream outputStream, HttpFields headers, Map<String, Object> params, boolean shouldClose,
	  RequestAborter aborter, Integer maxIdleTimeSecs, ResultHandler<PortalHttpResult> result) {
		// Without a caller stream the body is buffered in memory, so doResult can turn it into
		// text.
		if (outputStream == null) {
			outputStream = new ByteArrayOutputStream();
		}

		URI uri = fullUri != null ? fullUri : baseUri;
		try {
			if (uri != null) {
				if (StringUtil.isNotEmpty(path)) {
					uri = uri.resolve(path);
				}
			} else {
				// With no base at all, path must itself be an absolute URI.
				uri = new URI(path);
			}
		} catch (URISyntaxException e) {
			result.handle(AsyncResult.failedResult(e));
			return;
		}
		final URI finalUri = uri;

		Request.Content provider;
		try {
			// The body is produced before sending, so a producer failure is reported without
			// contacting the server.
			provider = producer == null ? null : producer.produce();
		} catch (Throwable e) {
			LOG.error(e, "Failed to instantiate content provider.");

			result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR_500)));
			return;
		}

		Request request = createRequest(method, path, contentType, headers, params, uri, provider);

		// Take these as "args" so they can be passed down in calls from within the lambda.
		final OutputStream stream = outputStream;
		// Index 0 marks request bytes sent and index 1 marks response bytes received since the
		// last check; the lambdas share the array because captured locals cannot be reassigned.
		boolean[] progress = new boolean[] { false, false };

		// Setup an executor to check download progress. We provide both ends so
		// we can detect stalls in either direction.
		final int progressCheckIntervalSecs = maxIdleTimeSecs != null ? maxIdleTimeSecs : REQUEST_PROGRESS_CHECK_INTERVAL_SECS;

		// Fail the request if nothing is flowing over the network.
		ScheduledFuture<?> checker = executor.scheduleAtFixedRate(
		  new ThreadUtil.NamedRunnable(
			() -> {
				// A stall is detected between one and two periods after the last byte. With 30
				// seconds, bytes at 0.1s set a flag that the 30s tick clears, and the 60s tick
				// then aborts.
				if (!progress[0] && !progress[1]) {
					request.abort(
					  new TimeoutException(finalUri + " has been stuck for " + progressCheckIntervalSecs +
						" seconds"));
				}

				// Flags are reset after each tick so every period must show fresh traffic.
				progress[0] = false;
				progress[1] = false;
			}, "portal-http-content-inactivity-checker", true), progressCheckIntervalSecs, progressCheckIntervalSecs, TimeUnit.SECONDS);

		StopWatch sw = StopWatch.createStarted();
		request.onResponseContent((response, data) -> {
			// Each received chunk is written straight to the stream; a write error is rethrown
			// unchecked inside Jetty's content callback.
			progress[1] = true;

			WritableByteChannel channel = Channels.newChannel(stream);
			try {
				channel.write(data);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).onRequestContent((req, data) -> progress[0] = true).send((completionResult) -> {
			handleCompletion(method, headers, shouldClose, aborter, completionResult, checker, provider, finalUri, sw, stream, result);
		});
	}

	void handleCompletion(HttpMethod method, HttpFields headers, boolean shouldClose, RequestAborter aborter,
	  Result completionResult, ScheduledFuture<?> checker, Request.Content provider, URI finalUri, StopWatch sw, OutputStream stream,
	  ResultHandler<PortalHttpResult> result) {
		// Cancelling first keeps the checker from aborting a request that has already finished.
		checker.cancel(true);

		if (aborter != null) {
			aborter.clear();
		}

		// Close the content provider if the caller asked for it.
		if (shouldClose && provider instanceof Closeable) {
			try {
				((Closeable) provider).close();
			} catch (Throwable e) {
				LOG.error(e, "Problem closing content provider.");
			}
		}

		// If the request was put in a terminal state, forward it's failure.
		if (completionResult.isFailed()) {

			// EOF and socket timeouts count as timeouts, connection refusals as connect failures,
			// and any other failure as a plain Exception carrying the original cause.
			if (completionResult.getResponseFailure() instanceof EOFException ||
			  completionResult.getResponseFailure() instanceof SocketTimeoutException) {
				result
				  .handle(AsyncResult.failedResult(new PortalTimedOutException(completionResult.getResponseFailure().getMessage(),
					completionResult.getResponseFailure())));
			} else if (completionResult.getResponseFailure() instanceof ConnectException) {
				result
				  .handle(AsyncResult.failedResult(
					new PortalConnectException(completionResult.getResponseFailure().getMessage(),
						completionResult.getResponseFailure())));
			} else {
				result.handle(AsyncResult.failedResult(
				  new Exception(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));
			}

			return;
		}

		int statusCode = completionResult.getResponse().getStatus();
		// Statuses outside 200 to 399 are logged together with the buffered body; a 3xx response
		// is not logged here but still fails in doResult's default branch.
		if (statusCode < HttpStatus.OK_200 || statusCode >= HttpStatus.BAD_REQUEST_400) {
			LOG.info("Request failed : %s : %s : %s : %s : %s", method, finalUri, sw.toString(), statusCode,
			  stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "",
			  headers);
		}

		doResult(completionResult, stream, statusCode, result);
	}

	void doResult(Result completionResult, OutputStream stream, int statusCode, ResultHandler<PortalHttpResult> result) {
		// 200, 201, 202, 204 and 206 succeed; for example, a 302 falls to default and fails as
		// "Error : 302 : " followed by the server's reason phrase.
		switch (statusCode) {
		case HttpStatus.NO_CONTENT_204:

		case HttpStatus.OK_200:

		case HttpStatus.CREATED_201:

		case HttpStatus.ACCEPTED_202:

		case HttpStatus.PARTIAL_CONTENT_206:
			result.handle(AsyncResult.succeededResult(new PortalHttpResult(
			  stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "",
			  completionResult.getResponse().getHeaders(), statusCode)));
			break;

		// 401 and 403 both become PortalAuthException carrying the status.
		case HttpStatus.UNAUTHORIZED_401: // fall through
		case HttpStatus.FORBIDDEN_403:
			result.handle(AsyncResult.failedResult(new PortalAuthException(statusCode)));
			break;

		// Unlike the other timeout statuses, 503 keeps the response body as the message.
		case HttpStatus.SERVICE_UNAVAILABLE_503:
			result.handle(AsyncResult.failedResult(
			  new PortalTimedOutException(stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "")));
			break;

		case HttpStatus.GATEWAY_TIMEOUT_504: // fall through
		case HttpStatus.REQUEST_TIMEOUT_408:
		case HttpStatus.TOO_MANY_REQUESTS_429:
			result.handle(AsyncResult.failedResult(new PortalTimedOutException("Request timed out", null)));
			break;

		case HttpStatus.NOT_FOUND_404:
			result.handle(AsyncResult.failedResult(new PortalNotFoundException("Not found")));
			break;

		case HttpStatus.BAD_REQUEST_400:
			result.handle(AsyncResult.failedResult(
			  new Exception(stream instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "")));
			break;

		default:
			result.handle(AsyncResult
			  .failedResult(new Exception("Error : " + statusCode + " : " + completionResult.getResponse().getReason(), null)));
			break;
		}
	}

	Request createRequest(HttpMethod method, String path, String contentType, HttpFields headers, Map<String, Object> params,
	  URI uri, Request.Content provider) {
		// Jetty's own total and idle timeouts are set to zero, leaving stall detection to the
		// scheduled checker.
		Request request = client.newRequest(uri).timeout(0, TimeUnit.SECONDS).idleTimeout(0, TimeUnit.SECONDS).method(method);
		if (headers != null) {
			request.headers((h) -> h.add(headers));
		}
		if (contentType != null) {
			request.headers((h) -> h.add(HttpHeader.CONTENT_TYPE, contentType));
		}
		if (provider != null) {
			request.body(provider);

			if (LOG.doTrace()) {
				LOG.trace(method.asString() + " : " + path + " : " + provider);
			}
		}

		if (params != null) {
			// Each value is converted with String.valueOf, so 5 becomes "5" and a null value
			// becomes "null".
			params.forEach((key, value) -> request.param(key, String.valueOf(value)));
		}
		return request;
	}
}
