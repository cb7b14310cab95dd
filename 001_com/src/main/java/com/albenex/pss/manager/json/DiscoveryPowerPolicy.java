/*
 * Nullable discovery power settings; boxed types let an absent value stay null.
 */
package com.albenex.pss.manager.json;

public class DiscoveryPowerPolicy
{
	public Boolean enabled;
	public Integer timeoutSecs;
}
