package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

/**
 * subscription to a streaming feed of events.
 */
interface FeedSubscription
{
	/**
	 * set subscription id
	 */
	public void setId(int id);

	/**
	 * get subscription id
	 */
	public int getId();

	/**
	 * create event data and add it to the specified set
	 */
	public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet);

	/**
	 * close the subscription
	 */
	public void close();
}
