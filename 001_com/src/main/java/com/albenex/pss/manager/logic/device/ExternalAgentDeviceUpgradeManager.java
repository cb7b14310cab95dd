package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutorWithContext;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Limits how many device upgrades run at once, in total and per audit location, queueing the rest
 * and retrying failed attempts. Queue and device map are only touched under mutex.
 */
public class ExternalAgentDeviceUpgradeManager {

	private static Log LOG = Log.makeLog();

	private TracingExecutorWithContext executor;
	private ExternalAgentDeviceManager externalAgentDeviceManager;

	private Object mutex = new Object();
	private Map<String, Device> devicesByDid = new HashMap<>();
	private int maxUpgradesPerLocation;
	private int maxTotalUpgrades;
	private long bandwidthPerUpgradeBps;
	private Queue<QueuedUpgrade> queuedUpgrades = new LinkedList<>();
	private int maxUpgradeAttempts;
	private int upgradeRetryDelay;
	private int imageExpiryMins;
	private int permitExpiryMins;

	public ExternalAgentDeviceUpgradeManager(InitSettings settings, TracingExecutorWithContext executor,
			ExternalAgentDeviceManager externalAgentDeviceManager) {
		this.executor = executor;
		this.externalAgentDeviceManager = externalAgentDeviceManager;
		maxTotalUpgrades = settings.getMaxSimultaneousUpgrades();
		imageExpiryMins = settings.getUpgradeExpiryTimeMins();
		// The permit outlives the image expiry, e.g. 30 image minutes plus 10 permit minutes
		// releases a stuck permit after 40 minutes.
		permitExpiryMins = imageExpiryMins + settings.getUpgradePermitExpiryTimeMins();
		maxUpgradesPerLocation = settings.getMaxUpgradesPerLocation();
		bandwidthPerUpgradeBps = settings.getBandwidthPerUpgrade();
		maxUpgradeAttempts = settings.getUpgradeMaxAttempts();
		upgradeRetryDelay = settings.getUpgradeRetryDelaySecs();
	}

	public interface DeviceUpgradeState {
		DeviceImageFile getInProgressImage();

		/** If the device is currently upgrading, returns the upgraded-to image id, else null */
		String getInProgressImageId();
		int getAttemptCount();

		/** True if an attempt to initiate the upgrade may be made, false if the upgrade has failed
		 * If 'true' is returned, the attempt count will be incremented. */
		boolean sendUpgradeRequestAllowed();

		/** True if the upgrade has not yet expired and may be retried */
		boolean canRetry();
	}

	/**
	 * Per-device upgrade record; while hasPermit is set it counts against the total and
	 * per-location limits.
	 */
	private class Device implements DeviceUpgradeState {
		private final String did;
		private final AuditLocation location;
		private DeviceImageFile img; // what we're upgrading to
		private long firstAttemptTime;
		private int attemptCount;
		/** whether the device still holds an upgrade permit; cleared when the upgrade finishes or the permit expires */
		private boolean hasPermit;

		public Device(String did, AuditLocation location, DeviceImageFile img) {
			this.did = did;
			this.location = location;
			this.img = img;
			hasPermit = true;
			// Releases the slot even if completion is never reported. The timer is not cancelled,
			// so it also fires for records that were later reused or removed.
			executor.schedule("release-upgrade-permit", this::releasePermit, permitExpiryMins, TimeUnit.MINUTES);
		}

		void restart() {
			firstAttemptTime = 0;
			attemptCount = 0;
		}

		@Override
		public DeviceImageFile getInProgressImage() {
			return img;
		}

		@Override
		public String getInProgressImageId() {
			return img.getId();
		}

		@Override
		public int getAttemptCount() {
			return attemptCount;
		}

		@Override
		public boolean sendUpgradeRequestAllowed() {
			// The clock starts on the first send, not when the record is created, so queue time
			// does not use up the expiry window.
			if (firstAttemptTime == 0) {
				firstAttemptTime = System.currentTimeMillis();
			} else if (!canRetry()) {
				return false;
			}
			attemptCount++;
			return true;
		}

		@Override
		public boolean canRetry() {
			// With imageExpiryMins of 30, retries stop 1,800,000 ms after the first send.
			return firstAttemptTime == 0 || (System.currentTimeMillis() - firstAttemptTime) < (imageExpiryMins * 1000L * 60L);
		}

		/**
		 * Reads and writes hasPermit without the mutex, then takes it through kickUpgradeQueue.
		 */
		private void releasePermit() {
			if (hasPermit) {
				hasPermit = false;
				LOG.info("Forcably released upgrade permit for %s", did);
				kickUpgradeQueue();
			}
		}
	}

	private class QueuedUpgrade implements BandwidthConstrainedJob {
		private final String did;
		private final Consumer<QueuedUpgrade> initiateUpgrade;
		private final DeviceImageFile image;
		private final AuditLocation location;
		private final DownloadBandwidthManager bandwidthManager;
		private int attempts;

		QueuedUpgrade(String did, AuditLocation location, DownloadBandwidthManager bandwidthManager,
				DeviceImageFile image, Consumer<QueuedUpgrade> initiateUpgrade) {
			this.did = did;
			this.image = image;
			this.initiateUpgrade = initiateUpgrade;
			this.location = location;
			this.bandwidthManager = bandwidthManager;
		}

		void initiate() {
			initiateUpgrade.accept(this);
		}

		@Override
		public AuditLocation getAuditLocation() {
			return location;
		}

		@Override
		public DownloadBandwidthManager getBandwidthManager() {
			return bandwidthManager;
		}
	}

	public void enqueueUpgrade(String did, AuditLocation location, DownloadBandwidthManager bandwidthManager,
			DeviceImageFile deviceImage, boolean forceImmediateUpgrade,
			Consumer<Consumer<Boolean>> started) {
		// The consumer defers startUpgrade so the same object can be started now or later from the
		// queue.
		QueuedUpgrade upgrade = new QueuedUpgrade(did, location, bandwidthManager, deviceImage,
				x -> startUpgrade(x,started));
		// Forced upgrades skip the queue and all limits, but they still take a permit once
		// started.
		if (forceImmediateUpgrade) {
			upgrade.initiate();
		} else {
			enqueueUpgrade(upgrade);
		}

		
	}

	private void enqueueUpgrade(QueuedUpgrade upgrade) {
		synchronized (mutex) {
			queuedUpgrades.offer(upgrade);
			startNextUpgradeIfRequired();
		}
	}
	
	private void startUpgrade(QueuedUpgrade upgrade, Consumer<Consumer<Boolean>> started) {
		// Counted outside the mutex; only startUpgrade changes it, once for each initiation.
		upgrade.attempts++;

		// The 'started' consumer is responsible for calling the consumer it's provided
		// with when the upgrade is finished, passing it a boolean representing success
		// or failure.
		synchronized (mutex) {
			Device d = devicesByDid.get(upgrade.did);
			if (d == null) {
				d = new Device(upgrade.did, upgrade.location, upgrade.image);
				devicesByDid.put(upgrade.did, d);
			} else {
				// A device already in the map is replaced by a fresh record for the new image, with
				// its own permit and timer, and its attempt window restarts from zero.
				d.hasPermit = false;
				d = new Device(upgrade.did, upgrade.location, upgrade.image);
				devicesByDid.put(upgrade.did, d);
			}
		}
		// The completion callback runs on the executor, so whoever calls it never runs the retry
		// logic on its own thread. Success needs no handling here; it is reported through
		// upgradeDone.
		executor.execute("start-upgrade", () ->
			started.accept(result ->
				executor.execute("upgrade-complete", () -> {
					if (!result) {
						if (upgrade.attempts < maxUpgradeAttempts) {
							// Frees the slot before the delayed requeue, so other jobs can use it
							// during the retry delay.
							upgradeAttemptDone(upgrade.did);
							// Requeued with the same object, so attempts keeps counting toward
							// maxUpgradeAttempts.
							executor.schedule("enqueue-upgrade", () -> enqueueUpgrade(upgrade), upgradeRetryDelay, TimeUnit.SECONDS);
						} else {
							LOG.info("abandoning upgrade for %s after %s attempts", upgrade.did, upgrade.attempts);
							externalAgentDeviceManager.deviceUpgradeFailed(upgrade.did, "device disconnected");
							upgradeDone(upgrade.did, ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED);
						}
					}
				})
			));
	}

	/**
	 * The returned record is live and shared, so later calls to it run without the mutex.
	 */
	public DeviceUpgradeState getUpgradeState(String did) {
		synchronized (mutex) {
			Device d = devicesByDid.get(did);
			if (d != null) {
				return d;
			} else {
				return null;
			}
		}
	}

	public boolean isUpgradeInProgress(String did) {
		return getUpgradeState(did) != null;
	}

	public boolean isUpgradeQueued(String did) {
		synchronized (mutex) {
			for (QueuedUpgrade upgrade : queuedUpgrades) {
				if (StringUtil.areEqual(did, upgrade.did)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removing the record and clearing its permit frees a slot, then the queue is rechecked.
	 * Unknown dids are ignored.
	 */
	private void upgradeAttemptDone(String did) {
		synchronized (mutex) {
			Device d = devicesByDid.get(did);
			if (d != null) {
				devicesByDid.remove(d.did);
				d.hasPermit = false;
				startNextUpgradeIfRequired();
			}
		}
	}

	public void upgradeDone(String did, ExternalAgentDeviceAutoUpgradeManager.UpgradeResult result) {
		upgradeAttemptDone(did);
		externalAgentDeviceManager.getAutoUpgradeManager().upgradeCompleted(did, result);
	}

	public void kickUpgradeQueue() {
		synchronized (mutex) {
			startNextUpgradeIfRequired();
		}
	}

	/** Returns a snapshot of the number of running upgrades, grouped by location */
	private AtomicLongMap<AuditLocation> getUpgradesByLocation() {
		AtomicLongMap<AuditLocation> upgradesByLocation = AtomicLongMap.create();
		devicesByDid.values().stream()
			.filter(device -> device.hasPermit)
			.forEach(device -> upgradesByLocation.incrementAndGet(device.location));
		return upgradesByLocation;
	}

	/**
	 * Caller must hold mutex. Each loop rebuilds the counts because initiate() has just added a
	 * device.
	 */
	private void startNextUpgradeIfRequired() {
		while (!queuedUpgrades.isEmpty()) {
			AtomicLongMap<AuditLocation> upgradesByLocation = getUpgradesByLocation();
			if (upgradesByLocation.sum() >= maxTotalUpgrades) {
				return;
			}

			QueuedUpgrade upgrade = findMostSuitableJob(maxUpgradesPerLocation, bandwidthPerUpgradeBps, upgradesByLocation, queuedUpgrades);
			if (upgrade == null) {
				// Nothing fits its location or bandwidth limits, so the rest stay queued in FIFO
				// order.
				break;
			} else {
				queuedUpgrades.remove(upgrade);
				upgrade.initiate();
			}
		}

		// If any imaging slots are available, pass control to the auto-upgrade manager
		externalAgentDeviceManager.getAutoUpgradeManager().initiateAutoUpgradesIfRequired(getUpgradesByLocation());
	}

	private static boolean isBandwidthAvailable(long bandwidthPerJobBps, DownloadBandwidthManager bm, long currentJobCount) {
		// A null manager means no bandwidth limit. For example, 10,000,000 max with 4,000,000 per
		// job allows a third job at 2 running but not at 3.
		return bm == null || (bm.getMaximumBandwidth() - bandwidthPerJobBps * currentJobCount) > 0;
	}

	/** Finds the most suitable job out of the provided collection, based on the job counts and limits for each site.
	 * The following criteria are applied:
	 * - if there is a job with an unknown location, it is chosen immediately
	 * - if there is a job at a location with no running jobs, it is chosen immediately
	 * - otherwise, of the jobs below the per-location limit and with bandwidth available,
	 *   the most suitable job is the one where the audit location has the least running jobs
	 */
	public static <T extends BandwidthConstrainedJob> T findMostSuitableJob(int maxJobsPerLocation, long bandwidthPerJobBps,
			AtomicLongMap<AuditLocation> jobsByLocation, Collection<T> jobs) {
		T result = null;
		long resultJobsAtLocation = 0;
		for (T job : jobs) {
			AuditLocation location = job.getAuditLocation();
			// A job with no location bypasses per-location limits, as its location cannot be
			// counted.
			if (location == null) {
				return job;
			}
			long jobsAtLocation = jobsByLocation.get(location);
			if (jobsAtLocation == 0) {
				return job;
			}

			if (jobsAtLocation < maxJobsPerLocation) {
				if (isBandwidthAvailable(bandwidthPerJobBps, job.getBandwidthManager(), jobsAtLocation)) {
					// Strict less-than keeps the earliest job among ties, which preserves queue
					// order.
					if (result == null || jobsAtLocation < resultJobsAtLocation) {
						result = job;
						resultJobsAtLocation = jobsAtLocation;
					}
				}
			}
		}

		return result;
	}

}
