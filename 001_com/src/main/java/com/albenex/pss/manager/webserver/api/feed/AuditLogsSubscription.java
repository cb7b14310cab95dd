/*
 * Adapts an audit-log data provider to the feed subscription contract. Each poll asks the provider
 * for its page and adds an event only once the data exists, and closing the subscription cancels
 * any fetch still pending.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.webserver.api.dto.AuditLogAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

import java.util.List;

public class AuditLogsSubscription implements FeedSubscription {

	private final AuditLogSubscriptionDataProvider dataProvider;
	private int id;

	public AuditLogsSubscription(AuditLogSubscriptionDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet) {
		List<AuditLogAdto> data = dataProvider.getDataIfAvailable();
		// Null means the fetch has not finished, so this subscription adds nothing to the set and
		// the next poll asks again.
		if (data == null) {
			return;
		}
		eventSet.data.put(getId(), getEventData(data));
	}

	@Override
	public void close() {
		dataProvider.cancelFetchIfRequired();
	}

	private FeedEventAdto getEventData(List<AuditLogAdto> auditLogAdtoList) {
		// A finished fetch with no entries still produces an Empty event rather than nothing.
		if (auditLogAdtoList.isEmpty()) {
			return new FeedEventAdto.Empty();
		}
		return new FeedEventAdto.AuditLogs(auditLogAdtoList);
	}
}
