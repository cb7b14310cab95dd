/*
 * Sends JSON requests to one Clearance base URI through Jetty's asynchronous client and reports
 * the outcome to a ResultHandler. The path is appended to the base URI, and an optional bearer
 * token and query parameters are added. Response bytes are collected into a buffer as they arrive.
 * When the exchange completes, the status code decides whether the handler gets the UTF-8 body or
 * a ClearanceBusinessException.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.dto.ClearanceExceptionDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class ClearanceHttpClient {

	private final Log LOG = Log.makeLog();
	private final HttpClient client;
	private final String baseUri;

	/**
	 * Uses the client from HttpUtil; an IOException from it is rethrown unchecked, so construction
	 * fails instead of yielding an instance without a client.
	 */
	ClearanceHttpClient(String baseUri) {
		try {
			this.client = HttpUtil.getHttpClient();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.baseUri = baseUri;
	}

	ClearanceHttpClient(HttpClient client, String baseUri) {
		this.client = client;
		this.baseUri = baseUri;
	}

	public void clientRequest(HttpMethod method, String path, String content, OAuthAccessToken token,
			ResultHandler<String> result) {
		this.clientRequest(method, path, content, null, token, result);
	}

	public void clientRequest(HttpMethod method, String path, String content, Map<String, Object> params,
			OAuthAccessToken token, ResultHandler<String> result) {

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// The path is concatenated as-is onto the base URI, and each exchange is given 120 seconds
		// in total.
		Request rq = client.newRequest(baseUri + path).timeout(120, TimeUnit.SECONDS).method(method);

		if (token != null) {
			rq.headers(h -> h.add(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken()));
		}

		if (content != null) {
			rq.body(new BytesRequestContent("application/json", content.getBytes()));
			if (LOG.doTrace()) {
				LOG.trace(method.asString() + " : " + path + " : " + content);
			}
		}

		if (params != null) {
			params.entrySet().forEach(entry -> rq.param(entry.getKey(), String.valueOf(entry.getValue())));
		}

		// Each content chunk is written into the per-request buffer, so the full body is available
		// only once the completion callback runs.
		rq.onResponseContent((response, bbuf) -> {
			final WritableByteChannel channel = Channels.newChannel(stream);
			try {
				channel.write(bbuf);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).send((res) -> {
			if (res.isFailed()) {
				result.handle(AsyncResult.failedResult(res.getResponseFailure()));
				return;
			}
			// 200 and 201 succeed with the body; 400 and 503 have their body parsed as a Clearance
			// error; any other status becomes an error built from the status code and reason
			// phrase, without reading the body.
			switch (res.getResponse().getStatus()) {
			case 200:
			case 201:
				result.handle(AsyncResult.succeededResult(stream.toString((StandardCharsets.UTF_8))));
				break;
			case 503:
			case 400:
				if (LOG.doTrace()) {
					LOG.trace("RESPONSE : " + stream.toString((StandardCharsets.UTF_8)));
				}
				result.handle(AsyncResult.failedResult(new ClearanceBusinessException(ClearanceUtil
						.exceptionDtoFromJson(stream.toString((StandardCharsets.UTF_8))))));

				break;
			default:
				result.handle(AsyncResult.failedResult(new ClearanceBusinessException(
						new ClearanceExceptionDto(String.valueOf(res.getResponse().getStatus()),
								res.getResponse().getReason()))));
			}
		});

	}
}
