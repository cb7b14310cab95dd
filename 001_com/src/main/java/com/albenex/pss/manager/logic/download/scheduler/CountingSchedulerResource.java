/*
 * Resource that limits how many batches can be active at once, because each batch takes exactly
 * one unit of capacity. It is unbounded unless a count is given.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.BatchWrapper;

public class CountingSchedulerResource extends SchedulerResource {

	public CountingSchedulerResource(PrioritisedScheduler scheduler) {
		super(scheduler, Long.MAX_VALUE);
	}
	
	public CountingSchedulerResource(PrioritisedScheduler scheduler, int count) {
		super(scheduler, count);
	}
	
	/**
	 * Makes the protected setter public; a changed count makes the scheduler rebalance on its
	 * executor.
	 */
	public void setMaxCapacity(int count) {
		super.setMaxCapacity(count);
	}
	
	@Override
	protected long getRequiredCapacity(BatchWrapper bw) {
		return 1;
	}

}
