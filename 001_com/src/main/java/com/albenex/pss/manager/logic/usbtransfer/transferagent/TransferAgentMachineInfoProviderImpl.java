/*
 * Derives a machine's id from its name alone, so the same name always maps to the same UUID.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class TransferAgentMachineInfoProviderImpl implements TransferAgentMachineInfoProvider {

	@Override
	public MachineInfo getMachineInfo(final String machineName) throws TransferAgentException {
		// Null or empty input is rejected before any hashing.
		if (machineName == null || machineName.isEmpty()) {
			throw new TransferAgentException("Undefined machine name");
		}

		return new MachineInfo(machineName, generateId(machineName));
	}

	private static UUID generateId(final String value) {
		// The name's MD5 hex string is encoded as UTF-8 and passed to nameUUIDFromBytes, which
		// hashes it again with MD5 into a version 3 UUID.
		return UUID.nameUUIDFromBytes(DigestUtils.md5Hex(value).getBytes(StandardCharsets.UTF_8));
	}

}
