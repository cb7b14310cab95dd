/*
 * Carries the four caller-supplied fields for adding an agent: friendlyName, agent type, machine
 * name and installedOn text.
 */
package com.albenex.pss.manager.webserver.api.dto.usbtransfer;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentType;

public class AddAgentRequestAdto {
	public String friendlyName;
	public UsbTransferAgentType agentType;
	public String machineName;
	public String installedOn;
}
