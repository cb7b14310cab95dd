/*
 * Base for subscriptions driven by server events. The constructor registers with logic as a server
 * listener and takes the shared subscription executor, and close unregisters. Each poll turns
 * createEvent into an entry keyed by the subscription id.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

import java.util.concurrent.ExecutorService;

public abstract class FeedLogicSubscription implements PssServerListener, FeedSubscription {

	protected final FeedController feed;
	private final ExecutorService executor;
	private boolean sentEvent;
	private int id;

	protected FeedLogicSubscription(FeedController feed) {
		this.feed = feed;
		this.executor = feed.logic()
		        .feedsLogic()
		        .getSubscriptionExecutorService();
		feed.logic()
		        .addServerListener(this);

	}

	@Override
	public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet) {
		FeedEventAdto event = createEvent();
		// The first poll after setId always adds an entry, using Empty when createEvent returns
		// null. Later polls leave out null events.
		if (!sentEvent) {
			if (event == null) {
				event = new FeedEventAdto.Empty();
			}
			sentEvent = true;
		}
		if (event != null) {
			eventSet.data.put(id, event);
		}
	}

	public void triggerEvent() {
		feed.triggerEvent();
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public void setId(int id) {
		this.id = id;
		this.sentEvent = false;
	}

	@Override
	public int getId() {
		return id;
	}

	public abstract FeedEventAdto createEvent();

	@Override
	public void close() {
		feed.logic()
		        .removeServerListener(this);
	}

}
