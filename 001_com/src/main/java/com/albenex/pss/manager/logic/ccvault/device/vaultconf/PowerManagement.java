/*
 * Plain holder for shutdown settings: three integer values and a double battery-voltage threshold.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

public class PowerManagement {
	public int stopRecordingAtBase;
	public int systemIdleIgnitionShutdown;
	public int systemForceIgnitionShutdown;
	public double systemBatteryVoltageShutdown;
}
