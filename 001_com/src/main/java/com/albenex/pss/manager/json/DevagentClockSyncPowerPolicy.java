/*
 * Carries an optional enable flag and maximum age in seconds for clock sync; the fields are boxed,
 * so either may be null.
 */
package com.albenex.pss.manager.json;

public class DevagentClockSyncPowerPolicy {
	
	public Boolean enabled;
	public Integer maxAgeSecs;
	
}
