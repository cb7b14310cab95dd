/*
 * Holds backup settings as one unit: mode, interval, avoid-busy-times flag and how long to keep
 * backups in days and hours. The fields are set only in the constructor and have no setters, so an
 * instance does not change after it is built.
 */
package com.albenex.pss.manager.model;

public class BackupSettings {
	private Settings.BackupMode backupMode;
	private long backupInterval;
	private boolean backupAvoidBusyTimes;
	private int backupRetainDays;
	private int backupRetainHours;

	public BackupSettings(final Settings.BackupMode backupMode, final long backupInterval, final boolean backupAvoidBusyTimes, final int backupRetainDays,
			final int backupRetainHours) {
		this.backupMode = backupMode;
		this.backupInterval = backupInterval;
		this.backupAvoidBusyTimes = backupAvoidBusyTimes;
		this.backupRetainDays = backupRetainDays;
		this.backupRetainHours = backupRetainHours;
	}

	public Settings.BackupMode getBackupMode() {
		return backupMode;
	}

	public long getBackupInterval() {
		return backupInterval;
	}

	public boolean getBackupAvoidBusyTimes() {
		return backupAvoidBusyTimes;
	}

	public int getBackupRetainDays() {
		return backupRetainDays;
	}

	public int getBackupRetainHours() {
		return backupRetainHours;
	}
}
