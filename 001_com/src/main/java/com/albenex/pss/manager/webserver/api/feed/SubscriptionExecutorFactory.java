/*
 * Builds executors for feed subscription evaluation: a single-thread executor for general
 * subscriptions and a fixed pool, sized by the constructor argument, for audit-log searches. Every
 * call creates a new executor, which the caller must shut down.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.util.ThreadUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Allows injecting an executor for {@link FeedLogicSubscription} evaluation.
 */
public class SubscriptionExecutorFactory {

	private final int auditLogMaxConcurrentTasks;
	
	public SubscriptionExecutorFactory(int auditLogMaxConcurrentTasks) {
		this.auditLogMaxConcurrentTasks = auditLogMaxConcurrentTasks;
	}

	public ExecutorService getGenericExecutor() {
		return ThreadUtil.newSingleThreadExecutor("FeedLogicSub", 0);
	}

	public ExecutorService getAuditLogExecutor() {
		// The size must be positive, or newFixedThreadPool throws IllegalArgumentException.
		return Executors.newFixedThreadPool(auditLogMaxConcurrentTasks,
				new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("audit-search-subscription", false), true, 0));
	}

}
