/*
 * Resolves a machine name and a UUID from a string the caller supplies, failing with
 * TransferAgentException.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.UUID;

public interface TransferAgentMachineInfoProvider {

	public record MachineInfo(String name, UUID id) {
	}

	MachineInfo getMachineInfo(String accessCode) throws TransferAgentException;

}
