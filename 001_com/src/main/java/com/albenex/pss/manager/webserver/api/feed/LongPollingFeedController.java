/*
 * Serves feed events to HTTP clients by long polling, parking each poll request as a servlet
 * AsyncContext until an event is ready or the container times it out. getEventsAsync parks the
 * request and sets its timeout. triggerEvent marks an event pending and, if a request is waiting,
 * runs respondNow on a container thread. respondNow builds the event set under buildEventMutex and
 * writes it as JSON. The last set sent is kept so a repeated request for the same id gets it
 * again, and the feed closes itself once no request is parked and its expiry time has passed.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class LongPollingFeedController extends FeedController {
	private static final int HTTP_TOO_MANY_REQUESTS = 429;
	/**
	 * Lifetime of a feed with no parked request; it is restarted after every response, so a client
	 * that keeps polling keeps the feed alive.
	 */
	private static final int FEED_TIMEOUT_MS = 15 * 1000;
	private static final Log LOG = Log.makeLog();
	public static final String CACHE_CONTROL_VALUE = "max-age=0, no-cache, no-store";

	/**
	 * Suspend timeouts: maxEventTimeMs when no event is pending, minEventTimeMs when one already
	 * is.
	 */
	private int minEventTimeMs, maxEventTimeMs;

	private AsyncContext outstandingEventRequest;
	private HttpServletResponse outstandingEventResponse;
	/**
	 * True only while the parked request was registered with no event pending; triggerEvent clears
	 * it so that request is dispatched once.
	 */
	private boolean waitingForEvent;
	protected boolean nextEventTriggered;
	/**
	 * Serialises event building so only one respondNow constructs a set at a time, while the
	 * object monitor stays free during the slow construction step.
	 */
	protected final Object buildEventMutex = new Object();
	protected FeedEventSetAdto<FeedEventAdto> lastEventSet;
	private long expiryTime;

	LongPollingFeedController(Logic logic, String feedId,
			int minEventTimeMs, int maxEventTimeMs) {
		super(logic, feedId);
		// Clamped so both are at least 1 ms and max is never below min, e.g. (0, -5) becomes min
		// 1, max 1.
		this.minEventTimeMs = Math.max(1, minEventTimeMs);
		this.maxEventTimeMs = Math.max(this.minEventTimeMs, maxEventTimeMs);

		expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
	}

	@Override
	public synchronized void extend(long feedExtensionTimeMs) {
		// Never shortens the lifetime: if expiry is 10 s away, extend(5000) leaves it unchanged.
		expiryTime = Math.max(expiryTime, System.currentTimeMillis() + feedExtensionTimeMs);
	}
	
	@Override
	public synchronized void close(String reason, int status) {
		super.close(reason, status);
		if (outstandingEventRequest != null) {
			try {
				// The parked poll is answered with the closing status instead of being left
				// suspended; write errors are ignored and the reference is cleared either way.
				sendError(outstandingEventRequest, outstandingEventResponse, "feed closed", status);
			} catch (Throwable e) {
			} finally {
				outstandingEventRequest = null;
			}
		}
	}

	@Override
	public synchronized void triggerEvent() {
		// Repeated triggers collapse: once an event is pending, further calls do nothing until
		// respondNow clears the flag.
		if (nextEventTriggered || isExpired()) {
			return;
		}
		
		if (OsUtil.RUNNING_IN_JUNIT) {
			LOG.info("triggerEvent() A");
		}
		nextEventTriggered = true;

		// With no parked request, or one already on the short timeout, the flag alone is enough;
		// the next poll then uses minEventTimeMs.
		if (outstandingEventRequest == null || !waitingForEvent) {
			return;
		}
		
		if (OsUtil.RUNNING_IN_JUNIT) {
			LOG.info("triggerEvent() B");
		}

		waitingForEvent = false;
		// Captured locally because a new poll may replace the field before the runnable runs;
		// respondNow then sees the mismatch and returns without writing.
		final AsyncContext triggeredAsyncContext = outstandingEventRequest;
		outstandingEventRequest.start(new Runnable() {
			@Override
			public void run() {
				try {
					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.info("triggerEvent() C");
					}
					respondNow(triggeredAsyncContext, false);
				} catch (IOException e1) {
					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.error(e1, "triggerEvent() respondNow failed");
					}

					try {
						// On write failure the context is completed so the request does not stay
						// suspended.
						triggeredAsyncContext.complete();
					} catch (Throwable e) {
					}
				}
			}
		});
	}

	@Override
	public synchronized boolean isExpired() {
		// A feed with a parked request never expires; expiry is checked lazily here and closes
		// with 410 Gone.
		if (!closed && outstandingEventRequest == null) {
			long now = System.currentTimeMillis();
			if (now > expiryTime) {
				close("feed expired", 410);
			}
		}

		return closed;
	}

	public synchronized void asyncRequestCompleted(AsyncContext continuation) {
		// Only the current request is cleared; completions of a request that was already replaced
		// are ignored.
		if (outstandingEventRequest == continuation) {
			LOG.info("%s.asyncRequestCompleted()", feedId);
			outstandingEventRequest = null;
			outstandingEventResponse = null;
			waitingForEvent = false;
		}
	}

	public void respondNow(AsyncContext async, boolean timeout) throws IOException {
		try {
			// Lock order is buildEventMutex then this, and construction runs outside this monitor
			// so triggerEvent and getEventsAsync are not blocked meanwhile.
			synchronized (buildEventMutex) {
				final FeedEventSetAdto<FeedEventAdto> eventSet;
				final List<FeedSubscription> subscriptions;

				synchronized (this) {
					if (async != outstandingEventRequest) {
						return;
					}

					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.info("%s.respondNow(%s) - sending event %d", feedId, timeout ? "timeout" : "triggered", nextEventId);
					} else {
						LOG.trace("%s.respondNow(%s) - sending event %d", feedId, timeout ? "timeout" : "triggered", nextEventId);
					}

					eventSet = createFeedEvent();
					nextEventTriggered = false;
					// Copied so construction can iterate outside the monitor while subscriptions
					// change.
					subscriptions = new ArrayList<>(this.subscriptions);
				}

				constructFeedEventData(subscriptions, eventSet);

				synchronized (this) {
					// Stored even if the request was replaced, so the client can still fetch this
					// set by its id.
					lastEventSet = eventSet;

					// Rechecked because a new poll or close may have taken over the request during
					// construction.
					if (outstandingEventRequest == async) {
						outstandingEventRequest = null;
						sendResponse(async, outstandingEventResponse, lastEventSet);
						outstandingEventResponse = null;

						expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
					}
				}
			}
		} catch (Throwable t) {
			// respondNow() may run on a container background thread, so errors are logged rather than rethrown.
			LOG.error(t, "error sending feed event");
		}
	}

	public synchronized void getEventsAsync(AsyncContext async, long sessionTimeoutMs, HttpServletResponse resp, int eventId)
			throws IOException {
		// Resend path: a client that missed a response can ask for the same id again and gets the
		// stored set.
		if (lastEventSet != null && lastEventSet.id == eventId) {
			LOG.info("%s.getEventsAsync() - returning previous event %d", feedId, eventId);

			expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
			sendResponse(async, resp, lastEventSet);
			return;
		}

		// Any id other than the expected next one is refused with 410.
		if (eventId != nextEventId) {
			sendError(async, resp, "Wrong event id (expected " + nextEventId + ")", HttpServletResponse.SC_GONE);
			return;
		}

		// Asking for the next id acknowledges the previous set, so it is dropped.
		lastEventSet = null;

		// Only one poll is parked at a time; the older one is answered with 429 and completed.
		if (outstandingEventResponse != null) {
			sendError(outstandingEventRequest, outstandingEventResponse, "New request received", HTTP_TOO_MANY_REQUESTS);
		}
		outstandingEventRequest = async;
		outstandingEventResponse = resp;
		waitingForEvent = !nextEventTriggered;

		// With min 100 and max 30000, a pending event gives a 100 ms suspend, otherwise 30000 ms.
		final long timeoutMs = waitingForEvent ? maxEventTimeMs : minEventTimeMs;
		LOG.trace("%s.getEventsAsync() - suspend for %dms", feedId, timeoutMs);
		async.setTimeout(timeoutMs);
	}

	/**
	 * Both senders complete the context in a finally block, so it ends even when writing throws.
	 */
	protected void sendError(AsyncContext async, HttpServletResponse response, String message, int status) throws IOException {
		try {
			response.setStatus(status);
			response.setContentType("text/plain");
			response.setHeader("Cache-Control", CACHE_CONTROL_VALUE);

			try (PrintWriter writer = response.getWriter()) {
				writer.println(message);
			}
		} finally {
			try {
				async.complete();
			} catch (Throwable e) {
			}
		}
	}

	protected void sendResponse(AsyncContext async, HttpServletResponse response, FeedEventSetAdto<FeedEventAdto> eventSet) throws IOException {
		try {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json");
			response.setHeader("Cache-Control", CACHE_CONTROL_VALUE);

			try (PrintWriter writer = response.getWriter()) {
				MetadataGsonBuilder.createWebApiGson(false).toJson(eventSet, writer);
			}
		} finally {
			try {
				async.complete();
			} catch (Throwable e) {
			}
		}
	}
}
