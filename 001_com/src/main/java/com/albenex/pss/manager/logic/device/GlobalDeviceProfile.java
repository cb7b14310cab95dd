/*
 * Global device settings for restart-on-connection-loss and charging, plus a small hash derived
 * from them.
 */
package com.albenex.pss.manager.logic.device;

public class GlobalDeviceProfile {
	public final Integer connectionLossRestartTimeSecs;
	public final boolean partialCharge;
	public final Integer hash;
	public boolean shutdownWhenCharged;

	public GlobalDeviceProfile(Integer connectionLossRestartTimeSecs, boolean partialCharge, boolean shutdownWhenCharged) {
		this.connectionLossRestartTimeSecs = connectionLossRestartTimeSecs;
		this.partialCharge = partialCharge;
		this.shutdownWhenCharged = shutdownWhenCharged;
		int hash = 0;
		if (partialCharge) {
			hash += 3;
		}
		if (connectionLossRestartTimeSecs != null) {
			hash += 7 * connectionLossRestartTimeSecs;
		}
		if (shutdownWhenCharged) {
			hash += 13;
		}
		// Example: partial charge on, 30 seconds, shutdown off gives 3 + 7*30 = 213. A sum of zero
		// or less yields a null hash.
		this.hash = hash > 0 ? hash % 1000000 : null;
	}
}
