package com.albenex.devAgent;

import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;

/**
 * Supplies a device's custom status: it creates DTOs and status objects, detects changed fields
 * between two statuses, and copies status into a DTO.
 */
public interface DevAgentCustomStatusHandler {
	ExternalAgentDeviceDto createDto();
	Object createCustomStatus();
	boolean haveFieldsChanged(Object oldStatus, Object newStatus);
	void copyStatusToDto(ExternalAgentDeviceDto dto, Object sourceDevice, Object targetDevice);
}
