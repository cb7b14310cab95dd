package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.util.ThreadUtil;

import java.util.concurrent.ExecutorService;

/**
 * base class for subscriptions to streaming feed objects.
 */
public abstract class FeedLogicSubscription implements PssServerListener, FeedSubscription
{
	private static ExecutorService executor;
	protected final FeedController feed;
	private boolean sentEvent;
	private int id;

	protected FeedLogicSubscription(FeedController feed)
	{
		this.feed = feed;
		// Registers as a server listener in the constructor; close() must be called to unregister.
		feed.logic().addServerListener(this);
	}

	/**
	 * create event data and add it to the specified set
	 */
	public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet)
	{
		FeedEventAdto event = createEvent();
		// The first event after a new or changed id is always sent, as Empty when there is no
		// data, so the client knows the subscription is live.
		if (!sentEvent)
		{
			if (event == null)
			{
				event = new FeedEventAdto.Empty();
			}
			sentEvent = true;
		}

		// Later events with no change add nothing for this id.
		if (event != null)
		{
			eventSet.data.put(id, event);
		}
	}

	protected void triggerEvent()
	{
		feed.triggerEvent();
	}

	/**
	 * update subscription for the latest data.
	 */
	public abstract FeedEventAdto createEvent();

	/**
	 * close the subscription - unregister it from event listening.
	 */
	public void close()
	{
		feed.logic().removeServerListener(this);
	}

	protected ExecutorService getExecutor()
	{
		return executor;
	}

	public static void init()
	{
		if (executor == null)
		{
			// One thread for all subscriptions, so change notifications run in the order they
			// arrive.
			executor = ThreadUtil.newSingleThreadExecutor("FeedLogicSub", 0L);
		}
	}

	public static void shutdown()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * set subscription id
	 */
	public void setId(int id)
	{
		this.id = id;
		this.sentEvent = false;
	}

	/**
	 * get subscription id
	 */
	public int getId()
	{
		return id;
	}
}
