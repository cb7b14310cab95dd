/*
 * Names an agent by id and machineId and carries its csr string.
 */
package com.albenex.pss.manager.webserver.api.dto.usbtransfer;

import java.util.UUID;

public class SignAgentRequestAdto {
	public UUID id;
	public UUID machineId;
	public String csr;
}
