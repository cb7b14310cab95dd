/*
 * Collector for deferred scheduler changes, namely evicted batches and resources to recheck. Its
 * close declares no checked exception, so it works in try-with-resources without a catch.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.BatchWrapper;

interface SchedulerUpdateBatch extends AutoCloseable {
	
	@Override
	public void close();

	public void evictResource(BatchWrapper bw);

	public void recheckBlockedQueue(SchedulerResource r);
	
}
