/*
 * Gathers the fields for creating an evidence item; the three-argument constructor trims the name
 * and source id, copies the device's serial number, and uses the source id as the name when
 * StringUtil reports the name empty.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.util.StringUtil;

public class CreateEvidenceDto {
	public String name;
	public String sourceId;
	public String description;
	public String locationText;
	public String[] tags;
	public String locationWKT;
	public DeviceDto device;

	public CreateEvidenceDto() {
	}
	
	public CreateEvidenceDto(String sourceId, String name, Device device) {
		this.setName(name);
		this.setSourceId(sourceId);
		if (device != null) {
			this.device = new DeviceDto(device);
		}
		if (StringUtil.isEmpty(name)) {
			this.setName(sourceId);
		}
	}
	
	public void setName(String name) {
		// With assertions disabled, a null argument throws NullPointerException at trim instead.
		assert name != null;
		this.name = name.trim();
	}
	
	public void setSourceId(String sourceId) {
		assert sourceId != null;
		this.sourceId = sourceId.trim();
	}
}
