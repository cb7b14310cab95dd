/*
 * Resource whose capacity is a bandwidth budget. Each batch uses its computed bandwidth
 * requirement, and the limit is unbounded unless an initial limit is given.
 */
package com.albenex.pss.manager.logic.download.scheduler;

public class RateLimitSchedulerResource extends SchedulerResource {
	
	public RateLimitSchedulerResource(PrioritisedScheduler scheduler) {
		super(scheduler, Long.MAX_VALUE);
	}
	
	public RateLimitSchedulerResource(PrioritisedScheduler scheduler, long initialLimit) {
		super(scheduler, initialLimit);
	}
	
	/**
	 * Only a value that differs from the current limit triggers rebalancing, which may evict or
	 * unblock batches.
	 */
	public void setRateLimit(long bitsps) {
		setMaxCapacity(bitsps);
	}
	
	public long getRateLimit() {
		return getMaxCapacity();
	}
}
