/*
 * Keeps transfer agent data in two maps for the life of the process. Pending configurations are
 * keyed by username and found by scanning for their registration code; agents are keyed by id.
 * Saving a configuration for a username replaces that user's earlier one, so each user has at most
 * one stored code.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgent;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TransferAgentInMemoryRepository implements TransferAgentRepository {

	private final HashMap<String, TransferAgentConfiguration> agentConfigs = new HashMap<>();

	private final HashMap<UUID, UsbTransferAgent> agentCache = new HashMap<>();

	@Override
	public boolean hasRegistrationCode(final String value) {
		// Scans every stored configuration, comparing its code with value through
		// StringUtil.areEqual.
		return this.agentConfigs.entrySet().stream().anyMatch(x -> StringUtil.areEqual(x.getValue().registrationCode(), value));
	}

	@Override
	public TransferAgentConfiguration getAgentConfigByRegistrationCode(final String registrationCode) {
		// The lookup and the read run under one lock, so a save or delete from another thread
		// cannot fall between them.
		synchronized (this.agentConfigs) {
			String username = this.getUsernameByRegistrationCode(registrationCode);
			return username != null ? this.agentConfigs.get(username) : null;
		}
	}

	@Override
	public void saveAgentConfig(final String username, final TransferAgentConfiguration config) {
		synchronized (this.agentConfigs) {
			this.agentConfigs.put(username, config);
		}
	}

	@Override
	public void deleteAgentConfigByRegistrationCode(final String registrationCode) {
		synchronized (this.agentConfigs) {
			String username = this.getUsernameByRegistrationCode(registrationCode);
			if (username != null) {
				this.agentConfigs.remove(username);
			}
		}
	}

	@Override
	public UsbTransferAgent createAgent(final UsbTransferAgent entity) throws TransferAgentException {
		// A duplicate id raises TransferAgentAlreadyExistsException and leaves the stored agent
		// unchanged.
		if (this.agentCache.containsKey(entity.id())) {
			throw new TransferAgentAlreadyExistsException("USB Transfer Agent identified by '" + entity.id() + "' already exists");
		}

		this.agentCache.put(entity.id(), entity);

		return entity;
	}

	@Override
	public UsbTransferAgent findAgent(final UUID id) {
		return this.agentCache.get(id);
	}

	@Override
	public void updateAgent(final UsbTransferAgent entity) {
	}

	@Override
	public boolean deleteAgent(final UUID id) {
		if (!this.agentCache.containsKey(id)) {
			return false;
		}
		this.agentCache.remove(id);
		return true;
	}

	/**
	 * Returns the first matching username, or null when none matches. If two users hold the same
	 * code, which one comes first depends on HashMap iteration order.
	 */
	private String getUsernameByRegistrationCode(final String registrationCode) {
		return this.agentConfigs.entrySet().stream().filter(x -> StringUtil.areEqual(x.getValue().registrationCode(), registrationCode)).map(Map.Entry::getKey).findFirst()
				.orElse(null);
	}

}
