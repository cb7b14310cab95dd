package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * For each http session, there is a manager that holds all the
 * {@link FeedController} objects belonging to that session.
 * This enables us to associate a feed with the currently logged in
 * session, so that its feeds are closed when the session is cleaned up.
 */
public class SessionFeedsManager {

	/**
	 * Keyed by session; entries are removed only by cleanupSession or deleteAllFeeds.
	 */
	private static final HashMap<HttpSession, SessionFeedsManager> MANAGERS = new HashMap<>();

	/**
	 * Reference to the logic object.
	 */
	private final Logic logic;

	/**
	 * All feeds that are currently active for this session,
	 * indexed by feed ID (which is just an integer converted to
	 * a string)
	 */
	private final HashMap<String, FeedController> feeds = new HashMap<>();

	/**
	 * The next feed ID that we allocate to a feed.
	 * Start with 1 just to avoid index zero.
	 */
	private int nextFeedId = 1;

	private boolean disposed;

	private SessionFeedsManager(Logic logic) {
		this.logic = logic;
	}

	/**
	 * Returns null for a null session or when no manager has been created for it.
	 */
	public static SessionFeedsManager get(HttpSession session) {
		if (session == null) {
			return null;
		}
		synchronized (MANAGERS) {
			return MANAGERS.get(session);
		}
	}

	/**
	 * Get-or-create under the MANAGERS lock, so concurrent calls for one session share a single
	 * manager.
	 */
	public static SessionFeedsManager create(HttpSession session, Logic logic) {
		if (session == null) {
			return null;
		}
		synchronized (MANAGERS) {
			SessionFeedsManager mgr = MANAGERS.get(session);
			if (mgr == null) {
				mgr = new SessionFeedsManager(logic);
				MANAGERS.put(session, mgr);
			}
			return mgr;
		}
	}

	public static void cleanupSession(HttpSession session) {
		if (session == null) {
			return;
		}
		synchronized (MANAGERS) {
			SessionFeedsManager mgr = MANAGERS.remove(session);
			if (mgr != null) {
				mgr.close("http session closed", HttpServletResponse.SC_UNAUTHORIZED);
			}
		}
	}

	public static void deleteAllFeeds() {
		synchronized (MANAGERS) {
			for (SessionFeedsManager sfm : MANAGERS.values()) {
				sfm.close("reconfiguring or stopping server", HttpServletResponse.SC_GONE);
			}
			MANAGERS.clear();
		}
	}
			
	public static void reapAllFeeds() {
		// copy the managers so that the feeds are reaped without holding the MANAGERS lock
		List<SessionFeedsManager> currentManagers;
		synchronized (MANAGERS) {
			currentManagers = new ArrayList<>(MANAGERS.values());
		}
		for (SessionFeedsManager c : currentManagers) {
			c.reapFeeds();
		}
	}

	public synchronized LongPollingFeedController createLongPollingFeed(int minEventTimeMs, int maxEventTimeMs) {
		if (disposed) {
			// no new feeds for a disposed manager
			return null;
		}
		// Ids are unique per manager only and are never reused; the first feed gets "1".
		String feedId = Integer.toString(nextFeedId++);
		LongPollingFeedController feed = new LongPollingFeedController(logic, feedId, minEventTimeMs, maxEventTimeMs);
		feeds.put(feedId, feed);
		return feed;
	}

	public synchronized WebsocketFeedController createWsFeed(PssVisit visit, HttpSession session, boolean useServerStateSub) {
		if (disposed) {
			// no new feeds for a disposed manager
			return null;
		}
		String feedId = Integer.toString(nextFeedId++);
		WebsocketFeedController feed = new WebsocketFeedController(visit, session, logic, feedId, useServerStateSub);
		feeds.put(feedId, feed);		
		return feed;
	}

	public void deleteFeed(FeedController feed) {
		synchronized (this) {
			// Removal by value; a feed that is not in this manager is not closed.
			if (!feeds.values().remove(feed)) {
				return;
			}
		}
		// this will terminate any outstanding event requests
		feed.close("feed deleted", HttpServletResponse.SC_GONE);
	}
	
	public FeedController getFeed(String feedId) {
		FeedController fc;
		synchronized (this) {
			fc = feeds.get(feedId);
		}
		// isExpired() is called outside this manager's lock because it may close the feed, which
		// takes the feed's own monitor.
		if ((fc != null) && (fc.isExpired())) {
			// clean up any stray expired feed objects, preventing an ever-increasing stack over time
			synchronized (this) {
				feeds.remove(feedId);
				fc = null;
			}
		}
		return fc;		
	}

	/**
	 * The map is copied and cleared under the lock, then feeds are closed outside it, so a feed's
	 * close never runs while this manager is locked.
	 */
	public void close(String reason, int httpStatus) {
		List<FeedController> controllers;
		synchronized (this) {
			controllers = new ArrayList<>(feeds.values());
			feeds.clear();
		}
		for (FeedController controller : controllers) {
			controller.close(reason, httpStatus);
		}		
	}
	
	/**
	 * Checking expiry also closes expired feeds, since isExpired() closes them as a side effect.
	 */
	private void reapFeeds() {
		List<FeedController> feedControllers;
		synchronized (this) {
			feedControllers = new ArrayList<>(feeds.values());
		}
		for (FeedController fc : feedControllers) {
			if ((fc != null) && (fc.isExpired())) {
				// clean up any stray expired feed objects, preventing an ever-increasing stack over time
				synchronized (this) {
					feeds.remove(fc.feedId);
				}
			}
		}
	}

}
