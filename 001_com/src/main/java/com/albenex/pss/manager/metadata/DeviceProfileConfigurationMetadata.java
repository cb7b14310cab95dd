/*
 * Bundles the current and legacy device profiles, timecode track and streaming server settings and
 * several device behaviour flags into one hashed configuration element, bound for XML through JAXB
 * annotations and for JSON through Gson names. The public constructor stores every value, sorts
 * both profile lists by uuid, and only then calls recomputeHash, so the hash is computed with all
 * fields set and over uuid-sorted lists.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.google.gson.annotations.SerializedName;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@XmlRootElement()
public class DeviceProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
	
	/**
	 * In XML the list is wrapped and each entry is written as "profile"; in JSON this list uses
	 * the key "profiles2", while the key "profiles" belongs to the legacy list.
	 */
	@XmlElementWrapper
	@XmlElement(name="profile")
	@SerializedName("profiles2")
	private List<DeviceProfileMetadata> profiles;
	/**
	 * required = false on the element; in JSON this list is read and written under "profiles".
	 */
	@XmlElementWrapper
	@XmlElement(name="legacyProfiles", required = false)
	@SerializedName("profiles")
	private List<LegacyDeviceProfileMetadata> legacyProfiles;

	@XmlElement
	private TimecodeTrackConfigAdto timecodeTrackConfig;

	@XmlElement
	private DevagentConfigurationAdto streamingServerConfig;
	
	@XmlElement
	private boolean partialChargeBattery;
	private boolean deviceExpectConnectivityOnCharger;
	private int     deviceConnectionLossRestartTime;
	private String  bluetoothMacRange;
	
	@XmlElement
	private boolean downloadOldestFilesFirst;

	@XmlElement
	private boolean shutdownWhenCharged;

	private String vehicleAdminPassword;

	protected DeviceProfileConfigurationMetadata() { 
	}

	/**
	 * Both lists are stored as passed, not copied, so the sorts below reorder the caller's own
	 * lists.
	 */
	public DeviceProfileConfigurationMetadata(List<DeviceProfileMetadata> profiles,
			List<LegacyDeviceProfileMetadata> legacyProfiles,
			TimecodeTrackConfigAdto timecodeTrackConfig,
			DevagentConfigurationAdto streamingServerConfig,
			boolean partialChargeBattery,
			boolean deviceExpectConnectivityOnCharger,
			int deviceConnectionLossRestartTime,
			String bluetoothMacRange,
			boolean downloadOldestFilesFirst, 
			String vehicleAdminPassword, 
			boolean shutdownWhenCharged) {
		this.profiles = profiles;
		this.legacyProfiles = legacyProfiles;
		this.timecodeTrackConfig = timecodeTrackConfig;
		this.streamingServerConfig = streamingServerConfig;
		this.partialChargeBattery = partialChargeBattery;
		this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
		this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
		this.bluetoothMacRange = bluetoothMacRange;
		this.downloadOldestFilesFirst = downloadOldestFilesFirst;
		this.vehicleAdminPassword = vehicleAdminPassword;
		this.shutdownWhenCharged = shutdownWhenCharged;
		// A null list is skipped and stays null; an empty one sorts to itself.
		if (this.profiles != null) {
			// Orders by UUID.compareTo, so a null uuid throws NullPointerException;
			// Collections.sort is stable, so entries with equal uuids keep their relative order.
			Collections.sort(this.profiles, new Comparator<DeviceProfileMetadata>() {

				@Override
				public int compare(DeviceProfileMetadata o1, DeviceProfileMetadata o2) {
					return o1.uuid.compareTo(o2.uuid);
				}});
		}
		if (this.legacyProfiles != null) {
			Collections.sort(this.legacyProfiles, new Comparator<LegacyDeviceProfileMetadata>() {

				@Override
				public int compare(LegacyDeviceProfileMetadata o1, LegacyDeviceProfileMetadata o2) {
					return o1.uuid.compareTo(o2.uuid);
				}});
		}
		// Runs last so the hash covers the sorted lists and every assigned field.
		recomputeHash();
	}
	
	public List<DeviceProfileMetadata> getProfiles() 			                { return profiles; }
	public List<LegacyDeviceProfileMetadata> getLegacyProfiles() { return legacyProfiles; }
	public TimecodeTrackConfigAdto getTimecodeTrackConfig() 					{ return timecodeTrackConfig; }
	public DevagentConfigurationAdto getStreamingServerConfig() 		{ return streamingServerConfig; }
	public boolean getPartialChargeBattery() 									{ return partialChargeBattery; }
	public boolean isDeviceExpectConnectivityOnCharger() 		{ return deviceExpectConnectivityOnCharger; }
	public int  getDeviceConnectionLossRestartTime() 				{ return deviceConnectionLossRestartTime; }
	public String getBluetoothMacRange() 									      { return bluetoothMacRange; }
	public boolean getDownloadOldestFilesFirst() 							{ return downloadOldestFilesFirst; }
	public String getVehicleAdminPassword()							{ return vehicleAdminPassword; }
	public boolean isShutdownWhenCharged() { return shutdownWhenCharged; }

}
