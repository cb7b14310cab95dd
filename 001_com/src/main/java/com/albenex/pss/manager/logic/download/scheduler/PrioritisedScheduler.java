/*
 * Schedules batches of work by priority over shared resources with limited capacity. A submitted
 * batch is wrapped and enqueued, and it becomes ACTIVE only if every resource it needs accepts it;
 * otherwise it waits in the blocked queue of the first resource that refuses. Each synchronized
 * operation gathers evictions, freed resources and start/pause notifications in an UpdateBatch,
 * whose close settles the knock-on requeues and then runs the notifications on the executor.
 * Batches report finished items or changed needs through batchUpdated, which requeues them on the
 * executor via handleWrapperUpdated.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

public class PrioritisedScheduler {

	private Log LOG = Log.makeLog();
	
	/**
	 * Scheduler-side placement: INIT before the first enqueue, BLOCKED while waiting in a
	 * resource's queue, ACTIVE while counted in its resources, DONE once removed.
	 */
	private enum BatchState {
		INIT,
		BLOCKED,
		ACTIVE,
		DONE,
	}
	
	/**
	 * What the batch itself has last been told. RUNNING follows a startWork call, PAUSING follows
	 * pauseWork, and ITEM_FINISHED is set when the batch reports a finished item.
	 */
	public enum BatchCallbackState {
		WAITING,
		RUNNING,
		PAUSING,
		ITEM_FINISHED,
	}
	
	/**
	 * Higher priority comes first; on equal priority the smaller round-robin order wins. For
	 * example, (5, order 2) comes before (5, order 7), which comes before (3, order 1).
	 */
	public static Comparator<BatchWrapper> HIGHEST_PRIORITY_FIRST = (a, b) -> {
		int c = Integer.compare(b.priority, a.priority);
		if (c != 0) return c;
		return Long.compare(a.order, b.order);
	};

	/**
	 * The exact reverse of HIGHEST_PRIORITY_FIRST, so the weakest active batch heads a resource's
	 * active queue and is evicted or preempted first.
	 */
	public static Comparator<BatchWrapper> LOWEST_PRIORITY_FIRST = (a, b) -> {
		int c = Integer.compare(a.priority, b.priority);
		if (c != 0) return c;
		return Long.compare(b.order, a.order);
	};

	/**
	 * Tracks one batch's placement (state) separately from what the batch has been told
	 * (reportedState). desiredState is the target that the callback loop drives reportedState
	 * towards, and cbActive keeps at most one callback loop queued per wrapper.
	 */
	public class BatchWrapper {
		final ScheduledBatch batch;
		final PrioritisedScheduler scheduler;
		int priority;
		long bwRequired;
		long order;
		List<SchedulerResource> requiredResources;
		SchedulerResource blockedByResource;
		BatchState state = BatchState.INIT;
		boolean cbActive = false;
		BatchCallbackState reportedState = BatchCallbackState.WAITING;
		boolean desiredState;
		
		BatchWrapper(ScheduledBatch batch, PrioritisedScheduler scheduler) {
			this.batch = batch;
			this.scheduler = scheduler;
		}

		/**
		 * A batch in PAUSING or ITEM_FINISHED is not restarted here; it restarts only after
		 * handleWrapperUpdated resets reportedState to WAITING.
		 */
		void startWork(UpdateBatch batch) {
			state = BatchState.ACTIVE;
			desiredState = true;
			if (reportedState == BatchCallbackState.WAITING) {
				scheduleCallbackMaybe(batch);
			}
		}
		
		void pauseWork(UpdateBatch batch) {
			state = BatchState.BLOCKED;
			desiredState = false;
			if (reportedState == BatchCallbackState.RUNNING) {
				scheduleCallbackMaybe(batch);
			}
		}
		
		private void scheduleCallbackMaybe(UpdateBatch batch) {
			if (!cbActive) {
				cbActive = true;
				batch.addNeedsCallback(this);
			}
		}
		
		/**
		 * Each transition is decided under the scheduler lock, but the batch's startWork or
		 * pauseWork runs outside it. The loop repeats because desiredState may change while the
		 * batch is being called. It ends and clears cbActive only when no transition is due, so a
		 * later start or pause can queue a new loop. Exceptions from the batch are logged, and the
		 * loop carries on.
		 */
		void callback() {
			while (true) {
				Boolean callback = null;
				synchronized (PrioritisedScheduler.this) {
					if (desiredState) {
						if (reportedState == BatchCallbackState.WAITING) {
							reportedState = BatchCallbackState.RUNNING;
							callback = true;
						}
					} else {
						if (reportedState == BatchCallbackState.RUNNING) {
							reportedState = BatchCallbackState.PAUSING;
							callback = false;
						}
					}
					if (callback == null) {
						cbActive = false;
						return;
					}
				}
				if (callback != null) {
					try {
						if (callback) {
							batch.startWork();
						} else {
							batch.pauseWork();
						}
					} catch (Throwable t) {
						LOG.error(t, "Error calling batch.%s()", callback ? "startWork" : "pauseWork");
					}
				}
			}
		}
		
		/**
		 * Setting ITEM_FINISHED stops the callback loop from issuing further transitions. The real
		 * requeue happens later on the executor.
		 */
		void batchUpdated(boolean workItemFinished) {
			synchronized (PrioritisedScheduler.this) {
				if (workItemFinished) {
					reportedState = BatchCallbackState.ITEM_FINISHED;
				}
				executor.execute(() -> handleWrapperUpdated(this, workItemFinished));
			}
		}
		
		public void refreshPriorityAndBwRequired() {
			priority = batch.computePriority();
			bwRequired = batch.computeBandwidthRequired();
			order = batch.computeRoundRobinOrder();
		}
		
		@Override
		public String toString() {
			return "bw " + batch.toString();
		}
	};
	
	/**
	 * Deferred follow-up work for one synchronized scheduler operation, applied when it is closed.
	 */
	private class UpdateBatch implements SchedulerUpdateBatch {
		PriorityQueue<BatchWrapper> pendingRequeue;
		Set<SchedulerResource> resourcesWithSpace;
		HashSet<BatchWrapper> needsCallback;
		
		/**
		 * Alternates between requeuing evicted batches, highest priority first, and retrying the
		 * blocked heads of resources that freed space. It repeats until neither pass records more
		 * work, because each enqueue can evict or free capacity again. Start and pause
		 * notifications then run on the executor.
		 */
		@Override
		public void close() {
			while (pendingRequeue != null || resourcesWithSpace != null) {
				while (pendingRequeue != null) {
					var q = pendingRequeue;
					pendingRequeue = null;
					BatchWrapper bw;
					while ((bw = q.poll()) != null) {
						enqueue(bw, this);
					}
				}
				if (resourcesWithSpace != null) {
					var q = resourcesWithSpace;
					resourcesWithSpace = null;
					for (SchedulerResource res : q) {
						BatchWrapper bw;
						// Stops at the first blocked head the resource still refuses, so
						// lower-priority waiters never overtake it. The dequeue and enqueue may
						// block the batch again on another resource.
						while ((bw = res.getFirstBlocked()) != null) {
							if (res.canAdd(bw, false)) {
								dequeue(bw, this);
								enqueue(bw, this);
							} else {
								break;
							}
						}
					}
				}
			}
			if (needsCallback != null) {
				executor.execute(() -> {
					for (var bw : needsCallback) {
						bw.callback();
					}
				});
			}
		}
		
		@Override
		public void evictResource(BatchWrapper bw) {
			dequeue(bw, this);
			if (pendingRequeue == null) {
				pendingRequeue = new PriorityQueue<>(HIGHEST_PRIORITY_FIRST);
			}
			pendingRequeue.add(bw);
		}
		
		@Override
		public void recheckBlockedQueue(SchedulerResource r) {
			if (resourcesWithSpace == null) {
				resourcesWithSpace = new HashSet<>();
			}
			resourcesWithSpace.add(r);
		}
		
		public void addNeedsCallback(BatchWrapper bw) {
			if (needsCallback == null) {
				needsCallback = new HashSet<>();
			}
			needsCallback.add(bw);
		}
	};

	/**
	 * Every submitted batch that is not yet DONE, whether active or blocked.
	 */
	private HashSet<BatchWrapper> liveBatches = new HashSet<>();
	private Executor executor;
	
	public PrioritisedScheduler(Executor executor) {
		this.executor = executor;
	}
	
	public Executor getExecutor() {
		return executor;
	}
	
	/**
	 * Submit a batch to the scheduler.
	 * 
	 * All work items in the submitted batch should be provided in one go.
	 * 
	 * The batch should be holding no locks on entry.
	 * 
	 * All batches submitted to the same scheduler instance must be using the same underlying executor. 
	 */
	public synchronized void submit(ScheduledBatch batch) {
		// Each batch can be submitted only once, and it must already hold work.
		assert batch.wrapper == null;
		assert batch.hasPendingWork();
		BatchWrapper bw = new BatchWrapper(batch, this);
		batch.wrapper = bw;
		liveBatches.add(bw);
		try (UpdateBatch updateBatch = new UpdateBatch()) {
			enqueue(bw, updateBatch);
		}
	}

	/**
	 * Blocked batches keep their last computed resource list too, so both active and blocked
	 * matches are re-evaluated with fresh priority and resources.
	 */
	public synchronized void rescheduleAllWithResource(Predicate<SchedulerResource> resourceMatcher) {
		try (UpdateBatch updateBatch = new UpdateBatch()) {
			for (BatchWrapper bw : new ArrayList<>(liveBatches)) {
				if (bw.requiredResources != null && anyMatches(bw.requiredResources, resourceMatcher)) {
					dequeue(bw, updateBatch);
					enqueue(bw, updateBatch);
				}
			}
		}
	}
	
	private boolean anyMatches(Collection<SchedulerResource> resources, Predicate<SchedulerResource> resourceMatcher) {
		for (SchedulerResource r : resources) {
			if (resourceMatcher.test(r)) {
				return true;
			}
		}
		return false;
	}

	public synchronized List<ScheduledBatch> getBatches() {
		ArrayList<ScheduledBatch> result = new ArrayList<>(liveBatches.size());
		for (BatchWrapper bw : liveBatches) {
			result.add(bw.batch);
		}
		return result;
	}
	
	/**
	 * Check whether there are any live batches.
	 * 
	 * This must be called outside locks held by active batches.
	 */
	public synchronized boolean hasBatches() {
		return !liveBatches.isEmpty();
	}
	
	/**
	 * Deferred to the executor so that whoever changes the capacity need not hold the scheduler
	 * lock.
	 */
	void capacityChanged(SchedulerResource r) {
		executor.execute(() -> {handleCapacityChanged(r);});
	}
	
	/**
	 * If the capacity shrank below what is in use, the evicted batches are requeued. Otherwise the
	 * resource's blocked queue is retried, since space may have opened.
	 */
	private synchronized void handleCapacityChanged(SchedulerResource r) {
		var evicted = r.evictUntilWithinCapacity();
		try (UpdateBatch updateBatch = new UpdateBatch()) {
			if (evicted != null && !evicted.isEmpty()) {
				for (BatchWrapper bw : evicted) {
					dequeue(bw, updateBatch);
					enqueue(bw, updateBatch);
				}
			} else {
				updateBatch.recheckBlockedQueue(r);
			}
		}
	}
	
	/**
	 * All or nothing: every resource is checked before any is taken. The batch blocks on the first
	 * one that refuses, and an already ACTIVE batch is checked as a queue jumper that only a
	 * higher preemption band can displace.
	 */
	void enqueue(BatchWrapper bw, UpdateBatch updateBatch) {
		bw.refreshPriorityAndBwRequired();
		bw.requiredResources = bw.batch.computeResources();
		for (SchedulerResource dr : bw.requiredResources) {
			if (!dr.canAdd(bw, bw.state == BatchState.ACTIVE)) {
				bw.pauseWork(updateBatch);
				bw.blockedByResource = dr;
				dr.addBlocked(bw);
				return;
			}
		}
		for (SchedulerResource dr : bw.requiredResources) {
			dr.add(bw, updateBatch);
		}
		bw.startWork(updateBatch);
	}

	/**
	 * INIT and DONE batches hold nothing, so nothing is released. dequeue leaves state unchanged,
	 * so the next enqueue still sees an ACTIVE batch as ACTIVE.
	 */
	void dequeue(BatchWrapper bw, UpdateBatch updateBatch) {
		switch (bw.state) {
		case ACTIVE: 
			for (SchedulerResource dr : bw.requiredResources) {
				dr.remove(bw, updateBatch);
			}
			bw.requiredResources = null;
			break;
		case BLOCKED: 
			bw.blockedByResource.removeBlocked(bw);
			bw.blockedByResource = null;
			break;
		default:
		}
	}
	
	/**
	 * After a finished item, reportedState goes back to WAITING so the next startWork notifies the
	 * batch again. A batch with no work left is dropped; otherwise it is marked BLOCKED so it
	 * competes like any waiter. The return still runs close.
	 */
	synchronized void handleWrapperUpdated(BatchWrapper bw, boolean workItemFinished) {
		try (UpdateBatch updateBatch = new UpdateBatch()) {
			dequeue(bw, updateBatch);
			if (workItemFinished) {
				bw.reportedState = BatchCallbackState.WAITING;
				if (!bw.batch.hasPendingWork()) {
					liveBatches.remove(bw);
					bw.state = BatchState.DONE;
					return;
				} else {
					bw.state = BatchState.BLOCKED;
				}
			}
			enqueue(bw, updateBatch);
		}
	}
}
