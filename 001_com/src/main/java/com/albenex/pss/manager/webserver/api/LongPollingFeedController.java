package com.albenex.pss.manager.webserver.api;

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

/**
 * Long-polling feed: each client request is held open until an event is triggered or its timeout
 * runs out, then a single event set is sent and the client must ask again with the next event id.
 */
public class LongPollingFeedController extends FeedController {

	private final static int HTTP_TOO_MANY_REQUESTS = 429;

	private final static int FEED_TIMEOUT_MS = 15 * 1000;

	private final static Log LOG = Log.makeLog();

	public final static String CACHE_CONTROL_VALUE = "max-age=0, no-cache, no-store";

	private int minEventTimeMs;

	private int maxEventTimeMs;

	private AsyncContext outstandingEventRequest;

	private HttpServletResponse outstandingEventResponse;

	private boolean waitingForEvent;

	protected boolean nextEventTriggered;

	protected final Object buildEventMutex = new Object();

	protected FeedEventSetAdto<FeedEventAdto> lastEventSet;

	private long expiryTime;

	LongPollingFeedController(Logic logic, String feedId, int minEventTimeMs, int maxEventTimeMs) {
		super(logic, feedId);
		// Both bounds are clamped so that minEventTimeMs is at least 1 and maxEventTimeMs is never
		// below it; passing 0 and 0 gives 1 and 1.
		this.minEventTimeMs = Math.max(1, minEventTimeMs);
		this.maxEventTimeMs = Math.max(this.minEventTimeMs, maxEventTimeMs);
		expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;		
	}

	@Override
	public synchronized void extend(long feedExtensionTimeMs) {
		// Extension can only move expiry later, never earlier; an extension shorter than the time
		// remaining has no effect.
		expiryTime = Math.max(expiryTime, System.currentTimeMillis() + feedExtensionTimeMs);
	}
	
	@Override
	public synchronized void close(String reason, int status) {
		super.close(reason, status);
		if (outstandingEventRequest != null) {
			try {
				// tell the waiting client why its request ends
				sendError(outstandingEventRequest, outstandingEventResponse, "feed closed", status);
			} catch (Throwable e) {
				// do nothing
			} finally {
				outstandingEventRequest = null;
			}
		}
	}

	/**
	 * Called from a different thread to respond to the current long-poll request and advance to the next event id.
	 */
	@Override
	public synchronized void triggerEvent() {
		// Repeated triggers before the next response collapse into one, and an expired feed
		// ignores triggers.
		if (nextEventTriggered || isExpired()) {
			return;
		}
		if (OsUtil.RUNNING_IN_JUNIT) {
			LOG.info("triggerEvent() A");
		}
		nextEventTriggered = true;
		// With no request waiting, the flag stays set so that the next getEventsAsync uses the
		// short minEventTimeMs timeout.
		if ((outstandingEventRequest == null) || (!waitingForEvent)) {
			return;
		}
		if (OsUtil.RUNNING_IN_JUNIT) {
			LOG.info("triggerEvent() B");
		}
		// Cleared before dispatch so that a second trigger cannot start another respondNow for the
		// same request.
		waitingForEvent = false;
		final AsyncContext triggeredAsyncContext = outstandingEventRequest;
		// respondNow() is run on another thread, since it locks buildEventMutex
		// while this method already holds the monitor of this object.

		outstandingEventRequest.start(new Runnable() {
			public void run() {
				try {
					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.info("triggerEvent() C");
					}
					respondNow(triggeredAsyncContext, false);
				} catch (IOException e) {
					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.error(e, "triggerEvent() respondNow failed");
					}
					try {
						triggeredAsyncContext.complete();
					} catch (Throwable e1) {
					}
				}
			}
		});
	}

	@Override
	public synchronized boolean isExpired() {
		// A feed never expires while a request is outstanding; the countdown only runs between
		// requests.
		if (!closed && outstandingEventRequest == null) {
			long now = System.currentTimeMillis();
			if (now > expiryTime) {
				close("feed expired", 410);
			}
		}
		return closed;
	}

	/**
	 * Clears state only if the completed context is still the current one, so a stale completion
	 * cannot drop a newer request.
	 */
	public synchronized void asyncRequestCompleted(AsyncContext continuation) {
		if (outstandingEventRequest == continuation) {
			LOG.info("%s.asyncRequestCompleted()", feedId);
			outstandingEventRequest = null;
			outstandingEventResponse = null;
			waitingForEvent = false;
		}
	}

	/**
	 * Lock order is buildEventMutex first, then this object's monitor; taking them the other way
	 * round could deadlock with triggerEvent's dispatch.
	 */
	public void respondNow(AsyncContext async, boolean timeout) throws IOException {
		try {
			// events are built one at a time; the monitor of this object is only held
			// while reading and updating the feed state, not while the event data is collected.
			synchronized (buildEventMutex) {
				FeedEventSetAdto<FeedEventAdto> eventSet;
				List<FeedSubscription> subscriptions;
				synchronized (this) {
					if (async != outstandingEventRequest) {
						// we have sent some other response, or the event has expired
						return;
					}
					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.info("%s.respondNow(%s) - sending event %d", feedId, timeout ? "timeout" : "triggered", nextEventId);
					} else {
						LOG.trace("%s.respondNow(%s) - sending event %d", feedId, timeout ? "timeout" : "triggered", nextEventId);
					}
					eventSet = createFeedEvent();
					// Cleared together with building the event, so triggers arriving after this
					// point schedule the next event.
					nextEventTriggered = false;
					subscriptions = new ArrayList<>(this.subscriptions);
				}
				// lengthy operation is unsynchronized, so that we can quickly
				// handle a new incoming http request while we wait for this one
				constructFeedEventData(subscriptions, eventSet);
				synchronized (this) {
					// Stored even if the request was superseded, so a repeated request for this id
					// can still be answered from it.
					lastEventSet = eventSet;
					// maybe the user hit refresh and the old request is no longer relevant
					if (outstandingEventRequest == async) {
						outstandingEventRequest = null;
						sendResponse(async, outstandingEventResponse, lastEventSet);
						outstandingEventResponse = null;
						// Immediately after sending the last event to the client, start expiry countdown.
						expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
					}
				}
			}
		} catch (Throwable t) {
			LOG.error(t, "error sending feed event");
		}
	}

	public synchronized void getEventsAsync(AsyncContext async, long sessionTimeoutMs, HttpServletResponse resp, int eventId) throws IOException {
		// If the requested id is that of the last sent event (e.g. the client
		// repeated its request), we send the previous event again.
		if ((lastEventSet != null) && (lastEventSet.id == eventId)) {
			LOG.info("%s.getEventsAsync() - returning previous event %d", feedId, eventId);
			expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
			sendResponse(async, resp, lastEventSet);
			return;
		}
		if (eventId != nextEventId) {
			// return an error since our client id is out of sync and events (or subscriptions) may have been missed by the client
			sendError(async, resp, "Wrong event id (expected " + nextEventId + ")", HttpServletResponse.SC_GONE);
			return;
		}
		// For long polling, we only send a single event, and then wait for the next request from the client.
		lastEventSet = null;
		// Only one request per feed may be outstanding; the older one is ended with 429.
		if (outstandingEventResponse != null) {
			// terminate the outstanding request immediately
			// so that this incoming call will get processed.
			sendError(outstandingEventRequest, outstandingEventResponse, "New request received", HTTP_TOO_MANY_REQUESTS);
		}
		outstandingEventRequest = async;
		outstandingEventResponse = resp;
		// If a trigger already arrived, the request waits only minEventTimeMs before responding,
		// otherwise up to maxEventTimeMs.
		waitingForEvent = !nextEventTriggered;
		long timeoutMs = waitingForEvent ? maxEventTimeMs : minEventTimeMs;

		LOG.trace("%s.getEventsAsync() - suspend for %dms", feedId, timeoutMs);
		async.setTimeout(timeoutMs);
		
		// note: do not complete(), just exit.				
	}

	/**
	 * Writes a plain-text error and always completes the async context, even if writing fails; any
	 * exception from complete() is swallowed.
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
				async.complete(); // complete the asynchronous request
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Serialises the event set as JSON and, as in sendError, always completes the context.
	 */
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
				async.complete(); // complete the asynchronous request
			} catch (Throwable e) {
			}
		}
	}

}
