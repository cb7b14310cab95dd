/*
 * Maps one row of the charge_log table, a timestamped snapshot of a device's system, power and
 * charger state together with battery level, temperature and several duration counters.
 * Persistence annotations sit on the getters, so the provider reads and writes through these
 * accessors rather than the fields. Three transient methods derive yes/no flags from the stored
 * state strings. The device link is loaded lazily through the device_id foreign key.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

/**
 * The device index orders rows by device, then log time, then id, so a range over one device's log
 * times can be served from the index, with id breaking ties between equal timestamps. The second
 * index does the same across all devices, and the third covers a version column that no field in
 * this class declares.
 */
@Entity
@Table(name = "charge_log", indexes = {
		@Index(name = "charge_log_device_idx", columnList = "device_id,logTimestamp,id"),
		@Index(name = "charge_log_timestamp_id_idx", columnList = "logTimestamp,id"),
		@Index(name = "charge_log_version_idx", columnList = "version")
})
public class ChargeEntry extends SerializableReplicatableHibernateEntity {
	private static final long serialVersionUID = -4655947838144110897L;
	
	private String rowType;
	private Device device;
	private Date logTimestamp;
	private Date dataTimestamp;
	private String systemState;
	private String powerState;
	private String chargerState;
	private int battery;
	private double temperature;
	private long uptime;
	private long timeSinceFullyCharged;
	private long tripTime;
	private long timeRecording;
	private long timeSuspended;
	private String shutdownReason;
	private long timeShutdown;

	// No-argument constructor for the persistence provider to instantiate the rows it loads; it is
	// protected so application code goes through the full constructor.
	protected ChargeEntry() { }
	
	public ChargeEntry(String rowType, Device device, Date logTimestamp, Date dataTimestamp, String systemState,
			String powerState, String chargerState, int battery, double temperature, long uptime,
			long timeSinceFullyCharged, long tripTime, long timeRecording, long timeSuspended, String shutdownReason,
			long timeShutdown) {
		this.rowType = rowType;
		this.device = device;
		this.logTimestamp = logTimestamp;
		this.dataTimestamp = dataTimestamp;
		this.systemState = systemState;
		this.powerState = powerState;
		this.chargerState = chargerState;
		this.battery = battery;
		this.temperature = temperature;
		this.uptime = uptime;
		this.timeSinceFullyCharged = timeSinceFullyCharged;
		this.tripTime = tripTime;
		this.timeRecording = timeRecording;
		this.timeSuspended = timeSuspended;
		this.shutdownReason = shutdownReason;
		this.timeShutdown = timeShutdown;
	}

	// String state columns are capped at 128 characters and must be non-null when validated.
	@Column(length = 128)
	@NotNull
	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	@NotNull
	public Date getLogTimestamp() {
		return logTimestamp;
	}

	public void setLogTimestamp(Date logTimestamp) {
		this.logTimestamp = logTimestamp;
	}

	@NotNull
	public Date getDataTimestamp() {
		return dataTimestamp;
	}

	public void setDataTimestamp(Date dataTimestamp) {
		this.dataTimestamp = dataTimestamp;
	}

	@Column(length = 128)
	@NotNull
	public String getSystemState() {
		return systemState;
	}

	public void setSystemState(String systemState) {
		this.systemState = systemState;
	}

	@Column(length = 128)
	@NotNull
	public String getPowerState() {
		return powerState;
	}

	public void setPowerState(String powerState) {
		this.powerState = powerState;
	}

	@Column(length = 128)
	@NotNull
	public String getChargerState() {
		return chargerState;
	}

	public void setChargerState(String chargerState) {
		this.chargerState = chargerState;
	}

	@NotNull
	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	@NotNull
	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	// With a lazy fetch, loading an entry does not load its Device until this association is first
	// used, which needs the session still open. The join column is non-nullable, so every stored
	// entry belongs to a device.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id", nullable = false)
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@NotNull
	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	// Not persisted. This is an exact, case-sensitive match, and a null powerState yields false
	// because equals is called on the literal.
	@Transient
	public boolean isOnBattery() {
		return "battery".equals(powerState);
	}

	@Transient
	public boolean isCharged() {
		return "done".equals(chargerState);
	}

	// This is a substring test, so any system state that contains the word "recording" inside a
	// longer string also counts as recording. Unlike the two flags above, a null systemState would
	// throw here; the @NotNull on its getter is meant to rule that out.
	@Transient
	public boolean isRecording() {
		return systemState.contains("recording");
	}

	@NotNull
	public long getTimeSinceFullyCharged() {
		return timeSinceFullyCharged;
	}

	public void setTimeSinceFullyCharged(long timeSinceFullyCharged) {
		this.timeSinceFullyCharged = timeSinceFullyCharged;
	}

	@NotNull
	public long getTripTime() {
		return tripTime;
	}

	public void setTripTime(long tripTime) {
		this.tripTime = tripTime;
	}

	@NotNull
	public long getTimeRecording() {
		return timeRecording;
	}

	public void setTimeRecording(long timeRecording) {
		this.timeRecording = timeRecording;
	}

	@NotNull
	public long getTimeSuspended() {
		return timeSuspended;
	}

	public void setTimeSuspended(long timeSuspended) {
		this.timeSuspended = timeSuspended;
	}

	@Column(length = 128)
	@NotNull
	public String getShutdownReason() {
		return shutdownReason;
	}

	public void setShutdownReason(String shutdownReason) {
		this.shutdownReason = shutdownReason;
	}

	@NotNull
	public long getTimeShutdown() {
		return timeShutdown;
	}

	public void setTimeShutdown(long timeShutdown) {
		this.timeShutdown = timeShutdown;
	}
}
