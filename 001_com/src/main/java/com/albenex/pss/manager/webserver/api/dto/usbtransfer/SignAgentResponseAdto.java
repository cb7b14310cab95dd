/*
 * Returns an agent's certificate text with an expiresOn string and the certificate serial number.
 */
package com.albenex.pss.manager.webserver.api.dto.usbtransfer;

import java.util.UUID;

public class SignAgentResponseAdto {
	public UUID id;
	public UUID machineId;
	public String certificate;
	public String expiresOn;
	public String certificateSerialNumber;

}
