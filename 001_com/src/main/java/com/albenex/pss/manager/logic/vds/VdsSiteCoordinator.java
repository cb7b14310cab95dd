/*
 * Runs jobs one site at a time through a VdsSiteProcessor per site id, with a semaphore limiting
 * how many processors exist at once. submit gives the job to the site's current processor, or
 * takes a slot and starts a new one. It retries if the processor refuses the job or another thread
 * registers one first.
 */
package com.albenex.pss.manager.logic.vds;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class VdsSiteCoordinator {
	private final Semaphore freeSlots;
	private final ConcurrentMap<Long,VdsSiteProcessor> processors = new ConcurrentHashMap<>();
	private final ExecutorService executor;
	private boolean shutdown = false;

	public VdsSiteCoordinator(ExecutorService executor, int maxSlots) {
		this.executor = executor;
		freeSlots = new Semaphore(maxSlots);
	}

	public void shutdown() {
		shutdown = true;
		executor.shutdownNow();
	}

	public void submit(Long siteId, String siteName, Runnable job) throws InterruptedException {
		while (! shutdown) {
			VdsSiteProcessor processor = processors.get(siteId);

			if (processor != null) {
				if (processor.addJob(job)) {
					break;
				} else {
					// Processor no longer accepts jobs
					processors.remove(siteId, processor);
				}
			} else {
				// This blocks until a slot is free. The slot is returned at once if another thread
				// registered a processor first.
				freeSlots.acquire();

				AtomicReference<VdsSiteProcessor> ref = new AtomicReference<>();
				// The reference lets cleanup remove only its own processor, even though the lambda
				// is built before the processor exists, so a newer processor for the site stays
				// mapped.
				Runnable cleanup = () -> processors.remove(siteId, ref.get());

				VdsSiteProcessor next = new VdsSiteProcessor(siteName, freeSlots, cleanup);
				ref.set(next);

				VdsSiteProcessor prev = processors.putIfAbsent(siteId, next);
				if (prev == null) {
					next.addJob(job);
					executor.submit(next::run);
					break;
				} else {
					freeSlots.release();
				}
			}
		}
	}

}
