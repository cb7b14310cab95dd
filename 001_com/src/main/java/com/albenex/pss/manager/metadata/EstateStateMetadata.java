/*
 * Groups device, dock controller and basestation state snapshots into one message, with flags for
 * a full set and a version.
 */
package com.albenex.pss.manager.metadata;

import java.util.List;

public class EstateStateMetadata {

	static public final int VERSION = 1;

	public Boolean                        full;
	public Integer                        version;
	public List<DeviceStateMetadata>      devices;
	public List<DockControllerStateMetadata> dcs;
	public List<BasestationStateMetadata>         basestations;

	/**
	 * full set to true always makes it non-empty, even with no entries; otherwise it is empty only
	 * when all three lists are null or empty.
	 */
	public boolean isEmpty() {
		return (full == null || !full) && 
				(devices == null || devices.isEmpty()) &&
				(dcs     == null || dcs.isEmpty()) &&
				(basestations == null || basestations.isEmpty());
	}
}
