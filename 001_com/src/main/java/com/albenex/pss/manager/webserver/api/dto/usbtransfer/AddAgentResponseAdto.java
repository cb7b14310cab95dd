/*
 * Returns the added agent's fields, plus the id, machineId and status that the add request does
 * not carry.
 */
package com.albenex.pss.manager.webserver.api.dto.usbtransfer;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentStatus;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentType;

import java.util.UUID;

public class AddAgentResponseAdto {
	public UUID id;
	public String friendlyName;
	public String machineName;
	public UUID machineId;
	public UsbTransferAgentType agentType;
	public UsbTransferAgentStatus status;
	public String installedOn;
}
