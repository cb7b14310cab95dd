/*
 * Runs chunk uploads for many export jobs with a cap on how many chunks upload at once. Jobs
 * register into a priority queue. maybeWantNewJob starts the head job through its start callback
 * once the chunk queue holds no more than maxJobChunks. It then records that job as
 * waitingForJobToAddChunks until the job adds chunks or finishes. While a job is waiting, the next
 * one starts only if it outranks every running job. run, on the scheduler thread, takes a
 * semaphore permit and then the next non-abandoned chunk, and hands it to the chunk pool, whose
 * completion callback returns the permit. abandonUpload removes a job and aborts its in-flight
 * requests through the registered listeners.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.RequestAbortListener;
import com.albenex.pss.manager.logic.ccvault.exception.UploadAbandonedException;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

public class CCVaultChunkUploadScheduler {

	private final Log LOG = Log.makeLog();

	/**
	 * Serves both as the number of semaphore permits and as the queued-chunk threshold for
	 * starting another job.
	 */
	public final int maxJobChunks;
	private final PriorityBlockingQueue<CCVaultPrioritisedChunk> chunks = new PriorityBlockingQueue<>();
	private final PriorityQueue<UploadJob> queuedJobs = new PriorityQueue<>();
	/**
	 * Jobs that have started and not yet finished or been abandoned. Their priorities gate new
	 * jobs in isHigherPriorityThanRunningJobs.
	 */
	private final List<ExportJob> runningJobs = new ArrayList<>();
	private final Semaphore chunkProcessLock;
	private final List<RequestAbortListener> abortListeners = new ArrayList<>();
	private final ExecutorService scheduler;
	private final ExecutorService chunkExecutorService;
	private boolean shutdown;
	/**
	 * The last job started that has not yet added chunks. It is cleared by addChunks or by the
	 * job's finish callback.
	 */
	private ExportJob waitingForJobToAddChunks;

	public synchronized void abandonUpload(ExportJob job) {
		LOG.info("Abandoning upload for job %s",job.getSignature());

		runningJobs.remove(job);
		// Matched by id, because UploadJob equality also compares priority and creation time.
		queuedJobs.removeIf((queuedJob) -> queuedJob.job.getId().equals(job.getId()));
		synchronized (abortListeners) {
			// Iterating a copy keeps the loop valid if a listener is removed while it is being
			// aborted.
			new ArrayList<>(abortListeners).forEach((listener) -> {
				if (job.getId() == listener.getJobId()) {
					LOG.info("Aborting chunk upload (%s) for job %s",listener.getId(),job.getSignature());
					listener.abort(new UploadAbandonedException());
				}
			});
		}


	}

	/**
	 * One scheduler thread and a fixed pool of maxConcurrentChunks threads; the same number caps
	 * the permits.
	 */
	public CCVaultChunkUploadScheduler(int maxConcurrentChunks) {
		this(
				ThreadUtil.newSingleThreadExecutor("upload_scheduler", 0),
				Executors.newFixedThreadPool(
						maxConcurrentChunks,
						new ThreadUtil.NamedThreadFactory(
								new ThreadUtil.FixedThreadNamer("chunk_uploader", false),
								true,
								0
						)
				),
				maxConcurrentChunks
		);
	}

	public CCVaultChunkUploadScheduler(ExecutorService scheduler, ExecutorService chunkExecutorService, int maxJobChunks) {
		this.scheduler = scheduler;
		this.chunkExecutorService = chunkExecutorService;
		this.maxJobChunks = maxJobChunks;
		chunkProcessLock = new Semaphore(maxJobChunks);
		// run starts here, so the scheduler is active as soon as it is constructed.
		scheduler.submit(this::run);
	}

	void addRequestAbortListener(RequestAbortListener listener) {
		synchronized (abortListeners) {
			abortListeners.add(listener);
		}
	}

	void removeRequestAbortListener(RequestAbortListener listener) {
		synchronized (abortListeners) {
			abortListeners.remove(listener);
		}
	}

		public void shutdown() {
		shutdown = true;
		// Interrupting wakes run if it is blocked in acquire or take, so that it can see the
		// shutdown flag.
		ThreadUtil.interruptThreads("upload_scheduler");
		scheduler.shutdownNow();
		chunkExecutorService.shutdownNow();
	}

	public synchronized void addChunks(ExportJob job, List<CCVaultPrioritisedChunk> chunks) {

		LOG.info("Adding %d new chunks for job (%s) : %s",chunks.size(), job.getSignature(),chunks.stream().map((c) -> c.priority.name()).collect(Collectors.joining(", ")));
		this.chunks.addAll(chunks);
		// Clearing the waiting job lets maybeWantNewJob start the next queued job.
		if (job == this.waitingForJobToAddChunks) {
			// Get a new job
			this.waitingForJobToAddChunks = null;
		}
		maybeWantNewJob();
	}

	public void run() {
		LOG.info("Running chunk upload scheduler.");
		while (!shutdown) {
			try {
				LOG.info("Waiting for free chunk process  ( %d free / %d chunks in queue)",chunkProcessLock.availablePermits(),countChunks(),chunks.stream().map((c) -> c.priority.name()).collect(Collectors.joining(", ")));
				// One permit per chunk in upload, so at most maxJobChunks chunks upload at the
				// same time.
				chunkProcessLock.acquire(); // wait for a free chunk process
				if (!shutdown) {
					LOG.info("Waiting for chunk");
					CCVaultPrioritisedChunk nextChunk = null;
					// Abandoned chunks are thrown away while the permit is still held, and it is
					// used for the next chunk taken.
					do {
						nextChunk = getNextChunk();
						if (shutdown) {
							break;
						}
						if (nextChunk.abandoned) {
							LOG.info("Chunk was abandoned. Waiting for another.");
						}
					} while (nextChunk.abandoned);
					if (shutdown) {
						return;
					}
					LOG.info("Submitting chunk for upload : " + nextChunk.priority);
					CCVaultPrioritisedChunk finalChunk = nextChunk;
					// The permit comes back only when the chunk calls the release callback it is
					// given.
					chunkExecutorService.submit(() -> finalChunk.run(chunkProcessLock::release));
					// Taking a chunk may bring the queue down to the threshold, which allows
					// another job to start.
					maybeWantNewJob();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private CCVaultPrioritisedChunk getNextChunk() throws InterruptedException {
		return chunks.take();
	}

	private synchronized void maybeWantNewJob() {
		// With maxJobChunks 4, four queued chunks still let a job start, but five do not.
		if (countChunks() <= maxJobChunks) {
			UploadJob nextJob = queuedJobs.peek();
			if (nextJob == null) {
				return;
			}
			boolean newJobHasHigherPriorityThanRunningJobs = isHigherPriorityThanRunningJobs(nextJob.job);
			// Waits for the last started job to supply chunks, unless the queued job outranks
			// every running job.
			if (this.waitingForJobToAddChunks != null && !newJobHasHigherPriorityThanRunningJobs) {
				LOG.info("Waiting for process to start.");
				return;
			}
			LOG.info("Considering a new job for processing");
			UploadJob queuedJob = queuedJobs.poll();
			if (queuedJob != null) {
				runningJobs.add(queuedJob.job);
				LOG.info("Processing new job : %s (%s)", queuedJob.job.getSignature(), queuedJob.job.getPriority());
				// The start callback runs while this lock is held. The finish callback clears the
				// waiting marker and frees the job's running slot.
				queuedJob.startJob(() -> {
					if (this.waitingForJobToAddChunks == queuedJob.job) {
						this.waitingForJobToAddChunks = null;
					}
					jobFinished(queuedJob.job);
				});
				// When a higher-priority job starts while another is waiting, the earlier job
				// stays recorded as the one waited for.
				if (this.waitingForJobToAddChunks == null) {
					this.waitingForJobToAddChunks = queuedJob.job;
				}
			}
		}
		LOG.info("Queued Jobs : %d (%s)   Running Jobs : %d (%s)",
				queuedJobs.size(), queuedJobs.stream().map((c) -> c.job.getPriority().name()).collect(Collectors.joining(", ")),
				runningJobs.size(), runningJobs.stream().map((c) -> c.getPriority().name()).collect(Collectors.joining(", "))
		);
	}

	private synchronized boolean isHigherPriorityThanRunningJobs(ExportJob job) {
		// see if any running jobs are higher priority
		for (ExportJob currentJob : runningJobs) {
			// A running job of equal or greater priority blocks the new one. With no running jobs,
			// the result is true.
			if (currentJob.getPriority().compareTo(job.getPriority()) >= 0) {
				return false;
			}
		}
		return true;
	}

	private synchronized void jobFinished(ExportJob job) {
		LOG.info("Removing finished job : %s", job.getSignature());
		this.runningJobs.remove(job);
		maybeWantNewJob();
	}

	int countChunks() {
		return chunks.size();
	}

	public synchronized UploadJob registerExportJob(ExportJob job, Runnable startCallback) {
		LOG.info("Registered job : %s (%s)", job.getSignature(), job.getPriority());
		UploadJob uploadJob = new UploadJob(job, startCallback);
		queuedJobs.add(uploadJob);
		maybeWantNewJob();
		return uploadJob;
	}

	public static class UploadJob implements Comparable<UploadJob> {
		public final Runnable jobStarted;
		private Runnable jobFinished;
		public ExportJob job;

		public UploadJob(ExportJob job, Runnable jobStarted) {
			this.job = job;
			this.jobStarted = jobStarted;
		}

		@Override
		public int compareTo(UploadJob other) {
			// The comparison is reversed so that the greatest priority sits at the head of the
			// queue. Ties go to the earlier creation time, then to the lower id.
			int cmp = other.job.getPriority().compareTo(job.getPriority());
			if (cmp != 0) {
				return cmp;
			}
			cmp = job.getJobCreationTimeStamp().compareTo(other.job.getJobCreationTimeStamp());
			if (cmp != 0) {
				return cmp;
			}
			// Same timestamp: lower id first.
			return job.getId().compareTo(other.job.getId());
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof UploadJob other)) {
				return false;
			}
			return job.getPriority() == other.job.getPriority() &&
					   ObjectUtil.areEqual(job.getJobCreationTimeStamp(), other.job.getJobCreationTimeStamp()) &&
					   ObjectUtil.areEqual(job.getId(), other.job.getId());
		}

		@Override
		public int hashCode() {
			return ObjectUtil.hashCode(job.getId(), job.getPriority(), job.getJobCreationTimeStamp());
		}

		/**
		 * The finish callback is stored before the start callback runs, so finish already works if
		 * it is called during start.
		 */
		public void startJob(Runnable jobFinished) {
			this.jobFinished = jobFinished;
			jobStarted.run();
		}

		/**
		 * Does nothing if startJob has not been called.
		 */
		public void finish() {
			if (jobFinished != null) {
				jobFinished.run();
			}
		}
	}
}
