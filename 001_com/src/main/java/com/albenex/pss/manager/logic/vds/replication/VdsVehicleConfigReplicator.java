/*
 * Sends vehicle configurations to sites, ordered by each vehicle's config change sequence number.
 * While enabled, a device listener tracks the highest sequence number across vehicles and calls
 * the data-changed callback whenever it rises. Each site replicator remembers the last number
 * sent, starting from the one the site reported. On each request it gathers vehicles above that
 * number, trims the batch to the message size limit without splitting a sequence number, and moves
 * its marker forward. computeIfEnabled must run before sites ask for chunks, because it sets the
 * maximum, the size limit and the callback.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata.DbMaxVersion;
import com.albenex.pss.manager.metadata.VehicleConfigMetadataAndSeqNo;
import com.albenex.pss.manager.metadata.VehicleConfigsMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Replicates vehicle configuration to the VDS servers.
 *
 */
public class VdsVehicleConfigReplicator implements ConfigElementReplicator {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;

	/**
	 * Written under a lock by the listener and read by site replicators without one; volatile
	 * makes each new maximum visible to them.
	 */
	private volatile int maxVehicleConfigSeqNo;

	private boolean running;

	private int targetMaxRecordsPerMessage;

	private Runnable onDataChanged;

	private VehicleConfigChangeListener listener;

	public VdsVehicleConfigReplicator(Logic logic) {
		this.logic = logic;
	}

	@Override
	public boolean computeIfEnabled(SettingsController settings, Runnable onDataChanged) {
		if (!settings.enableVehicleConfigReplication()) {
			shutdown();
			return false;
		}
		this.running = true;
		this.onDataChanged = onDataChanged;
		// Only the first enable after construction or shutdown registers the listener, seeds the
		// maximum and reads the size limit; later calls just refresh the callback.
		if (listener == null) {
			LOG.info("Starting vehicle config replication");
			listener = new VehicleConfigChangeListener();
			logic.addServerListener(listener);
			synchronized (this) {
				// Seeds the maximum with the highest number among existing vehicles, or 0 when
				// there are none.
				this.maxVehicleConfigSeqNo = logic.deviceLogic().getAllVehicles().stream().mapToInt(d -> d.getVehicleConfigChangeSequenceNumber()).max()
						.orElse(0);
			}
			this.targetMaxRecordsPerMessage = logic.getInitSettings().getVehicleReplicationMaxMessageSize();
		}
		return true;
	}

	@Override
	public void shutdown() {
		// A second shutdown does nothing. Clearing running makes the listener drop any event still
		// in flight.
		if (running) {
			this.running = false;
			LOG.info("Stopping vehicle config replication");
			if (listener != null) {
				logic.removeServerListener(listener);
				listener = null;
			}
		}
	}

	@Override
	public boolean isAffectedByConfigChange(ConfigChangeInfo configChange) {
		// Always false, so config changes never reset this replicator.
		return false;
	}

	@Override
	public void handleConfigChange(ConfigChangeInfo configChange, MutableBoolean affectsIsEnabled) {
		// nothing is cached or enable-triggering
	}

	@Override
	public ConfigElementSiteReplicator createSiteReplicatorIfSupported(ConfigurationVersionMetadata siteVersions, VdsClientSession session) {
		// Sites that report no vehicle config maximum get no replicator.
		if (siteVersions.vehicleConfigs == null || siteVersions.vehicleConfigs.maxVersion == null) {
			return null;
		}
		return new SiteReplicationState(siteVersions.vehicleConfigs);
	}

	private class VehicleConfigChangeListener implements PssServerListener.DeviceListener {

		@Override
		public void deviceUpdated(DeviceController device) {
			if (device.isVehicle()) {
				synchronized (this) {
					if (!running) {
						return;
					}
					int deviceSeqNo = device.getVehicleConfigChangeSequenceNumber();
					// The maximum only rises, and the callback fires only on a rise; repeated
					// updates with the same number are silent.
					if (deviceSeqNo > maxVehicleConfigSeqNo) {
						maxVehicleConfigSeqNo = deviceSeqNo;
						LOG.info("Vehicle config change %s - new maxVehicleAssociationSeqNo is %s", device.getDid(), deviceSeqNo);
						onDataChanged.run();
					}
				}
			}
		}
	}


	private class SiteReplicationState implements ConfigElementSiteReplicator {

		/**
		 * Sequence number of the last config sent to this site; each chunk covers numbers above
		 * it, up to the chunk's maxSeqNo.
		 */
		int lastSentSeqNo;

		public SiteReplicationState(DbMaxVersion lastSent) {
			lastSentSeqNo = lastSent.maxVersion.intValue();
		}

		@Override
		public ConfigElementReplicator getReplicator() {
			return VdsVehicleConfigReplicator.this;
		}

		@Override
		public ConfigurationMetadata getNextChunk(VdsSiteController site) {
			if (lastSentSeqNo < maxVehicleConfigSeqNo) {
				VehicleConfigsMetadata configs = createReplicationData(lastSentSeqNo);
				LOG.info("Sending vehicle configs %s-%s (%s) to %s", lastSentSeqNo + 1, configs.maxSeqNo, configs.configs.size(), site.getName());
				// The marker moves to the chunk's maximum, which may be below the global one after
				// trimming, so the next call sends the remainder.
				lastSentSeqNo = configs.maxSeqNo;
				ConfigurationMetadata conf = new ConfigurationMetadata();
				conf.vehicleConfigs = configs;
				return conf;
			}
			return null;

		}

		private VehicleConfigsMetadata createReplicationData(int lastSentSeqNo) {
			VehicleConfigsMetadata vam = new VehicleConfigsMetadata();
			// Starts at the global maximum; trimVehicleList lowers it when it cuts the batch.
			MutableInt maxSeqNo = new MutableInt(maxVehicleConfigSeqNo);
			vam.prevSeqNo = lastSentSeqNo;
			List<VehicleConfigMetadataAndSeqNo> configs = logic.deviceLogic().getAllVehicles().stream()
					.filter(v -> v.getVehicleConfigChangeSequenceNumber() > lastSentSeqNo).map(DeviceController::getVehicleConfigMetadataAndSeqNo)
					.collect(Collectors.toList());
			configs = trimVehicleList(configs, maxSeqNo);
			vam.configs = configs.stream().map(c -> c.vehicleConfig).collect(Collectors.toList());
			vam.maxSeqNo = maxSeqNo.intValue();
			return vam;
		}

		private List<VehicleConfigMetadataAndSeqNo> trimVehicleList(List<VehicleConfigMetadataAndSeqNo> changedVehicles, MutableInt maxSeqNo) {
			// Vehicles are sorted by number and cut at the limit, then the cut is extended so that
			// all vehicles sharing the boundary number stay together. For example, with limit 3
			// and numbers 5,6,6,6,7, the cut moves from 3 to 4, giving 5,6,6,6 and maximum 6. If
			// the extension reaches the end, nothing is cut and the global maximum stays.
			if (changedVehicles.size() > targetMaxRecordsPerMessage) {
				changedVehicles.sort((v1, v2) -> Integer.compare(v1.seqNo, v2.seqNo));
				int cutPos = targetMaxRecordsPerMessage;
				while (cutPos < changedVehicles.size() && changedVehicles.get(cutPos - 1).seqNo == changedVehicles.get(cutPos).seqNo) {
					cutPos++;
				}
				if (cutPos < changedVehicles.size()) {
					// Copies the subList so the returned list is independent of the sorted source
					// list.
					changedVehicles = new ArrayList<>(changedVehicles.subList(0, cutPos));
					maxSeqNo.setValue(changedVehicles.get(cutPos - 1).seqNo);
				}
			}
			return changedVehicles;
		}

	}
}
