/*
 * Runs one site's queued jobs in order on the thread that calls run, until the queue is found
 * empty. At that point it marks itself closing, so addJob refuses further work and the caller
 * needs a new processor. It then releases one permit on the shared semaphore and calls the removal
 * callback.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * Class to process jobs for a VDS site
 *
 * A VdsSiteProcessor will exist while jobs are queued; while there are no jobs to process a site will not have a VdsSiteProcessor.
 */
public class VdsSiteProcessor {
	private static final Log LOG = Log.makeLog();
	
	private final String siteName;
	private final Queue<Runnable> queue = new ArrayDeque<>();
	private final Object lock = new Object();
	private boolean closing = false;
	private final Semaphore freeSlots;
	private final Runnable removeSelf;
	private long start;
	private int jobs;
	
	public VdsSiteProcessor(String siteName, Semaphore freeSlots, Runnable removeSelf) {
		this.siteName = siteName;
		this.freeSlots = freeSlots;
		this.removeSelf = removeSelf;
		start = System.currentTimeMillis();
	}

	/**
	 * Returns false once closing is set, and the job is then not queued.
	 */
	public boolean addJob(Runnable job) {
		synchronized (lock) {
			if (closing) {
				return false;
			}
			queue.add(job);
			lock.notify();
			return true;
		}
	}

	public void run() {
		try {
			while (true) {
				Runnable job;
				synchronized(lock) {
					if (queue.isEmpty()) {
						// Closing is set under the same lock that addJob checks, so a job cannot
						// be queued after the final empty check and then never run.
						closing = true;
						break;
					}
					job = queue.poll();
				}
				
				try {
					jobs++;
					job.run();
				} catch (Throwable t) {
					LOG.error(t, "error processing site %s", siteName);
					Thread.sleep(2000);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			freeSlots.release();
			removeSelf.run();
			LOG.info("Processed %d jobs for site %s in %d ms", jobs, siteName, System.currentTimeMillis() - start);
		}
	}
}
