/*
 * Carries one device profile's name, family, uuid, global version, priority and configuration
 * string between a DeviceProfile model and metadata. The constructor copies from the model;
 * updateProfile copies back, but replaces the configuration with the JSON that
 * cleanupConfiguration rebuilds. The constants number replication compatibility levels, with
 * REPLICATION_COMPAT_VERSION naming the newest.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;

import java.util.UUID;

public class DeviceProfileMetadata {

	static public final int REPLICATION_6_4_1_COMPAT_VERSION  = 2;
	static public final int REPLICATION_11_1_COMPAT_VERSION   = 3;
	static public final int REPLICATION_14_0_0_COMPAT_VERSION = 4;
	static public final int REPLICATION_14_2_0_COMPAT_VERSION = 5;
	static public final int REPLICATION_15_0_0_COMPAT_VERSION = 6;
	static public final int REPLICATION_15_1_11_COMPAT_VERSION = 7;
	static public final int REPLICATION_15_2_COMPAT_VERSION = 8;
	static public final int REPLICATION_16_0_COMPAT_VERSION = 9;
	static public final int REPLICATION_16_2_COMPAT_VERSION = 10;
	static public final int REPLICATION_17_3_COMPAT_VERSION = 11;
	static public final int REPLICATION_24_3_COMPAT_VERSION = 12;
	static public final int REPLICATION_25_2_COMPAT_VERSION = 13;
	static public final int REPLICATION_25_4_COMPAT_VERSION = 14;
	/**
	 * Aliases the highest constant, 14, so code reading it follows whichever constant it is set
	 * to.
	 */
	static public final int REPLICATION_COMPAT_VERSION = REPLICATION_25_4_COMPAT_VERSION;

	public String name;
	public DeviceProfileFamily family;
	public UUID uuid;
	public int globalVersion;
	public int priority;
	public String configuration;

	protected DeviceProfileMetadata() {
	}

	public DeviceProfileMetadata(DeviceProfile p) {
		this.name = p.getName();
		this.family = p.getFamily();
		this.uuid = p.getUuid();
		this.globalVersion = p.getGlobalVersion();
		this.priority = p.getPriority();
		this.configuration = p.getConfiguration();
	}


	/**
	 * Overwrites all six model fields, uuid included, so p takes this metadata's identity as well
	 * as its content.
	 */
	public void updateProfile(DeviceProfile p) {
		p.setName(name);
		p.setFamily(family);
		p.setUuid(uuid);
		p.setGlobalVersion(globalVersion);
		p.setPriority(priority);
		p.setConfiguration(cleanupConfiguration()); // must validate configuration
	}

	/**
	 * Parses the stored string with DeviceProfileConfiguration.fromString; when that returns null,
	 * the default configuration for this.family is used, and either way the result is serialized
	 * again with toJsonString. Example: a configuration that fromString cannot turn into an object
	 * stores the family default's JSON rather than the stored text.
	 */
	private String cleanupConfiguration() {
		DeviceProfileConfiguration config = DeviceProfileConfiguration.fromString(this.configuration);
		if (config == null) {
			config = DeviceProfileConfiguration.getDefault(this.family);
		}
		return config.toJsonString();
	}
}
