package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.BatchWrapper;

import java.util.List;

public abstract class ScheduledBatch {
	
	/**
	 * How much priority a destination task needs over another task
	 * before it is permitted to preempt it for a resource
	 */
	public static final int PREEMPT_PRIORITY_INTERVAL = 256;
	/**
	 * -256 clears the low 8 bits, so priorities 256 to 511 all fall in one preemption band.
	 */
	public static final int PREEMPT_MASK = -PREEMPT_PRIORITY_INTERVAL;
	BatchWrapper wrapper;
	
	/**
	 * Compute whether this batch has any pending work.
	 * 
	 * This may be called from any thread.
	 * 
	 * @return true if there is pending work
	 */
	protected abstract boolean hasPendingWork();
	
	/**
	 * Compute the resources required by this batch.
	 * 
	 * An exception here will irretrievably lose this batch. Don't do that.
	 * 
	 * The batch should be holding no locks on entry. 
	 */
	protected abstract List<SchedulerResource> computeResources();

	

	protected abstract int computePriority();

	protected abstract long computeRoundRobinOrder();

	protected abstract long computeBandwidthRequired();
	
	/**
	 * Submit work to underlying executor.
	 */
	protected abstract void startWork();
	
	/**
	 * Batch pause.
	 * 
	 * Release any resources used by this batch.
	 */
	protected abstract void pauseWork();

	/** Notify the scheduler that a work item has finished.
	 */
	protected void workItemFinished() {
		if (wrapper != null) {
			wrapper.batchUpdated(true);
		}
	}
	
	/** Tell the scheduler that this batch has changed state.
	 * 
	 * This may be a result of accepting a work item directly or updating
	 * some internal state. This entails rebuilding the batch's resource
	 * list and priority. 
	 * 
	 */
	protected void reschedule() {
		if (wrapper != null) {
			wrapper.batchUpdated(false);
		}
	}
	
	/**
	 * This method may be called from any thread.
	 * 
	 * @return true if this batch is a new submission i.e. it has not been submitted to the scheduler before.
	 */
	protected boolean isNew() {
		// A batch counts as new only until submit attaches its wrapper.
		return wrapper == null;
	}
}
