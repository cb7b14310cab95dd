/*
 * Names an agent by id and machineId and carries its certificate serial number.
 */
package com.albenex.pss.manager.webserver.api.dto.usbtransfer;

import java.util.UUID;

public class CompleteAgentRegistrationRequestAdto {
	public UUID id;
	public UUID machineId;
	public String certificateSerialNumber;
}
