/*
 * Calls a remote REST API asynchronously, and each public call reports its outcome through a
 * ResultHandler instead of a return value. One OAuth access token is shared by all requests and
 * guarded by a one-permit semaphore. getAccessToken takes the permit, and acquireAccessToken and
 * handleFailedAcquireAccessToken keep it through any retries and release it when they finish;
 * headers() takes it briefly to read the token. getAccessToken must have succeeded before a
 * request method runs, because each request builds its headers before sending. Responses are
 * parsed from JSON with Gson into the matching DTO, and once shutdown is set each request method
 * fails at once.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.auror.dto.CheckClientAuthenticationResponseDto;
import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.logic.auror.dto.EventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.logic.auror.http.AurorException;
import com.albenex.pss.manager.logic.auror.http.AurorHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import jakarta.ws.rs.core.UriBuilder;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class AurorServiceImpl implements AurorService {
	private static final Log LOG = Log.makeLog();

	private final TokenService tokenService;
	private final ScheduledExecutorService clientExecutor;
	private final AurorHttpClient client;
	/**
	 * When true, each request and its raw response are logged at info level.
	 */
	private final boolean DEBUG;
	private final ExportProfileAurorConfig config;
	private final Gson gson;

	/**
	 * Single permit: whoever holds it may replace accessToken, and it stays held from
	 * getAccessToken until the token is stored or acquisition fails, including scheduled retry
	 * delays.
	 */
	private final Semaphore accessTokenLock = new Semaphore(1);
	/**
	 * Null until the first successful acquisition, and set back to null while a new token is
	 * fetched; headers() reads it only under the lock.
	 */
	private OAuthAccessToken accessToken;
	/**
	 * Set by shutdown() and never cleared; checked at the start of each request method and in the
	 * token callbacks.
	 */
	private boolean shutdown;

	public AurorServiceImpl(TokenService tokenService, AurorHttpClient client, ScheduledExecutorService clientExecutor, ExportProfileAurorConfig config, boolean debug) {
		this.tokenService = tokenService;
		this.client = client;
		this.clientExecutor = clientExecutor;
		this.config = config;
		DEBUG = debug;
		this.gson = MetadataGsonBuilder.createSimpleGson();
	}

	@Override
	public void shutdown() {
		shutdown = true;
		// Releasing a permit lets a thread blocked on the lock proceed instead of waiting on a
		// refresh.
		accessTokenLock.release();
	}

	/**
	 * Reads accessToken under the lock, so a refresh in progress is waited for; getAccessToken
	 * must have succeeded first, as a null token throws NullPointerException here.
	 */
	public HttpFields.Mutable headers() {
		HttpFields.Mutable headers = HttpFields.build();
		// The subscription key from config is sent with every request alongside the bearer token.
		headers.add("subscription-key", config.subscriptionKey);
		accessTokenLock.acquireUninterruptibly();
		try {
			headers.add("Authorization", "Bearer " + accessToken.getToken());
		} finally {
			accessTokenLock.release();
		}
		return headers;
	}

	@Override
	public void getAccessToken(long backoffTime, ResultHandler<Void> result) {
		try {
			// Polls in one-second slices instead of blocking, so a shutdown during a long refresh
			// ends the wait within about a second.
			while (!accessTokenLock.tryAcquire(1, TimeUnit.SECONDS)) {
				if (shutdown) {
					accessTokenLock.release();
					result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
					return;
				}
			}
		} catch (InterruptedException e) {
			result.handle(AsyncResult.failedResult(e));
			// Restores the interrupt flag after the handler has been told of the failure.
			Thread.currentThread().interrupt();
			return;
		}
		// The permit is now held, and acquireAccessToken is responsible for releasing it.
		acquireAccessToken(backoffTime, result);
	}

	void acquireAccessToken(long backoffTime, ResultHandler<Void> result) {
		// A token that has not expired is reused without contacting the token service.
		if (accessToken != null && !accessToken.hasExpired()) {
			accessTokenLock.release();
			result.handle(AsyncResult.succeededResult());
			return;
		}
		// Cleared before fetching, so if acquisition fails the expired token is not left for
		// headers() to send.
		accessToken = null;
		LOG.info("Acquiring access token");
		try {
			tokenService.getAccessToken(res -> {
				// A shutdown while the token was being fetched discards the result.
				if (shutdown) {
					accessTokenLock.release();
					result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
					return;
				}
				if (res.failed()) {
					handleFailedAcquireAccessToken(backoffTime, result, res);
					return;
				}
				// Stored before the release so that the next holder of the lock sees the new
				// token.
				accessToken = res.result();
				accessTokenLock.release();
				result.handle(AsyncResult.succeededResult());
			});
		} catch (Exception e) {
			// Covers a synchronous throw from the token service, which would otherwise leave the
			// permit held.
			accessTokenLock.release();
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void handleFailedAcquireAccessToken(long backoffTime, ResultHandler<Void> result, AsyncResult<OAuthAccessToken> res) {
		Throwable cause = res.cause();
		// Only failures marked WithBackoff, or an AurorException whose shouldRetry() is true, are
		// retried; any other cause fails at once.
		if (!(cause instanceof WithBackoff) && !(cause instanceof AurorException && ((AurorException) cause).shouldRetry())) {
			accessTokenLock.release();
			result.handle(AsyncResult.failedResult(cause));
			return;
		}
		try {
			// The lock stays held during the delay, and each retry waits 10 seconds longer than
			// the last: starting with backoffTime 5, attempts follow after 5, 15 and 25 seconds.
			clientExecutor.schedule(() -> acquireAccessToken(backoffTime + 10, result), backoffTime, TimeUnit.SECONDS);
		} catch (Throwable e1) {
			// If the executor refuses the task, the permit is released and the refusal is
			// reported.
			accessTokenLock.release();
			result.handle(AsyncResult.failedResult(e1));
		}
	}

	@Override
	public void getSites(String pageToken, int pageSize, ResultHandler<PagedSiteIdentifiersDto> result) {
		if (shutdown) {
			result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
			return;
		}
		if (DEBUG) {
			LOG.info("REQUEST(getSites): %s - %s", pageToken == null ? "first-page" : "next-page", pageSize);
		}
		// The page token is inserted unencoded as leading query text: null gives ?pageSize=500,
		// and a token t gives ?t&pageSize=500.
		String token = pageToken == null ? "" : (pageToken + "&");
		// headers() is evaluated before the request is sent, and it blocks while a token refresh
		// holds the lock.
		client.clientRequest(HttpMethod.GET, String.format("/v1/Organization/sites?%spageSize=%s", token, pageSize), null, headers(), res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE(getSites): %s", res.result());
			}
			try {
				PagedSiteIdentifiersDto dto = gson.fromJson(res.result().content, PagedSiteIdentifiersDto.class);
				// Gson returns null for an empty body, which is reported here as a parse failure
				// instead of a null result.
				if (dto == null) {
					throw new IllegalArgumentException("Cannot parse response");
				}
				result.handle(AsyncResult.succeededResult(dto));
			} catch (Throwable e) {
				result.handle(AsyncResult.failedResult(e));
			}
		});
	}

	@Override
	public void clientAuthCheck(ResultHandler<Integer> result) {
		if (shutdown) {
			result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
			return;
		}
		if (DEBUG) {
			LOG.info("REQUEST(clientAuthCheck)");
		}
		client.clientRequest(HttpMethod.GET, "/v1/ClientAuthenticationCheck", null, headers(), res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE(clientAuthCheck): %s", res.result());
			}
			try {
				CheckClientAuthenticationResponseDto dto = gson.fromJson(res.result().content, CheckClientAuthenticationResponseDto.class);
				if (dto == null) {
					throw new IllegalArgumentException("Cannot parse response");
				}
				// Only the statusCode field of the parsed response reaches the caller.
				result.handle(AsyncResult.succeededResult(dto.statusCode));
			} catch (Throwable e) {
				result.handle(AsyncResult.failedResult(e));
			}
		});
	}

	@Override
	public void getEvent(String eventId, String siteId, ResultHandler<EventDto> result) {
		if (shutdown) {
			result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
			return;
		}
		if (DEBUG) {
			LOG.info("REQUEST(getEvent): %s - %s", eventId, siteId);
		}
		String path;
		try {
			// build fills the two template slots with the ids and encodes them; a null id makes it
			// throw, and the error is reported through the handler.
			path = UriBuilder.fromPath("/v1/Event/{event}/{site}").build(eventId, siteId).toString();
		} catch (Throwable e) {
			LOG.error(e, "Failed to build path for getEvent");
			result.handle(AsyncResult.failedResult(e));
			return;
		}
		client.clientRequest(HttpMethod.GET, path, null, headers(), res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE(getEvent): %s", res.result());
			}
			try {
				EventDto dto = gson.fromJson(res.result().content, EventDto.class);
				if (dto == null) {
					throw new IllegalArgumentException("Cannot parse response");
				}
				result.handle(AsyncResult.succeededResult(dto));
			} catch (Throwable e) {
				result.handle(AsyncResult.failedResult(e));
			}
		});
	}

	@Override
	public void addFileToEvent(String eventId, FileReferenceDto file, ResultHandler<FileReferenceDto> result) {
		if (shutdown) {
			result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
			return;
		}
		if (DEBUG) {
			LOG.info("REQUEST(addFileToEvent): %s - %s", eventId, file);
		}
		String path;
		try {
			path = UriBuilder.fromPath("/v1/Event/{id}/evidence").build(eventId).toString();
		} catch (Throwable e) {
			LOG.error(e, "Failed to build path for addFileToEvent");
			result.handle(AsyncResult.failedResult(e));
			return;
		}
		// The file reference goes out as JSON, and the response body is parsed back into a
		// FileReferenceDto.
		client.clientRequest(HttpMethod.POST, path, gson.toJson(file), headers(), res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE(addFileToEvent): %s", res.result());
			}
			try {
				FileReferenceDto dto = gson.fromJson(res.result().content, FileReferenceDto.class);
				if (dto == null) {
					throw new IllegalArgumentException("Cannot parse response");
				}
				result.handle(AsyncResult.succeededResult(dto));
			} catch (Throwable e) {
				result.handle(AsyncResult.failedResult(e));
			}
		});
	}

	@Override
	public void createDraftEvent(DraftEventDto metadata, ResultHandler<DraftEventDto> result) {
		if (shutdown) {
			result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
			return;
		}
		if (DEBUG) {
			LOG.info("REQUEST(createDraftEvent): %s", metadata);
		}
		// Posts the draft metadata as JSON, and the response is parsed as a DraftEventDto.
		client.clientRequest(HttpMethod.POST, "/v1/Event", gson.toJson(metadata), headers(), res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE(createDraftEvent): %s", res.result());
			}
			try {
				DraftEventDto dto = gson.fromJson(res.result().content, DraftEventDto.class);
				if (dto == null) {
					throw new IllegalArgumentException("Cannot parse response");
				}
				result.handle(AsyncResult.succeededResult(dto));
			} catch (Throwable e) {
				result.handle(AsyncResult.failedResult(e));
			}
		});
	}

	@Override
	public void getEventConfiguration(ResultHandler<EventConfigurationDto> result) {
		if (shutdown) {
			result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
			return;
		}
		if (DEBUG) {
			LOG.info("REQUEST(getEventConfiguration)");
		}
		client.clientRequest(HttpMethod.GET, "/v1/Organization/eventConfiguration", null, headers(), res -> {
			if (res.failed()) {
				result.handle(AsyncResult.failedResult(res.cause()));
				return;
			}
			if (DEBUG) {
				LOG.info("RESPONSE(getEventConfiguration): %s", res.result());
			}
			try {
				EventConfigurationDto dto = gson.fromJson(res.result().content, EventConfigurationDto.class);
				if (dto == null) {
					throw new IllegalArgumentException("Cannot parse response");
				}
				result.handle(AsyncResult.succeededResult(dto));
			} catch (Throwable e) {
				result.handle(AsyncResult.failedResult(e));
			}
		});
	}
}
