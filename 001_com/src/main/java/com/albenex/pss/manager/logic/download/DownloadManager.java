/*
 * Schedules download batches on a prioritised scheduler, where each batch is held back by a list
 * of scheduler resources: a global rate limit, per-dock-controller count and rate limits, and
 * shared rate limits for bandwidth groups. Each registered dock controller builds its own list in
 * setupResources and stores it keyed by its controller, and getResourcesForBandwidthManager hands
 * that list out. The global limit comes from the grid worker limit or the settings and is
 * recomputed whenever the config listener reports a download config change. Bytes received are
 * summed per audit location and handed out with a reset, both under one mutex.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.download.scheduler.BlockedSchedulerResource;
import com.albenex.pss.manager.logic.download.scheduler.CountingSchedulerResource;
import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler;
import com.albenex.pss.manager.logic.download.scheduler.RateLimitSchedulerResource;
import com.albenex.pss.manager.logic.download.scheduler.ScheduledBatch;
import com.albenex.pss.manager.logic.download.scheduler.SchedulerResource;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.CoreDownloadRequestRegistry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

	private static final Log LOG = Log.makeLog();

	private Logic logic;

	private PssServerListener.ConfigChangeListener ccl;

	private ScheduledExecutorService executor;

	private ThreadPoolExecutor analysisExecutor;

	private PrioritisedScheduler scheduler;

	private CoreDownloadRequestRegistry downloadRequestRegistry;

	private MothballedDownloadManager mothballer;

	private RateLimitSchedulerResource downloadLimitResource;

	/**
	 * Written in setupResources and read in getResourcesForBandwidthManager, both while holding
	 * this DownloadManager's monitor.
	 */
	private HashMap<DownloadBandwidthManager, List<SchedulerResource>> resources = new HashMap<>();

	private List<SchedulerResource> downloadLimitOnly;

	/**
	 * A single shared list returned to every caller of getResourcesForPaused.
	 */
	private List<SchedulerResource> pausedResources = CollectionUtil.list(new SchedulerResource[]{new BlockedSchedulerResource()});

	/**
	 * Guards both the contents of bytesDownloadedByLocation and the swap of that field to a fresh
	 * map.
	 */
	private Object bytesDownloadedByLocationMutex = new Object();

	private HashMap<AuditLocation, Long> bytesDownloadedByLocation = new HashMap<>();

	/**
	 * One manager per rule, created lazily by getDcGroupManager, which is reached only from
	 * setupResources inside synchronized (DownloadManager.this).
	 */
	private HashMap<VdsSiteBandwidthRule, BandwidthGroupManager> bandwidthGroups = new HashMap<>();

	private long minBatchWorkTimeMs;

	public DownloadManager(Logic logic) {
		this.logic = logic;
		// The thread count comes from init settings, and this executor is shared by the scheduler
		// and the mothballer.
		executor = Executors.newScheduledThreadPool(logic.getInitSettings().getDownloadProcessingThreads(),
				new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("download_executor", false), true, 0));

		// Core threads time out after a 500 ms keep-alive so analysis threads die when idle; the unbounded
		// queue means tasks beyond the max thread count wait rather than being rejected.
		int maxAnalysisThreads = logic.getInitSettings().getDownloadMaxMultiFileAnalyisThreads();
		analysisExecutor = new ThreadPoolExecutor(maxAnalysisThreads, maxAnalysisThreads,
				500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		analysisExecutor.allowCoreThreadTimeOut(true);

		scheduler = new PrioritisedScheduler(executor);


		downloadRequestRegistry = new CoreDownloadRequestRegistry(logic);

		// The global limit starts at calculateMaxBandwidth(), and downloadLimitOnly wraps it as
		// the fallback resource list.
		downloadLimitResource = new RateLimitSchedulerResource(scheduler, calculateMaxBandwidth());
		downloadLimitOnly = CollectionUtil.list(new SchedulerResource[]{downloadLimitResource});

		mothballer = new MothballedDownloadManager(executor, logic.getInitSettings(), logic.getSettings().getEnableMothballedDownloads());

		minBatchWorkTimeMs = logic.getInitSettings().getDownloadBatchMinWorkTimeMs();

		// Runs only when the download config changed: it recomputes the global limit, pushes it
		// into the shared resource that every fast dock controller's list holds, and re-reads the
		// mothball setting.
		ccl = (c) -> {
			if (c.downloadConfigUpdated) {
				long newDownloadLimit = calculateMaxBandwidth();
				LOG.info("Download limit changed from %s to %s", downloadLimitResource.getRateLimit(), newDownloadLimit);
				downloadLimitResource.setRateLimit(newDownloadLimit);
				mothballer.setEnabled(logic.getSettings().getEnableMothballedDownloads());
			}
		};
		logic.addServerListener(ccl);
	}

	public void shutdown() {
		logic.removeServerListener(ccl);
		executor.shutdownNow();
		analysisExecutor.shutdownNow();
	}

	void submitBatch(DownloadBatch batch) {
		scheduler.submit(batch);
	}

	public DownloadManagerDockControllerRegistration registerDockController(DockControllerController dcc) {
		return new DcSchedulerImpl(dcc);
	}

	public CoreDownloadRequestRegistry getCoreDownloadRequestRegistry() {
		return downloadRequestRegistry;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public ExecutorService getAnalysisExecutor() {
		return analysisExecutor;
	}

	public List<DownloadImpl> getDownloads() {
		ArrayList<DownloadImpl> downloads = new ArrayList<>();
		// Only DownloadBatch instances add their downloads, and other ScheduledBatch kinds are
		// skipped.
		for (ScheduledBatch b : scheduler.getBatches()) {
			if (b instanceof DownloadBatch)
				((DownloadBatch) b).getDownloads(downloads);
		}
		return downloads;
	}

	public boolean hasLiveDownloads() {
		return scheduler.hasBatches();
	}

	public MothballedDownloadManager getMothballer() {
		return mothballer;
	}

	void downloadBytesReceived(AuditLocation location, long bytesReceived) {
		synchronized (bytesDownloadedByLocationMutex) {
			// A missing entry counts as 0, so receiving 1000 then 500 bytes for one location
			// stores 1500.
			bytesDownloadedByLocation.compute(location, (l, v) -> (v != null ? v : 0) + bytesReceived);
		}
	}

	public Map<AuditLocation, Long> getAndResetDownloadBytesReceived() {
		synchronized (bytesDownloadedByLocationMutex) {
			// Returns an empty map without swapping, so no new HashMap is made when nothing was
			// received.
			if (bytesDownloadedByLocation.isEmpty())
				return Collections.emptyMap();
			// The live map is handed to the caller and a new one takes its place, so later
			// receipts never touch the returned map.
			HashMap<AuditLocation, Long> map = bytesDownloadedByLocation;
			bytesDownloadedByLocation = new HashMap<>();
			return map;
		}
	}

	/**
	 * Falls back to the global limit alone for a null manager or one with no registered list.
	 */
	synchronized List<SchedulerResource> getResourcesForBandwidthManager(DownloadBandwidthManager dbm) {
		if (dbm == null)
			return downloadLimitOnly;
		List<SchedulerResource> r = resources.get(dbm);
		return r != null ? r : downloadLimitOnly;
	}

	List<SchedulerResource> getResourcesForPaused() {
		return pausedResources;
	}

	BandwidthGroupManager getDcGroupManager(VdsSiteBandwidthRule group) {
		// Not synchronized itself, so callers must hold the DownloadManager monitor, as
		// setupResources does.
		return bandwidthGroups.computeIfAbsent(group, (g) -> new BandwidthGroupManager());
	}

	/**
	 * Registration for one dock controller: it owns that controller's count and rate-limit
	 * resources and keeps its resource list and group membership in step with the controller's
	 * config.
	 */
	private class DcSchedulerImpl implements DownloadManagerDockControllerRegistration {

		private DockControllerController dcc;
		/**
		 * Built without a limit value, and set later through setRateLimit.
		 */
		private RateLimitSchedulerResource rateLimitResource = new RateLimitSchedulerResource(scheduler);
		private CountingSchedulerResource dcCountResource = new CountingSchedulerResource(scheduler, 1);
		private BandwidthGroupManager groupManager;
		private VdsSiteBandwidthRule group;
		private boolean highPriority;
		private boolean isSlow;

		public DcSchedulerImpl(DockControllerController dcc) {
			this.dcc = dcc;
			this.group = dcc.getGroup();
			this.isSlow = dcc.isSlowDownloadDockController();
			this.highPriority = dcc.isHighPriorityDownload();

			setupResources();
		}

		/**
		 * Builds the list in this order: count, then global limit for fast controllers, then own
		 * rate limit when there is no group, then the group limit last. A fast controller in a
		 * group gets [count, global, group], and a slow controller with no group gets [count
		 * capped at 1, own rate].
		 */
		void setupResources() {
			ArrayList<SchedulerResource> resourceList = new ArrayList<>();

			dcCountResource.setMaxCapacity(isSlow ? 1 : 200); //TODO use a config setting.
			
			resourceList.add(dcCountResource);

			// Fast DCs count towards the total download limit.
			if (!isSlow)
				resourceList.add(downloadLimitResource);

			// Don't apply single DC limit if using a bandwidth group.
			if (group == null)
				resourceList.add(rateLimitResource);

			synchronized (DownloadManager.this) {
				BandwidthGroupManager newGroupManager = group != null ? getDcGroupManager(group) : null;
				// Compared by identity, so an unchanged group skips the remove and add steps.
				if (newGroupManager != groupManager) {
					if (groupManager != null)
						groupManager.removeDockController(this);
					groupManager = newGroupManager;
					if (newGroupManager != null) {
						// The first member to join becomes the rateController, and the next line
						// copies its current own limit into the group resource.
						newGroupManager.addDockController(this);
						// Somehow, we ended up being picked as the person to fill in the bandwidth usage. So fill in what we
						// are really using.
						if (newGroupManager.rateController == this)
							newGroupManager.rateLimitResource.setRateLimit(rateLimitResource.getRateLimit());
					}
				}

				//Include bandwidth group resources
				if (newGroupManager != null)
					resourceList.add(newGroupManager.rateLimitResource);

				// Replaces any earlier list for this controller, so new lookups see the rebuilt
				// list.
				resources.put(dcc, resourceList);
			}
		}

		/**
		 * The controller's own limit is always updated, but the group limit follows only the
		 * member that is the group's rateController.
		 */
		@Override
		public void setRateLimit(long bitsps) {
			rateLimitResource.setRateLimit(bitsps);
			// Reads groupManager once, so the null check and the use see the same object.
			BandwidthGroupManager gm = groupManager;
			if (gm != null && gm.rateController == this) {
				gm.rateLimitResource.setRateLimit(bitsps);
			}
		}

		@Override
		public void configChanged() {
			VdsSiteBandwidthRule currentGroup = dcc.getGroup();
			// Shadows the field, and the comparison below uses this.highPriority for the stored
			// value.
			boolean highPriority = dcc.isHighPriorityDownload();

			boolean groupChanged = !ObjectUtil.areEqual(group, currentGroup);
			boolean slow = dcc.isSlowDownloadDockController();
			// Rebuilds only when the slow flag, the priority or the group differs, then
			// reschedules every batch holding this controller's count resource.
			if (isSlow != slow || this.highPriority != highPriority || groupChanged) {
				isSlow = slow;
				this.highPriority = highPriority;
				group = currentGroup;
				setupResources();
				scheduler.rescheduleAllWithResource(r -> r == dcCountResource);
			}
		}
	}

	/**
	 * Tracks the dock controllers sharing one bandwidth rule and which one of them drives the
	 * shared rate-limit resource.
	 */
	public class BandwidthGroupManager {

		private HashSet<DcSchedulerImpl> dockControllers = new HashSet<>();

		private DcSchedulerImpl rateController;

		private RateLimitSchedulerResource rateLimitResource;

		public BandwidthGroupManager() {
			rateLimitResource = new RateLimitSchedulerResource(scheduler);
		}

		public void addDockController(DcSchedulerImpl dcc) {
			dockControllers.add(dcc);
			if (rateController == null)
				rateController = dcc;
		}

		public void removeDockController(DcSchedulerImpl dcc) {
			dockControllers.remove(dcc);
			if (rateController == dcc) {
				// When the controller leaves, the next rateController is whichever member the
				// HashSet iterator returns first, or null when the group is empty.
				rateController = dockControllers.isEmpty() ? null : dockControllers.iterator().next();
			}
		}

	}

	public long getBatchWorkTimeMs() {
		return minBatchWorkTimeMs;
	}

	/** Calculate the maximum download bandwidth, from the grid worker limit or else this service's settings. */
	public long calculateMaxBandwidth() {
		// A positive grid worker limit wins, and zero or a negative value falls back to the
		// settings throttle.
		long workerLimit = logic.gridLogic().calculateDownloadLimit();
		if (workerLimit > 0)
			return workerLimit;
		return logic.getSettings().downloadThrottleSize();
	}

	/** Get maximum bandwidth as known to the download manager. */
	public long getMaxBandwidth() {
		// Returns the limit currently applied, which changes only when the config listener runs.
		return downloadLimitResource.getRateLimit();
	}

}
