/*
 * Base for a feed that owns an ordered list of subscriptions, assigns their ids and builds
 * numbered event sets from them. Subclasses decide when events are delivered (triggerEvent) and
 * when the feed expires. addSubscription triggers an event so a new subscription reports promptly.
 * Changes to the subscription list are synchronized on the controller. close takes effect only
 * once and closes and clears every subscription.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.manager.webserver.api.ServerStateSubscription;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FeedController {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	protected final String feedId;
	/**
	 * Ids start at 1 and only grow, and renumbering draws a fresh one, so ids from this counter
	 * are not reused within a feed.
	 */
	private int nextSubscriptionId = 1;
	protected List<FeedSubscription> subscriptions = new ArrayList<>();
	protected int nextEventId = 1;
	protected boolean closed;

	public FeedController(Logic logic, String feedId) {
		this.logic = logic;
		this.feedId = feedId;
	}

	public String getFeedId() {
		return feedId;
	}

	public Logic logic() {
		return logic;
	}

	public CreateFeedResponseAdto setupFeed(boolean serverStateSubscription, PssVisit visit) {
		CreateFeedResponseAdto response = new CreateFeedResponseAdto(getFeedId());
		if (serverStateSubscription) {
			ServerStateSubscription subscription = new ServerStateSubscription(this, //
			        logic, visit != null ? visit.getClientBundle() : null);
			addSubscription(subscription);
			response.serverStateSubscriptionId = subscription.getId();
		}
		return response;
	}

	public static void processMgroups(String mgroup, MediaSessionId sessionId, Logic logic) {
		// With no media session nothing happens. Otherwise the comma-separated group ids, e.g.
		// "a,b" becoming ["a","b"], are passed to the resource store's touch for that session.
		if (sessionId != null) {
			String[] mgroupIds = mgroup.split(",");
			MediaResourceStore resourceStore = logic.getMediaResourceStore();
			resourceStore.touch(sessionId, mgroupIds);
		}
	}

	protected void constructFeedEventData(List<FeedSubscription> subscriptions,
	        FeedEventSetAdto<FeedEventAdto> eventSet) {
		for (FeedSubscription subscription : subscriptions) {
			try {
				subscription.addToEventSet(eventSet);
			}
			catch (Throwable t) {
				// A failing subscription is logged and skipped so the others still contribute to
				// the same event set.
				LOG.error(t, "error constructing feed event data for %s", subscription.getClass());
			}
		}
	}

	protected FeedEventSetAdto<FeedEventAdto> createFeedEvent() {
		FeedEventSetAdto<FeedEventAdto> eventSet = new FeedEventSetAdto<>();
		// Event ids cycle through 1 to 99. From 5 the next id is 6, and from 99 it is (99 % 99) +
		// 1 = 1. nextId records which id follows.
		eventSet.id = nextEventId;
		nextEventId = (nextEventId % 99) + 1;
		eventSet.nextId = nextEventId;
		return eventSet;
	}

	public synchronized void close(String reason, int status) {
		// Repeat calls return early, so the subscriptions are closed only once.
		if (closed)
			return;
		LOG.info("%s.close() %s %s", feedId, reason, status);
		closed = true;
		clearSubscriptions();
	}

	public synchronized void clearSubscriptions() {
		for (FeedSubscription subscription : subscriptions) {
			subscription.close();
		}
		subscriptions.clear();
	}

	public synchronized int addSubscription(FeedSubscription subscription) {
		int subscriptionId = nextSubscriptionId++;
		subscription.setId(subscriptionId);
		this.subscriptions.add(subscription);
		triggerEvent();
		return subscriptionId;
	}

	public synchronized void renumberSubscription(FeedSubscription subscription) {
		// For a FeedLogicSubscription, setId also clears sentEvent, so its next poll yields an
		// entry even if nothing changed.
		int subscriptionId = nextSubscriptionId++;
		subscription.setId(subscriptionId);
	}

	public synchronized void removeSubscriptions(List<Integer> subscriptionIds) {
		Iterator<FeedSubscription> it = subscriptions.iterator();
		while (it.hasNext()) {
			FeedSubscription sub = it.next();
			// Ids with no matching subscription are ignored. Each match is removed through the
			// iterator, which avoids a ConcurrentModificationException, and is then closed.
			if (subscriptionIds.contains(sub.getId())) {
				it.remove();
				sub.close();
			}
		}
	}

	public synchronized <T extends FeedSubscription> T findSubscription(int subscriptionId, Class<T> cls) {
		for (FeedSubscription subscription : subscriptions) {
			// A matching id with the wrong type returns null at once rather than searching on,
			// since ids come from one counter.
			if (subscription.getId() == subscriptionId) {
				if (cls.isInstance(subscription)) {
					return cls.cast(subscription);
				}
				return null;
			}
		}
		return null;
	}

	public void extend(long feedExtensionTimeMs) {
		// ignored by default
	}

	public abstract void triggerEvent();

	public abstract boolean isExpired();

}
