/*
 * Wraps the feature names a device reports and answers, for each known feature, whether its name
 * appears in the list. Each query builds a list view over the array and checks membership by
 * exact, case-sensitive string match. It also treats a list with no names other than "upgrade" and
 * "heartbeat" as recovery mode. The array can only be set through empty() or by writing the
 * private field directly.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.util.CollectionUtil;

import java.io.Serializable;
import java.util.Arrays;

public class InterfaceVersion implements Serializable
{
	private static final long serialVersionUID = 318738987041940126L;
	/**
	 * Must be non-null for the is* queries, since each one wraps it with Arrays.asList on every
	 * call.
	 */
	private String[] features; // e.g.: ["bluetooth", "wifi", "touchAssign"]

	protected InterfaceVersion()
	{
	}
	
	/**
	 * Gives an instance with a zero-length feature array, so every is* feature query returns false
	 * instead of throwing.
	 */
	public static InterfaceVersion empty()
	{
		InterfaceVersion empty = new InterfaceVersion();
		empty.features = new String[0];
		return empty;
	}

	@Override
	public String toString()
	{
		// Example output: "InterfaceVersion features=[wifi, ip]"; a null array prints as
		// "features=null".
		return String.format("%s features=%s", getClass().getSimpleName(), Arrays.toString(features));
	}

	public boolean isBluetoothSupported()
	{
		// Matching uses String.equals, so "Bluetooth" or "bluetooth " would not count; the same
		// holds for every query below.
		return Arrays.asList(features).contains("bluetooth"); //$NON-NLS-1$
	}

	public boolean isWifiSupported()
	{
		return Arrays.asList(features).contains("wifi"); //$NON-NLS-1$
	}

	public boolean isIpSupported()
	{
		return Arrays.asList(features).contains("ip"); //$NON-NLS-1$
	}

	public boolean isPingSupported()
	{
		return Arrays.asList(features).contains("ping"); //$NON-NLS-1$
	}

	public boolean isUpgradeSupported()
	{
		return Arrays.asList(features).contains("upgrade"); //$NON-NLS-1$
	}

	public boolean isCapsConfigurationSupported()
	{
		return Arrays.asList(features).contains("caps_configuration"); //$NON-NLS-1$
	}

	public boolean isTouchAssignSupported()
	{
		return Arrays.asList(features).contains("touchAssign"); //$NON-NLS-1$
	}

	public boolean isBatteryStatusSupported()
	{
		return Arrays.asList(features).contains("batteryStatus"); //$NON-NLS-1$
	}

	public boolean isRtspSupported()
	{
		return Arrays.asList(features).contains("rtsp"); //$NON-NLS-1$
	}

	public boolean isBoardOptionsSupported()
	{
		return Arrays.asList(features).contains("board_options"); //$NON-NLS-1$
	}

	public boolean isReAssignSupported()
	{
		return Arrays.asList(features).contains("reAssign"); //$NON-NLS-1$
	}

	public boolean isHeartbeatSupported()
	{
		return Arrays.asList(features).contains("heartbeat"); //$NON-NLS-1$
	}

	public boolean isDiscoveryConfigSupported()
	{
		return Arrays.asList(features).contains("discovery_config"); //$NON-NLS-1$
	}

	public boolean isDevagentConfigSupported()
	{
		return Arrays.asList(features).contains("devagent_config"); //$NON-NLS-1$
	}

	public boolean isClockSyncSupported()
	{
		return Arrays.asList(features).contains("clock_sync"); //$NON-NLS-1$
	}

	/**
	 * The device is taken to be in recovery mode when it reports no features other than "upgrade" and "heartbeat".
	 */
	public boolean isRecoveryMode()
	{
		return CollectionUtil.subtract(Arrays.asList(features), Arrays.asList("upgrade", "heartbeat")).isEmpty(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
