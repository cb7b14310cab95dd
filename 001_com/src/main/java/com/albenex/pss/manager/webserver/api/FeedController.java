package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * controls a feed and its subscriptions.
 */
public abstract class FeedController
{
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	protected final String feedId;
	private int nextSubscriptionId = 1;
	protected List<FeedSubscription> subscriptions = new ArrayList<>();
	protected int nextEventId = 1;
	protected boolean closed;

	public FeedController(Logic logic, String feedId)
	{
		this.logic = logic;
		this.feedId = feedId;
	}

	/**
	 * get the id of the feed.
	 */
	public String getFeedId()
	{
		return feedId;
	}

	public Logic logic()
	{
		return logic;
	}

	public CreateFeedResponseAdto setupFeed(boolean serverStateSubscription, PssVisit visit)
	{
		CreateFeedResponseAdto response = new CreateFeedResponseAdto(getFeedId());
		if (serverStateSubscription)
		{
			final ServerStateSubscription subscription = new ServerStateSubscription(this, logic,
					(visit != null) ? visit.getClientBundle() : null);
			addSubscription(subscription);
			response.serverStateSubscriptionId = subscription.getId();
		}

		return response;
	}

	/**
	 * touch the media resources of the given comma-separated mgroups for the session.
	 */
	public static void processMgroups(String mgroup, MediaSessionId sessionId, Logic logic)
	{
		if (sessionId != null)
		{
			// mgroup must not be null when a session is given.
			final String[] mgroupIds = mgroup.split(",");
			final MediaResourceStore resourceStore = logic.getMediaResourceStore();
			resourceStore.touch(sessionId, mgroupIds);
		}
	}

	/**
	 * construct feed event data for active subscriptions.
	 */
	protected void constructFeedEventData(List<FeedSubscription> subscriptions,
			FeedEventSetAdto<FeedEventAdto> eventSet)
	{
		// One failing subscription is logged and skipped so the others still add their data.
		for (FeedSubscription subscription : subscriptions)
		{
			try
			{
				subscription.addToEventSet(eventSet);
			}
			catch (Throwable t)
			{
				LOG.error(t, "error constructing feed event data for %s", subscription.getClass());
			}
		}
	}

	protected FeedEventSetAdto<FeedEventAdto> createFeedEvent()
	{
		final FeedEventSetAdto<FeedEventAdto> eventSet = new FeedEventSetAdto<FeedEventAdto>();
		eventSet.id = nextEventId;
		// Ids cycle through 1 to 99: after 99 comes 1, and nextId tells the client which id to
		// expect next.
		nextEventId = (nextEventId % 99) + 1;
		eventSet.nextId = nextEventId;
		return eventSet;
	}

	/**
	 * close this feed and all of its subscriptions.
	 */
	public synchronized void close(String reason, int status)
	{
		// Closing twice does nothing and logs nothing.
		if (closed)
		{
			return;
		}

		LOG.info("%s.close() %s %s", feedId, reason, status);
		closed = true;
		clearSubscriptions();
	}

	/**
	 * clear subscriptions.
	 */
	public synchronized void clearSubscriptions()
	{
		for (FeedSubscription subscription : subscriptions)
		{
			subscription.close();
		}
		subscriptions.clear();
	}
	/**
	 * trigger a feed event.
	 */
	abstract public void triggerEvent();

	/**
	 * determine if this feed has expired.
	 */
	abstract public boolean isExpired();

	/**
	 * extend the feed for another length of time
	 */
	public void extend(long feedExtensionTimeMs)
	{
		// extension is optional for specialised cases
	}

	/**
	 * add new subscription to the feed.
	 */
	public synchronized int addSubscription(FeedSubscription subscription)
	{
		// Ids start at 1, rise on every add or renumber and are never reused within a feed.
		int subscriptionId = nextSubscriptionId++;
		subscription.setId(subscriptionId);
		subscriptions.add(subscription);
		// Triggers an event straight away so the new subscription sends its first data.
		triggerEvent();
		return subscriptionId;
	}

	/**
	 * A new id also resets sentEvent, so the next event for it is always sent, even if empty.
	 */
	public synchronized void renumberSubscription(FeedSubscription subscription)
	{
		int subscriptionId = nextSubscriptionId++;
		subscription.setId(subscriptionId);
	}

	/**
	 * remove subscriptions from the feed, closing them.
	 */
	public synchronized void removeSubscriptions(List<Integer> subscriptionIds)
	{
		Iterator<FeedSubscription> it = subscriptions.iterator();
		while (it.hasNext())
		{
			FeedSubscription sub = it.next();
			if (subscriptionIds.contains(sub.getId()))
			{
				// Removed before closing so a failing close cannot leave it in the list.
				it.remove();
				sub.close();
			}
		}
	}

	/**
	 * find a subscription by id, if it is of the specified type.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends FeedSubscription> T findSubscription(int subscriptionId,
			Class<T> t)
	{
		for (FeedSubscription subscription : subscriptions)
		{
			// Ids are unique, so a match of the wrong type ends the search with null.
			if (subscription.getId() == subscriptionId)
			{
				if (t.isInstance(subscription))
				{
					return (T)subscription;
				}
				return null;
			}
		}
		return null;
	}
}
