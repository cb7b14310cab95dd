/*
 * Immutable holder of the four strings given at construction, with equals and hashCode based on
 * all four values, so two instances holding the same strings compare equal and hash alike; any
 * field may be null.
 */
package com.albenex.devAgentComms.impl;

public class DcCommsServerInfo {

	public final String agentServer;
	public final String agentApiKey;
	public final String agentApiSecret;
	public final String locationOpaque;

	public DcCommsServerInfo(String agentServer, String agentApiKey, String agentApiSecret, String locationOpaque) {
		this.agentServer = agentServer;
		this.agentApiKey = agentApiKey;
		this.agentApiSecret = agentApiSecret;
		this.locationOpaque = locationOpaque;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field is folded in with multiplier 31 and a null field adds 0; the field order is
		// fixed, so equal objects get the same hash.
		result = prime * result + ((agentApiKey == null) ? 0 : agentApiKey.hashCode());
		result = prime * result + ((agentApiSecret == null) ? 0 : agentApiSecret.hashCode());
		result = prime * result + ((agentServer == null) ? 0 : agentServer.hashCode());
		result = prime * result + ((locationOpaque == null) ? 0 : locationOpaque.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of a subclass is never equal to
		// this one.
		if (getClass() != obj.getClass())
			return false;
		DcCommsServerInfo other = (DcCommsServerInfo) obj;
		// Two nulls count as equal; fields are compared in turn and the first difference returns
		// false.
		if (agentApiKey == null) {
			if (other.agentApiKey != null)
				return false;
		} else if (!agentApiKey.equals(other.agentApiKey))
			return false;
		if (agentApiSecret == null) {
			if (other.agentApiSecret != null)
				return false;
		} else if (!agentApiSecret.equals(other.agentApiSecret))
			return false;
		if (agentServer == null) {
			if (other.agentServer != null)
				return false;
		} else if (!agentServer.equals(other.agentServer))
			return false;
		if (locationOpaque == null) {
			if (other.locationOpaque != null)
				return false;
		} else if (!locationOpaque.equals(other.locationOpaque))
			return false;
		return true;
	}
}
