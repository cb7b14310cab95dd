/*
 * Copies one charge log entry into a read-only record, replacing the entry's device with the
 * DeviceMetadata that the MetadataBuilder produces for it. All fields are private and only the
 * constructor assigns them. Each value is then exposed through its own getter.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.ChargeEntry;

import java.util.Date;

public class ChargeEntryMetadata {
    
    private String rowType;
    
    private DeviceMetadata device;
    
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

    /**
     * Leaves every reference null and every numeric field at 0.
     */
    protected ChargeEntryMetadata() {}
    
    /**
     * Every value is copied straight from the entry without conversion. The only exception is
     * device, which goes through the builder. Changing a ChargeEntry getter's type therefore
     * requires the matching field here to change too.
     */
    public ChargeEntryMetadata(ChargeEntry chargeEntry, MetadataBuilder metadataBuilder) {
        this.rowType = chargeEntry.getRowType();
        // The device is not held directly. The builder supplies its metadata form, which is the
        // same route other metadata classes here use for related objects.
        this.device = metadataBuilder.getDeviceMetadata(chargeEntry.getDevice());
        this.logTimestamp = chargeEntry.getLogTimestamp();
        this.dataTimestamp = chargeEntry.getDataTimestamp();
        this.systemState = chargeEntry.getSystemState();
        this.powerState = chargeEntry.getPowerState();
        this.chargerState = chargeEntry.getChargerState();
        // Battery is an int while temperature is a double, so battery values are whole numbers and
        // temperature keeps fractions.
        this.battery = chargeEntry.getBattery();
        this.temperature = chargeEntry.getTemperature();
        // The duration-like values are all stored as long, in whatever units ChargeEntry reports.
        this.uptime = chargeEntry.getUptime();
        this.timeSinceFullyCharged = chargeEntry.getTimeSinceFullyCharged();
        this.tripTime = chargeEntry.getTripTime();
        this.timeRecording = chargeEntry.getTimeRecording();
        this.timeSuspended = chargeEntry.getTimeSuspended();
        // shutdownReason is a free string copied as-is, so it may be null when the entry has none.
        this.shutdownReason = chargeEntry.getShutdownReason();
        this.timeShutdown = chargeEntry.getTimeShutdown();
    }

    /**
     * The getters below return the stored values unchanged. The two Date getters hand back the
     * same Date objects that were taken from the entry.
     */
    public String getRowType() {
        return rowType;
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public Date getLogTimestamp() {
        return logTimestamp;
    }

    public Date getDataTimestamp() {
        return dataTimestamp;
    }

    public String getSystemState() {
        return systemState;
    }

    public String getPowerState() {
        return powerState;
    }

    public String getChargerState() {
        return chargerState;
    }

    public int getBattery() {
        return battery;
    }

    public double getTemperature() {
        return temperature;
    }

    public long getUptime() {
        return uptime;
    }

    public long getTimeSinceFullyCharged() {
        return timeSinceFullyCharged;
    }

    public long getTripTime() {
        return tripTime;
    }

    public long getTimeRecording() {
        return timeRecording;
    }

    public long getTimeSuspended() {
        return timeSuspended;
    }

    public String getShutdownReason() {
        return shutdownReason;
    }

    public long getTimeShutdown() {
        return timeShutdown;
    }
    
    
}
