/*
 * Accounts for one capacity-limited resource shared by batches. used sums the capacity of the
 * batches in active, which is ordered weakest first for eviction and preemption, while
 * blockedQueue is ordered strongest first for retries. The scheduler calls canAdd before add,
 * remove when dequeuing, and addBlocked/removeBlocked for waiting batches from its synchronized
 * methods. A changed maximum is handed to the scheduler for rebalancing.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import static com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.HIGHEST_PRIORITY_FIRST;
import static com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.LOWEST_PRIORITY_FIRST;
import static com.albenex.pss.util.CollectionUtil.list;

import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.BatchWrapper;

import java.util.List;
import java.util.PriorityQueue;

public abstract class SchedulerResource {

	private PriorityQueue<BatchWrapper> active = new PriorityQueue<>(LOWEST_PRIORITY_FIRST);
	private PriorityQueue<BatchWrapper> blockedQueue = new PriorityQueue<>(HIGHEST_PRIORITY_FIRST);

	private long maxCapacity;
	private long used;
	private PrioritisedScheduler scheduler;
	
	protected SchedulerResource(PrioritisedScheduler scheduler, long maxCapacity) {
		this.maxCapacity = maxCapacity;
		this.scheduler = scheduler;
	}
	
	protected void setMaxCapacity(long maxCapacity) {
		if (this.maxCapacity != maxCapacity) {
			this.maxCapacity = maxCapacity;
			scheduler.capacityChanged(this);
		}
	}
	
	protected long getMaxCapacity() {
		return maxCapacity;
	}
	
	protected long getRequiredCapacity(BatchWrapper bw) {
		return bw.bwRequired;
	}
	
	/**
	 * If a different batch heads the blocked queue, a newcomer is refused when that head ranks
	 * higher. An active batch (queueJump) is refused only when the head is in a higher preemption
	 * band.
	 */
	boolean canAdd(BatchWrapper bw, boolean queueJump) {
		long available = maxCapacity - used;
		var firstQueued = blockedQueue.peek();
		if (firstQueued != null && firstQueued != bw) {
			if (queueJump) {
				if (canPrempt(firstQueued, bw)) {
					return false;
				}
			} else {
				if (isHigherPriority(firstQueued, bw)) {
					return false;
				}
			}
		}
		// Any free capacity is enough; bw's own requirement is not compared with it.
		if (available > 0) {
			return true;
		}
		// Simulates preemption by popping weaker-band active batches and adding back their
		// capacity until some is free. For example, with max 10 and used 10, a priority 300 batch
		// can displace a priority 100 holder of 4 units, leaving 4 free.
		List<BatchWrapper> preempted = null;
		try {
			while (true) {
				var firstActive = active.peek();
				if (firstActive != null && canPrempt(bw, firstActive)) {
					available += getRequiredCapacity(firstActive);
					if (available > 0) {
						return true;
					}
					if (preempted == null) {
						preempted = list(new BatchWrapper[]{firstActive});
					} else {
						preempted.add(firstActive);
					}
					active.poll();
				} else {
					return false;
				}
			}
		} finally {
			// The popped batches are always restored, so canAdd never changes the active set; add
			// performs the real eviction.
			if (preempted != null) {
				active.addAll(preempted);
			}
		}
	}
	
	/**
	 * Returns null when usage fits. Otherwise it pops the weakest active batches until the deficit
	 * is covered or none remain. used is not lowered here; the caller's dequeue does that through
	 * remove.
	 */
	List<BatchWrapper> evictUntilWithinCapacity() {
		long available = maxCapacity - used;
		if (available >= 0) {
			return null;
		}
		List<BatchWrapper> evicted = null;
		while(true) {
			var firsActive = active.peek();
			if (firsActive == null) {
				return evicted;
			} else {
				available += getRequiredCapacity(firsActive);
				if (evicted == null) {
					evicted = list(new BatchWrapper[]{firsActive});
				} else {
					evicted.add(firsActive);
				}
				active.poll();
				if (available >= 0) {
					return evicted;
				}
			}
		}
	}

	void add(BatchWrapper bw, SchedulerUpdateBatch updateBatch) {
		// Evicts the weakest batches only while the resource is full before adding, passing each
		// to the update batch for later requeue.
		while (used >= maxCapacity && !active.isEmpty()) {
			updateBatch.evictResource(active.poll());
		}
		used += getRequiredCapacity(bw);
		active.add(bw);
	}

	void remove(BatchWrapper bw, SchedulerUpdateBatch updateBatch) {
		active.remove(bw);
		used -= getRequiredCapacity(bw);
		// Freed capacity matters only if someone is waiting, so the recheck is registered only
		// then.
		if (!blockedQueue.isEmpty()) {
			updateBatch.recheckBlockedQueue(this);
		}
	}

	void addBlocked(BatchWrapper bw) {
		blockedQueue.add(bw);
	}

	void removeBlocked(BatchWrapper bw) {
		blockedQueue.remove(bw);
	}

	BatchWrapper getFirstBlocked() {
		return blockedQueue.peek();
	}
	
	private boolean isHigherPriority(BatchWrapper a, BatchWrapper b) {
		return HIGHEST_PRIORITY_FIRST.compare(a, b)  == -1;
	}

	
	/** Whether a's priority lies in a higher preemption band than b's. */
	private boolean canPrempt(BatchWrapper a, BatchWrapper b) {
		// PREEMPT_MASK clears the low 8 bits, so only 256-wide bands are compared: 600 (band 512)
		// can preempt 300 (band 256), but 300 cannot preempt 500.
		int ap = (a.priority & ScheduledBatch.PREEMPT_MASK);
		int bp = (b.priority & ScheduledBatch.PREEMPT_MASK);
		return ap > bp;
	}


}
