/*
 * Nullable gesture power settings: an enable flag, a connection attempt limit and a timeout in
 * seconds.
 */
package com.albenex.pss.manager.json;

public class GesturePowerPolicy
{
	public Boolean enabled;
	public Integer maxConnectAttempts;
	public Integer timeoutSecs;
}
