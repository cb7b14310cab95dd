/*
 * Holds one device's pending downloads in a priority queue and runs them one at a time as a batch
 * that the download scheduler places. Entries are ranked by a category derived from download
 * state, then promotion, then filename. startWork runs the queue head, or the first download it
 * depends on. Each download reports back through downloadStopped, which either requeues it with
 * fresh ranking or records it in the shared status, updates the dependency links and recomputes
 * the batch priority. Structural changes go through a BatchUpdate, whose close sorts dependency
 * lists, reschedules and may preempt the running download. When the queue is found empty, the
 * listener is called on the manager's executor.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.scheduler.ScheduledBatch;
import com.albenex.pss.manager.logic.download.scheduler.SchedulerResource;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Describes a list of downloads which can be run after each other (it may be a batch of only one element).
 * <br>
 * Some care is needed to ensure thread safety - most methods should be treated as synchronized.
 */
public class DownloadBatch extends ScheduledBatch {
	
	private static final Log LOG = Log.makeLog();

	/**
	 * Priority to resort downloads.
	 * 
	 * Note that priorities are compared within a DownloadBatch
	 */
	private static enum DownloadPriority {
		/**
		 * Entry.compareTo ranks by ordinal, so constants listed earlier run first: cancelling
		 * downloads lead and routine recordings come last.
		 */
		CANCELLING,
		METADATA,
		PAUSED_PRIORITISED,
		PRIORITISED,
		PAUSED,
		NORMAL,
		INCIDENT,
		ROUTINE_RECORDING,
	};
	
	private DeviceController dc;
	private DownloadBatchListener listener;
	private PriorityQueue<Entry> downloads = new PriorityQueue<Entry>();
	/**
	 * Bandwidth this batch asks for; computeBandwidthRequired caps it at the bandwidth manager's
	 * maximum.
	 */
	private long downloadBandwidthRequired;
	private DownloadBandwidthManager bandwidthManager;
	private DownloadManager manager;
	private DownloadBatchStatus status = new DownloadBatchStatus();
	/**
	 * currentEntry is the queue head picked when work started; actualCurrentEntry is the entry
	 * really running, which is a dependency of currentEntry when it has one. Both are cleared
	 * together in downloadStopped.
	 */
	private Entry currentEntry;
	private Entry actualCurrentEntry;
	private boolean externallyPaused;
	/**
	 * Highest batchPriority of any queued entry; raised as entries are added or promoted and
	 * recomputed when a download leaves the queue.
	 */
	private int batchPriority;
	/**
	 * Set when the batch first starts a download in its current turn, and reset to null once the
	 * round robin order is renewed.
	 */
	private Long batchWorkStartTime;
	/**
	 * The order in which a batch runs compared to other batches when priorities are the same.
	 * Low numbers work first. 
	 */
	private long roundRobinOrder;
	/**
	 * Working time after which a finished download moves the batch to the back of the rotation;
	 * stays 0 without a manager.
	 */
	private long minWorkTimeMs;
	private AuditLocation latestLocation;
	
	
	public DownloadBatch(DeviceController dc,DownloadManager manager,DownloadBatchListener listener) {
		this.dc = dc;
		this.manager = manager;
		this.listener = listener;
		// A new batch counts as paused until start says otherwise.
		externallyPaused = true;
		
		if (manager != null) {
			minWorkTimeMs = manager.getBatchWorkTimeMs();
		}

		if (dc != null) {
			Long rro = dc.getDownloadRoundRobinOrder();
			
			// round robin number used to rotate devices
			if (rro != null) {
				roundRobinOrder = rro;
			}
			else {
				// The device has no stored order yet, so the current time becomes its place in the
				// rotation and is saved on the device for later batches.
				dc.setDownloadRoundRobinOrder(roundRobinOrder = System.currentTimeMillis());
			}
			
			updateLatestLocation();
		}
		else {
			roundRobinOrder = System.currentTimeMillis();
		}
	}
	
	public synchronized void setup(long downloadBandwidthRequired,
			DownloadBandwidthManager bandwidthManager) {
		// Only a real change of bandwidth or manager triggers a reschedule, so repeated identical
		// calls leave the scheduler alone.
		if (this.downloadBandwidthRequired != downloadBandwidthRequired ||
				this.bandwidthManager != bandwidthManager) {
			this.downloadBandwidthRequired = downloadBandwidthRequired;
			this.bandwidthManager = bandwidthManager;
			reschedule();
		}
	}
	
	public synchronized boolean isFinished() {
		return downloads.isEmpty();
	}
	
	public DownloadBatchStatus getDownloadBatchStatus() {
		return status;
	}
	
	public static interface DownloadBatchEntry {
		public DownloadImpl getDownload();
	};
	
	/**
	 * {@link Comparator} used to order the dependency lists of an entry: metadata files first,
	 * then by remote filename.
	 */
	static final Comparator<Entry> entryDependencyComparator = (e1,e2) -> {
		/**
		 * Metadata files should be first.
		 */
		int c = Boolean.compare(e1.download.isMetadata(),e2.download.isMetadata());
		if (c != 0) {
			// Boolean.compare orders false before true, so negating it puts metadata entries
			// first.
			return -c;
		}
		
		/*
		 * In all other cases, compare filenames.
		 */
		return e1.download.getRemoteFilename().compareTo(e2.download.getRemoteFilename());
	};

	/**
	 * Description of details for changing batch entry structures.
	 */
	public class BatchUpdate implements Closeable {
		/**
		 * All prioritised downloads added in one update share this timestamp, so they tie on
		 * promotion time and fall back to filename order.
		 */
		Date prioritisedTime = new Date();
		boolean reschedule;
		boolean preemptCurrentIfRequired;
		/**
		 * Dependency lists with more than one predecessor, collected so each is sorted once in
		 * close rather than on every addition.
		 */
		HashSet<List<Entry>> entriesToSort = new HashSet<>();
		
		public DownloadBatchEntry addDownload(DownloadImpl download,boolean prioritised) {
			Entry e = new Entry(download,prioritised ? prioritisedTime : null);			
			// Registers downloadStopped as the stop callback; it is how this batch learns that a
			// download paused or terminated.
			download.setup(manager.getExecutor(),manager.getAnalysisExecutor(),DownloadBatch.this::downloadStopped,manager::downloadBytesReceived,manager.getMothballer());
			// Ranking fields must be set before insertion, because the priority queue places an
			// entry only when it is added.
			e.reprioritise();
			downloads.add(e);
			// The scheduler is told again only when the batch priority rises or the first entry
			// arrives; lower-ranked additions to a non-empty batch change nothing it uses.
			if (e.batchPriority > batchPriority) {
				batchPriority = e.batchPriority;
				reschedule = true;
			}
			else if (downloads.size() == 1) {
				reschedule = true;
			}
			if (prioritised) {
				preemptCurrentIfRequired = true;
			}
			
			updateLatestLocation();
			
			return e;
		}
		
		/**
		 * Establish a dependency between two downloads.  Ensures that one file will download after the other
		 * (and also after the other either finishes sucessfully or is abandoned).
		 */
		public void addDownloadDependency(DownloadBatchEntry downloadFirst,DownloadBatchEntry downloadAfter) {
			// Entries are matched by identity; a dependency is recorded only when both entries are
			// still queued.
			if (!downloads.contains(downloadFirst)) {
				LOG.info("Ignored download dependency between %s (missing) and %s",downloadFirst.getDownload().getRemoteFilename(),downloadAfter.getDownload().getRemoteFilename());
			}
			else if (!downloads.contains(downloadAfter)) {
				LOG.info("Ignored download dependency between %s and %s (missing)",downloadFirst.getDownload().getRemoteFilename(),downloadAfter.getDownload().getRemoteFilename());
			}
			else {
				LOG.info("Download dependency: %s will download before %s",downloadFirst.getDownload().getRemoteFilename(),downloadAfter.getDownload().getRemoteFilename());

				Entry df = (Entry)downloadFirst;
				Entry da = (Entry)downloadAfter;
				
				// df.downloadBefore lists the entries waiting on df, and da.downloadAfter lists
				// what da waits for; getNextDownloadEntry runs the first of those instead of da.
				df.downloadBefore.add(da);
				da.downloadAfter.add(df);
				
				if (da.downloadAfter.size() > 1) {
					entriesToSort.add(da.downloadAfter);
				}
			}
		}

		@Override
		public void close()  {
			// The deferred steps run once per update, in this order, so all added entries are
			// queued and linked before the scheduler or preemption looks at them.
			for (List<Entry> depEntries : entriesToSort) {
				depEntries.sort(entryDependencyComparator);
			}
			
			if (reschedule) {
				reschedule();
			}

			if (preemptCurrentIfRequired) {
				preemptCurrentIfRequired();
			}
		}
	};
	
	/**
	 * Scheduling changes take effect only in close, so the update belongs in try-with-resources;
	 * addDownload holds the batch lock across the whole update.
	 */
	public BatchUpdate startUpdate() {
		return new BatchUpdate();
	}
	
	/**
	 * Add a single download without prioritising it.
	 */
	public synchronized void addDownload(DownloadImpl download) {
		try (BatchUpdate batch = startUpdate()) {
			batch.addDownload(download,false);
		}
	}
	
	/**
	 * Move downloads towards the front of the batch.
	 */
	public synchronized void prioritiseDownloads(List<DownloadBatchEntry> prioritisedDownloads) {
		boolean reschedule = false;
		Date prioritisedTime = new Date();
		
		for (DownloadBatchEntry download : prioritisedDownloads) {
			Entry entry = (Entry)download;
			
			// A queued entry must be removed and re-added to move, since the queue does not notice
			// field changes; null entries and entries no longer queued are skipped.
			if (entry != null && downloads.remove(entry)) {
				entry.promotionTime = prioritisedTime;
				entry.reprioritise();
				downloads.add(entry);
				if (entry.batchPriority > batchPriority) {
					batchPriority = entry.batchPriority;
					reschedule = true;
				}
			}
		}
		
		if (reschedule) {
			reschedule();
		}
		
		// Checked even without a reschedule, because a promoted entry may now outrank the running
		// one.
		preemptCurrentIfRequired();
	}
	
	public synchronized void abandonAll(DownloadStatus.AbandonCause cause) {
		// A copy is iterated so entries leaving the queue during the loop don't disturb iteration.
		for (Entry e : new ArrayList<Entry>(downloads)) {
			e.download.abandon(cause);
		}
	}
	
	public synchronized void cancelAllDownloads(AuditSession auditSession) {
		for (Entry e : new ArrayList<Entry>(downloads)) {
			e.download.cancel(auditSession);
		}
	}
	
	public synchronized void start(boolean paused) {
		// On the first call the batch is handed to the manager, or, if empty, the listener is told
		// at once; later calls only switch the pause flag and reschedule so the requested
		// resources change.
		if (isNew()) {
			externallyPaused = paused;
			
			if (downloads.isEmpty()) {
				manager.getExecutor().execute(() -> listener.batchStateChanged());
			}
			else {
				if (!paused) {
					reportBlockedDownloadState();
				}
	
				manager.submitBatch(this);
			}
		}
		else if (externallyPaused != paused) {
			externallyPaused = paused;
			
			if (!paused) {
				reportBlockedDownloadState();
			}
			
			reschedule();
		}
	}

	public synchronized void pause() {
		externallyPaused = true;
		pauseWork();
	}

	/**
	 * Only while nothing runs: the download that would start next, the head's dependency if it has
	 * one, refreshes its device status.
	 */
	private void reportBlockedDownloadState() {
		Entry blockedEntry;
		
		if (currentEntry == null && 
				(blockedEntry = downloads.peek()) != null) {
			blockedEntry.getNextDownloadEntry().download.updateDeviceStatus();
		}
	}
	
	
	public synchronized void getDownloads(Collection<DownloadImpl> result) {
		for (Entry e : downloads) {
			result.add(e.download);
		}
	}

	public synchronized DownloadImpl findDownloadForVideoFile(VideoFile vf) {
		for (Entry e : downloads) {
			if (vf.equals(e.download.getMediaFile())) {
				return e.download;
			}
		}
		
		return null;
	}
	
	@Override
	protected boolean hasPendingWork() {
		return !downloads.isEmpty();
	}


	@Override
	protected List<SchedulerResource> computeResources() {
		// A paused batch asks for the manager's paused resources instead of those of its bandwidth
		// manager.
		return externallyPaused ? manager.getResourcesForPaused() :
			manager.getResourcesForBandwidthManager(bandwidthManager);
	}

	@Override
	protected int computePriority() {
		DownloadBandwidthManager bwm = bandwidthManager;
		int result = batchPriority;
		
		if (bwm != null && bwm.isHighPriorityDownload()) {
			/*
			 * Boost batches using a high priority bandwidth manager above all others.
			 */
			result += (1 << 9);
		}
		
		return result;
	}
	
	@Override
	protected long computeRoundRobinOrder() {
		return roundRobinOrder;
	}

	
	@Override
	protected long computeBandwidthRequired() {
		if (bandwidthManager != null) {
			// Example: 10000 required with a maximum of 4000 gives 4000.
			return Math.min(bandwidthManager.getMaximumBandwidth(),downloadBandwidthRequired);
		}
		else {
			return downloadBandwidthRequired;
		}
	}
	
	@Override
	synchronized protected void startWork() {
		// Does nothing while a download is running; with an empty queue it reports the work item
		// finished at once.
		if (currentEntry == null) {

			currentEntry = downloads.peek();
	
			if (currentEntry != null) {
				if (batchWorkStartTime == null) {
					batchWorkStartTime = System.currentTimeMillis();
				}
				
				// With unfinished dependencies the first of them runs instead, while the head
				// stays currentEntry.
				actualCurrentEntry = currentEntry.getNextDownloadEntry();
				
				// Passes whether an earlier download in this batch already failed with an error.
				actualCurrentEntry.download.startAsync(status.getHasErrors());
				updateLatestLocation();
			}
			else {
				workItemFinished();
			}
		}
	}

	@Override
	synchronized protected void pauseWork() {
		if (actualCurrentEntry != null) {
			actualCurrentEntry.download.pause(DownloadStatus.PauseCause.Requested);
		}
	}
	
	/**
	 * Pauses the running download when the queue head is another entry in a different
	 * DownloadPriority category; entries of the same category never preempt each other.
	 * downloadStopped requeues a download stopped without termination.
	 */
	private void preemptCurrentIfRequired() {
		if (currentEntry != null && !downloads.isEmpty()) {
			Entry highestPriorityDownload = downloads.peek();

			if (currentEntry != null && 
					highestPriorityDownload != currentEntry &&
					highestPriorityDownload.priority != currentEntry.priority) {
				LOG.warn("Prempting download %s for download %s",actualCurrentEntry.download,downloads.peek().download);
				actualCurrentEntry.download.pause(DownloadStatus.PauseCause.Requested);
			}
		}
	}

	public DownloadBatchEntry findEntry(DownloadImpl download) {
		for (Entry e : downloads) {
			if (e.download == download) {
				return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Removing through the iterator finds the entry by identity of its download and keeps the
	 * queue's heap order.
	 */
	private Entry removeDownload(DownloadImpl download) {
		Iterator<Entry> i = downloads.iterator();
		
		while (i.hasNext()) {
			Entry e = i.next();
			
			if (e.download == download) {
				i.remove();
				return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Stop callback of every download: terminated ones leave the queue and are counted in status,
	 * others are requeued with fresh ranking.
	 */
	synchronized private void downloadStopped(DownloadImpl download,boolean terminated) {
		// Only a stop of the download actually running frees the current slot; other downloads
		// stopping leave it untouched.
		boolean wasRunning = actualCurrentEntry != null && actualCurrentEntry.download == download;
		
		if (wasRunning) {
			currentEntry = null;
			actualCurrentEntry = null;
		}
		
		/*
		 * This download may not be on our list.
		 */
		int oldBatchPriority = batchPriority;
		
		Entry entry = removeDownload(download);
		if (entry != null) {
			if (!terminated) {
				entry.reprioritise();
				downloads.add(entry);
			}
			else {
				status.recordFinishedDownload(download);
				// Unlinks the entry from all dependency lists so the downloads waiting on it
				// become runnable.
				entry.downloadCompleted();

				long now = System.currentTimeMillis();
				// The batch keeps its place until it has worked minWorkTimeMs: with 60000 and work
				// started at t, a finish at t+30000 keeps the order, one at t+70000 renews it with
				// the current time. A clock set back also renews it.
				if (batchWorkStartTime == null || now < batchWorkStartTime ||
						now > batchWorkStartTime + minWorkTimeMs) {
					roundRobinOrder = System.currentTimeMillis();
					if (dc != null) {
						dc.setDownloadRoundRobinOrder(roundRobinOrder);
					}
					batchWorkStartTime = null;
				}
			}
			
			// Rebuilt from the remaining entries, so a departed promoted or paused entry can lower
			// the batch priority.
			batchPriority = 0;
			
			for (Entry e : downloads) {
				batchPriority = Math.max(batchPriority,e.batchPriority);
			}
		}
		
		if (!externallyPaused) {
			reportBlockedDownloadState();
		}
		
		// A finished running download frees the scheduler slot; otherwise the scheduler is told
		// only if the batch priority moved.
		if (wasRunning) {
			workItemFinished();
		}
		else if (batchPriority != oldBatchPriority) {
			reschedule();
		}
		
		if (downloads.isEmpty()) {
			// An error-free finish clears the device's stored order so its next batch takes a
			// fresh place; after errors the old place is kept.
			if (dc != null && !status.getHasErrors()) {
				dc.setDownloadRoundRobinOrder(null);
			}
			manager.getExecutor().execute(() -> listener.batchStateChanged());
		}
	}
	
	public AuditLocation getLatestLocation() {
		updateLatestLocation();
		return latestLocation;
	}

	/**
	 * Keeps the last non-null location, so a device that later reports none still yields the
	 * previous one.
	 */
	private void updateLatestLocation() {
		AuditLocation newLocation = dc.getAuditLocation();
		if (newLocation != null) {
			latestLocation = newLocation;			
		}
	}
	
	/**
	 * Queue element for one download, holding its computed ranking and its dependency links in
	 * both directions.
	 */
	private class Entry implements Comparable<Entry>,DownloadBatchEntry {
		DownloadPriority priority;
		int batchPriority;
		DownloadImpl download;
		Date promotionTime;
		List<Entry> downloadAfter = new ArrayList<>();
		List<Entry> downloadBefore = new ArrayList<>();
		boolean downloadOldestFilesFirst = false;
		
		Entry(DownloadImpl download,Date promotionTime) {
			this.download = download;
			this.promotionTime = promotionTime;
		}
		
		/**
		 * Only one level is followed: a first predecessor that has predecessors of its own still
		 * runs, with a log line.
		 */
		Entry getNextDownloadEntry() {
			if (downloadAfter.isEmpty()) {
				return this;
			}
			else {
				Entry result = downloadAfter.get(0);
				
				if (!result.downloadAfter.isEmpty()) {
					LOG.info("Running download in wrong depedency order (%s should be after %s); multi-level dependency graph not supported",result.download.getRemoteFilename(),result.downloadAfter.get(0).download.getRemoteFilename());
				}
				
				return result;
			}
		}
		
		void downloadCompleted() {
			for (Entry e : downloadBefore) {
				e.downloadAfter.remove(this);
			}
			downloadBefore.clear();
			for (Entry e : downloadAfter) {
				e.downloadBefore.remove(this);
			}
			downloadAfter.clear();
		}
		
		@Override
		public int compareTo(Entry e) {
			// Ascending DownloadPriority category comes first, then higher batchPriority, then
			// promoted before unpromoted.
			int c = Integer.compare(priority.ordinal(),e.priority.ordinal());
			if (c != 0) {
				return c;
			}
			
			c = -Integer.compare(batchPriority,e.batchPriority);
			if (c != 0) {
				return c;
			}
			
			if (promotionTime != null || e.promotionTime != null) {
				if (e.promotionTime == null) {
					return -1;
				}
				else if (promotionTime == null) {
					return 1;
				}
				
				// Later promotions come first: promoted at time 2000 sorts before promoted at
				// 1000.
				c = -Long.compare(promotionTime.getTime(),e.promotionTime.getTime());
				if (c != 0) {
					return c;
				}
			}
			
			// Metadata, or a device that wants oldest files first, sorts by ascending filename;
			// everything else by descending filename.
			if (priority == DownloadPriority.METADATA || downloadOldestFilesFirst) {
				return download.getRemoteFilename().compareTo(e.download.getRemoteFilename());
			}
			else {
				return -download.getRemoteFilename().compareTo(e.download.getRemoteFilename());
			}
		}
		
		void reprioritise() {
			downloadOldestFilesFirst = dc.getDownloadOldestFilesFirst();
			
			batchPriority = 0;
			
			// Paused or waiting-mothballed downloads get batchPriority 1, so resumable work ranks
			// first; promotion adds 256, giving 257 for a promoted paused download.
			switch (download.getState()) {
			case sCancelling: 
				priority = DownloadPriority.CANCELLING;
				break;

			case sWaitingMothballed:
			case sPaused:
				if (download.isMetadata()) {
					priority = DownloadPriority.METADATA;
				}
				else if (promotionTime != null) {
					priority = DownloadPriority.PAUSED_PRIORITISED;
				}
				else {
					priority = DownloadPriority.PAUSED;
				}
				batchPriority++;
				break;
				
			default:
				// Checks run in order, so a download that should go after videos is INCIDENT even
				// if it is metadata or promoted.
				if (download.shouldDownloadAfterVideos()) {
					priority = DownloadPriority.INCIDENT;
				}
				else if (download.isMetadata()) {
					priority = DownloadPriority.METADATA;
				}
				else if (promotionTime != null) {
					priority = DownloadPriority.PRIORITISED;
				}
				else if (download.isRoutineRecording()) {
					priority = DownloadPriority.ROUTINE_RECORDING;
				}
				else {
					priority = DownloadPriority.NORMAL;
				}
				break;
			}
			
			/**
			 * Prioritised downloads raise the batch priority.
			 */
			if (promotionTime != null) {
				batchPriority += (1 << 8);
			}
		}

		@Override
		public DownloadImpl getDownload() {
			return download;
		}
	}

	public synchronized void waitUntilComplete() {
		// Replaces the listener with one that wakes this thread; wait releases the lock so
		// downloadStopped can run, and the 20000 ms timeout re-checks isFinished regularly. An
		// interrupt ends the wait early.
		listener = () -> {
			synchronized (DownloadBatch.this) {
				DownloadBatch.this.notifyAll();
			}
		};

		try {
			while (!isFinished()) {
				wait(20000);
			}
		} catch (InterruptedException e) {
		}
	}
}
