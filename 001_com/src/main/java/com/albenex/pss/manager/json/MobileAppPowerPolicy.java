/*
 * Nullable power settings for a mobile app connection; the class is marked deprecated.
 */
package com.albenex.pss.manager.json;

@Deprecated(since = "V14.5.0")
public class MobileAppPowerPolicy
{
	public Boolean onWhenConnected;
	public Integer disconnectionTimeoutSecs;
	public Integer connectionLostTimeoutSecs;
}
