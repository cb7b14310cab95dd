package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.webserver.api.DeviceImagesResource;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ExternalAgentDeviceAutoUpgradeManager {
	public enum UpgradeResult { SUCCEEDED, FAILED, ABANDONED }
	
	private static final Log LOG = Log.makeLog();
	
	/**
	 * The queue of devices that are ready to start the autoupgrade.
	 */
	private Queue<DeviceForAutoUpgrade> devicesForAutoUpgrade = new LinkedList<>();
	
	/**
	 * Devices for which we've initiated an auto-upgrade but which haven't yet reported its completion.
	 */
	private Map<String, DeviceController> autoUpgradesInProgress = new HashMap<>();

	/**
	 * Count up the number of upgrades in each location. {@link #initiateAutoUpgradesIfRequired(AtomicLongMap)} uses this information to select the next device for auto-upgrade.
	 */
	private AtomicLongMap<AuditLocation> initiatedByLocation = AtomicLongMap.create();
	
	private final int maxUpgradesPerLocation;
	private final long bandwidthPerUpgradeBps;
	private final long maxTotalUpgrades;
	private Logic logic;
	private TracingExecutor executor;
	private ExternalAgentDeviceManager externalAgentDeviceManager;
	
	public ExternalAgentDeviceAutoUpgradeManager(final Logic logic, final TracingExecutor executor, final ExternalAgentDeviceManager externalAgentDeviceManager) {
		super();
		this.logic = logic;
		this.executor = executor;
		this.externalAgentDeviceManager = externalAgentDeviceManager;
		
		final InitSettings settings = logic.getInitSettings();
		maxUpgradesPerLocation 		= settings.getMaxUpgradesPerLocation();
		bandwidthPerUpgradeBps 		= settings.getBandwidthPerUpgrade();
		maxTotalUpgrades 			= settings.getMaxSimultaneousUpgrades();
	}
	
	/**
	 * Queuing happens under the lock, but the kick runs outside it on the executor, so callers
	 * never wait on the upgrade queue.
	 */
	public void addDeviceForAutoUpgrade(final DeviceController controller) {
		synchronized(this) {
			//	add the device to the queue...
			devicesForAutoUpgrade.add(new DeviceForAutoUpgrade(controller));
		}
		//	...and ask the upgrade manager to progress the upgrade queue
		kickUpgradeManager();
	}
	
	private void kickUpgradeManager() {
		executor.execute("kick-upgrade-manager", () -> { externalAgentDeviceManager.getUpgradeManager().kickUpgradeQueue(); });
	}
	
	public synchronized void initiateAutoUpgradesIfRequired(AtomicLongMap<AuditLocation> upgradesByLocation) {
		//	merge the upgrades-in-progress data we receive from UpgradeManager with our own
		AtomicLongMap<AuditLocation> combined = CollectionUtil.merge(upgradesByLocation, initiatedByLocation);
		
		// The total includes upgrades reported by UpgradeManager plus our own, so with a limit of
		// 4, two external and two initiated here stop the loop even if devices are queued.
		while(!devicesForAutoUpgrade.isEmpty() && combined.sum() < maxTotalUpgrades) {
			// Returns null when no queued device fits the per-location or bandwidth limits, which
			// ends this pass while leaving the remaining devices queued for a later kick.
			DeviceForAutoUpgrade deviceForUpgrade = ExternalAgentDeviceUpgradeManager.findMostSuitableJob(maxUpgradesPerLocation, bandwidthPerUpgradeBps, combined, devicesForAutoUpgrade);
			if(deviceForUpgrade==null) break;
			
			final DeviceController controller = deviceForUpgrade.controller;
			devicesForAutoUpgrade.remove(deviceForUpgrade);
			
			//	refresh the device's auto-upgrade status before deciding whether to upgrade it
			controller.evaluateAutoUpgradeStatus(false);
			
			//	if the device isn't ready, then we can't / shouldn't auto-upgrade it
			if(controller.getAutoUpgradeStatus()!=DeviceStatus.AutoUpgradeStatus.ReadyForUpgrade) continue;
			
			final AuditLocation location = deviceForUpgrade.getAuditLocation(); 
			if(location==null) {
				//	the device no longer has an audit location, so the upgrade is abandoned
				controller.autoUpgradeCompleted(UpgradeResult.ABANDONED);
				continue;
			}
			
			// Counted only when the upgrade was actually requested; the callback passed in there
			// decrements the same location once sending stops, so the increment and decrement stay
			// paired per initiated upgrade.
			final boolean success = initiateAutoUpgradeIfRequired(controller, location);
			if(success) {
				//	count up new uploads in combined so that we can work out the following job
				initiatedByLocation 	.incrementAndGet(location);
				combined				.incrementAndGet(location);
			} else {
				controller.autoUpgradeCompleted(UpgradeResult.FAILED);
			}
		}
	}

	/**
	 * Must be called while holding this object's lock, as autoUpgradesInProgress is a plain
	 * HashMap shared with upgradeCompleted().
	 */
	private boolean initiateAutoUpgradeIfRequired(DeviceController controller, AuditLocation location) {
		boolean upgradeInitiated = false;
		
		final String did = controller.getDid();
		try {
			//	take the default device image at the time the upload actually happens
			DeviceImage image =	logic.deviceLogic()		.images()
							  							.getDefaultDeviceImage(controller.getDeviceImageHwRequirements());
			DeviceImageFile deviceImageFile = DeviceImagesResource.getDeviceImageFile(logic, image.getId());
			// A device already in progress is not requested again; false is returned and the
			// caller then reports FAILED for this queue entry.
			if(!autoUpgradesInProgress.containsKey(did)) {
				autoUpgradesInProgress.put(did, controller);

				// The callback runs when sending stops, not when the device reports its outcome;
				// the in-progress entry is only cleared by upgradeCompleted().
				controller.requestFirmwareUpgrade(deviceImageFile, true, () -> {
					synchronized(this) {
						//	when we stop sending, this frees up bandwidth in the upload location
						//	remove this entry from the initiated count to indicate that more uploads can start in this location...
						initiatedByLocation.decrementAndGet(location);
					
						//	...and the fact that this connection no longer takes up bandwidth means that more uploads globally can start
						//	but there is not necessarily anything ready to go, so just progress the queue rather than calling initiateAutoUpgradesIfRequired()
						kickUpgradeManager();
					}
				}, AuditSession.SYSTEM);
				upgradeInitiated = true;
			}
		} catch(Throwable error) {
			autoUpgradesInProgress.remove(did);
			LOG.error(error, "failed to initiate auto-upgrade");
		}
		return upgradeInitiated;
	}
	
	/**
	 * Called when the device reports the outcome of the upgrade, or if it fails.
	 */
	public synchronized void upgradeCompleted(String did, UpgradeResult result) {
		DeviceController controller = autoUpgradesInProgress.remove(did);
		if(controller==null) return;
		controller.autoUpgradeCompleted(result);
	}
	
	/**
	 * Wraps a controller so the shared job selection can weigh it by location and bandwidth;
	 * location is read live, so it may become null while queued.
	 */
	private class DeviceForAutoUpgrade implements BandwidthConstrainedJob {
		final DeviceController controller;
		
		public DeviceForAutoUpgrade(final DeviceController controller) {
			super();
			this.controller = controller;
		}

		/**
		 * @return		The audit location for this upgrade, or null if the device no longer has one.
		 */
		@Override
		public AuditLocation getAuditLocation() {
			return controller.getAuditLocation();
		}

		@Override
		public DownloadBandwidthManager getBandwidthManager() {
			return controller.getBandwidthManager();
		}
	}
}
