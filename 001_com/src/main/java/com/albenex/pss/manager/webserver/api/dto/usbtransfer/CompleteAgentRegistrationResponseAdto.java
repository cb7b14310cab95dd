/*
 * Has the same three fields as the completion request: id, machineId and certificate serial
 * number.
 */
package com.albenex.pss.manager.webserver.api.dto.usbtransfer;

import java.util.UUID;

public class CompleteAgentRegistrationResponseAdto {
	public UUID id;
	public UUID machineId;
	public String certificateSerialNumber;
}
