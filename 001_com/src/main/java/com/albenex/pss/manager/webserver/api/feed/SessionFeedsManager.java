/*
 * Holds the feeds of one session, keyed by string id from a counter starting at 1 shared by
 * long-polling and websocket feeds. Map access is synchronized, but feeds are closed or checked
 * for expiry outside the lock so slow close work does not block other session threads. Expired
 * feeds are removed lazily by getFeed or in bulk by reapFeeds.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SessionFeedsManager {

	private final Logic logic;
	private final HashMap<String, FeedController> feeds;
	private int nextFeedId;

	public SessionFeedsManager(Logic logic) {
		this.feeds = new HashMap<>();
		nextFeedId = 1;
		this.logic = logic;
	}

	public synchronized LongPollingFeedController createLongPollingFeed(int minEventTimeMs, int maxEventTimeMs) {
		// Ids run "1", "2", ... and are not reused within this manager.
		final String feedId = Integer.toString(nextFeedId++);
		final LongPollingFeedController feed = new LongPollingFeedController(logic, feedId, minEventTimeMs, maxEventTimeMs);
		feeds.put(feedId, feed);
		return feed;
	}

	public synchronized WebsocketFeedController createWsFeed(PssVisit visit, HttpSession session, boolean useServerStateSub) {
		final String feedId = Integer.toString(nextFeedId++);
		final WebsocketFeedController feed = new WebsocketFeedController(visit, session, logic, feedId, useServerStateSub);
		feeds.put(feedId, feed);
		return feed;
	}

	public void deleteFeed(FeedController feed) {
		synchronized (this) {
			// Removes by value; a feed not found is not closed again here.
			if (!feeds.values().remove(feed)) {
				return;
			}
		}
		feed.close("feed deleted", HttpServletResponse.SC_GONE);
	}

	public FeedController getFeed(String feedId) {
		FeedController fc;
		synchronized (this) {
			fc = feeds.get(feedId);
		}
		// isExpired may close the feed, so it runs outside the lock; an expired feed is dropped
		// and null returned.
		if (fc != null && fc.isExpired()) {
			synchronized (this) {
				feeds.remove(feedId);
				fc = null;
			}
		}
		return fc;
	}

	/** Closes all feeds in this session */
	public void close(String reason, int httpStatus) {
		List<FeedController> controllers;
		synchronized (this) {
			// Move controller references into a list...
			controllers = new ArrayList<>(feeds.values());
			// ... and clear() the map.
			feeds.clear();
		}
		// Iterate and call close() outside the synchronized block to avoid blocking access to the
		// session by other threads.
		for (FeedController controller : controllers) {
			controller.close(reason, httpStatus);
		}
	}

	public void reapFeeds() {
		List<FeedController> feedControllers;
		synchronized (this) {
			feedControllers = new ArrayList<>(feeds.values());
		}
		
		for (FeedController fc : feedControllers) {
			// Expired feeds are removed by their feedId; isExpired has already closed them.
			if (fc != null && fc.isExpired()) {
				synchronized (this) {
					feeds.remove(fc.feedId);
				}
			}
		}
	}
}
