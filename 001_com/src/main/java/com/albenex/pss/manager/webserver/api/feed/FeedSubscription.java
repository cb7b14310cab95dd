/*
 * Contract between a feed and its subscriptions: an id assigned by the feed, a per-poll
 * contribution to an event set, and a close hook.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

public interface FeedSubscription {

	public void setId(int id);

	public int getId();

	public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet);

	public void close();
}
