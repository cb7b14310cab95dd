/*
 * Serves long-polling event requests for session feeds and passes every other GET request to
 * PssHttpServlet. doGet requires a Visit, optionally updates its activity timestamp from the
 * activeTime parameter, and parses the path. getEvent then looks up the feed in the session's
 * SessionFeedsManager and hands an asynchronous request context to a LongPollingFeedController,
 * which writes the response later. A listener tells the feed when that request completes or fails.
 */
package com.albenex.pss.javaagent.feeds;

import com.albenex.pss.javaagent.api.Visit;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Accepts requests to the following URL pattern:
 * <ul>
 * <li>GET {@code /feedId/events/<eventId>}</li>
 * </ul>
 * Other requests are passed on to the superclass.
 */
public class PssWebServiceFeedServlet extends PssHttpServlet {
	private static final long serialVersionUID = 1L;

	// For unit testing only.
	public static boolean UNIT_TEST_INSTANT_RESPONSE = false;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Without a Visit the request ends with 401 and the path is never examined.
		Visit visit = Visit.get(req, true, false);
		if (visit == null) {
			sendResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, "Cannot create feed without authorisation");
		} else {
			String path = req.getPathInfo();
			if (path != null) {
				// For "/f1/events/42" the split gives "", "f1", "events", "42"; the leading slash
				// yields the empty first element, hence the length of four and the empty bits[0]
				// check.
				String[] bits = path.split("/");
				// /feedId/events/<eventId>
				if (bits.length == 4 && bits[0].length() == 0 && bits[2].equalsIgnoreCase("events")) {
					String activeTimeString = req.getParameter("activeTime");
					if (activeTimeString != null) {
						try {
							// A non-numeric activeTime is skipped silently and the event request
							// is still served.
							int timeSinceUserActivity = Integer.parseInt(activeTimeString);
							visit.updateActiveTimestamp(timeSinceUserActivity);
						} catch (NumberFormatException e) {
							// Don't update timestamp.
						}
					}

					try {
						String feedId = bits[1];
						// A non-numeric event id, as in "/f1/events/abc", falls through to the
						// superclass handler.
						int eventId = Integer.parseInt(bits[3]);
						getEvent(req, resp, feedId, eventId);
						return;
					} catch (NumberFormatException e) {
						// Not an event retrieval request.
					}
				}
			}
			super.doGet(req, resp);
		}
	}

	/** 
	 * @see jakarta.servlet.GenericServlet#init()
	 */
	public void init() throws ServletException {
		super.init();
	}

	/** 
	 * @see jakarta.servlet.GenericServlet#init(jakarta.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	private void getEvent(HttpServletRequest req, HttpServletResponse resp, String feedId, int eventId) throws IOException {
		SessionFeedsManager feedManager = SessionFeedsManager.get(req.getSession());
		FeedController fc = feedManager == null ? null : feedManager.getFeed(feedId);
		// Both cases answer 404, with the message telling a missing SessionFeedsManager apart from
		// an unknown feed id.
		if (fc == null) {
			resp.setContentType("text/plain");
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			if (feedManager == null) {
				resp.getWriter().println("No active feeds");
			} else {
				resp.getWriter().println("No such feed");
			}
		} else if (!(fc instanceof LongPollingFeedController)) {
			resp.setContentType("text/plain");
			resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			resp.getWriter().println("Cannot HTTP poll a websocket feed");
		} else {
			final LongPollingFeedController feed = (LongPollingFeedController) fc;
			// The async context is started before the feed receives it, and the zero timeout lets
			// the request wait indefinitely for events.
			final AsyncContext async = req.startAsync();
			// No timeout while waiting for events.
			async.setTimeout(0L);
			async.addListener(new AsyncListener() {
				@Override
				public void onComplete(AsyncEvent event) throws IOException {
					// Completion and error both notify the feed so it can release this async
					// context.
					feed.asyncRequestCompleted(async);
				}

				@Override
				public void onError(AsyncEvent event) throws IOException {
					feed.asyncRequestCompleted(async);
				}

				@Override
				public void onStartAsync(AsyncEvent event) throws IOException {
					// Do nothing (when this request started async processing).
				}

				@Override
				public void onTimeout(AsyncEvent event) throws IOException {
					// Do nothing (timeout cannot occur when time set to 0).
				}
			});
			feed.getEventsAsync(async, resp, eventId);
		}
	}
}
