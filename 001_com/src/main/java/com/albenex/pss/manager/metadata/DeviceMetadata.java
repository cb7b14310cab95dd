/*
 * Identifies one device by its long id, short id, random id and whether it is a source, built from
 * a Device or from raw values, and compares two of them value by value through isSameAs.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.util.StringUtil;

public class DeviceMetadata extends ReferenceableMetadata {

	private String longId;
	private String shortId;
	private int randomId;
	private boolean isSource;
	
	protected DeviceMetadata() {
	}
	
	public DeviceMetadata(Device device) {
		// isSource is true only when the device type is AuditDeviceType.SOURCE; any other type
		// gives false.
		this(device.getLongId(), device.getShortId(), device.getRandomId(), device.getDeviceType() == AuditDeviceType.SOURCE);
	}

	public DeviceMetadata(String longId, String shortId, int randomId, boolean isSource) {
		this.longId     = longId;
		this.shortId    = shortId;
		this.randomId   = randomId;
		this.isSource   = isSource;
	}

	public String  getLongId()   { return longId;   }
	public int     getRandomId() { return randomId; }
	public String  getShortId()  { return shortId;  }
	public boolean isSource()    { return isSource; }

	/**
	 * All four fields must match, strings through StringUtil.areEqual; a null other is never the
	 * same.
	 */
	public boolean isSameAs(DeviceMetadata other) {
		return other != null &&
				StringUtil.areEqual(other.longId,    longId) &&
				StringUtil.areEqual(other.shortId,   shortId) &&
				other.randomId == randomId &&
				other.isSource == isSource;
	}

}
