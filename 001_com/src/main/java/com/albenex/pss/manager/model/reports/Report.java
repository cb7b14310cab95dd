/*
 * Abstract, serializable base for reports, holding the covered time range, the time of the first
 * log entry and a version number.
 */
package com.albenex.pss.manager.model.reports;

import java.io.Serializable;
import java.util.Date;

public abstract class Report implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActivityType {
        NOT_STARTED,
        RECORDING,
        USER_STOPPED,
        SYSTEM_STOPPED_OK,
        SYSTEM_STOPPED_NO_VIDEO,
        SYSTEM_STOPPED_BATTERY_LOW,
        SYSTEM_STOPPED_OTHER,
        SYSTEM_STOPPED_ERR,
        SYSTEM_STOPPED_USER_SHUTDOWN,
        RESTARTED,
        BATTERY_LOW,
    }

    protected Date startTime;
    protected Date endTime;
    protected Date firstLogEntryTime;
    protected long version;

    /**
     * Leaves every field null or zero, so the millisecond getters would throw until a subclass
     * fills in the times.
     */
    protected Report() {
    }

    /**
     * The first log entry time starts equal to the start time; there is no setter for it here, so
     * only subclasses can change it.
     */
    public Report(Date startTime, Date endTime, long version) {
        this.startTime = startTime;
        this.firstLogEntryTime = startTime;
        this.endTime = endTime;
        this.version = version;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getFirstLogEntryTime() {
        return firstLogEntryTime;
    }

    public long getStartTimeMs() {
        return startTime.getTime();
    }

    public long getEndTimeMs() {
        return endTime.getTime();
    }

    public long getVersion() {
        return version;
    }
}
