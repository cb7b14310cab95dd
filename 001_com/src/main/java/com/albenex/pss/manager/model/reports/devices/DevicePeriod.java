/*
 * Models a span of time in which a device was in one DeviceState, together with the device's id,
 * serial and name. The duration in milliseconds is kept in step with the start and end through the
 * constructors, setStartTime and complete, and is 0 while the end is null. Periods sort by start,
 * then end, then state. The overlap helpers measure how many milliseconds this period shares with
 * another period or with a window.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;

public class DevicePeriod implements Serializable, Comparable<DevicePeriod> {

    private static final long serialVersionUID = 5165355568410697423L;

    public static Comparator<DevicePeriod> DEFAULT_COMPARATOR = new Comparator<DevicePeriod>() {
            @Override
            public int compare(DevicePeriod dp1, DevicePeriod dp2) {
                return dp1.compareTo(dp2);
            }
        };

    /**
     * The private sets below group states so callers can ask whether a state means recording is
     * being attempted, the device is shut down, or the battery failed. compareTo relies on the
     * declaration order of the constants.
     */
    public enum DeviceState {
        NOT_STARTED,
            RECORDING,
            PRERECORDING,
            USER_STOPPED,
            SYSTEM_STOPPED_OK,
            SYSTEM_STOPPED_NO_VIDEO,
            SYSTEM_STOPPED_BATTERY_LOW,
            SYSTEM_STOPPED_OTHER,
            SYSTEM_STOPPED_ERR,
            SYSTEM_STOPPED_USER_SHUTDOWN ,
            BATTERY_LOW,
            IN_FIELD,
            UNKNOWN,
            SYSTEM_SHUTDOWN_LOW_BATTERY,
            AT_BASE,
            USER_SHUTDOWN,
            USER_PLAYBACK,
            USER_STARTUP,
            SYSTEM_STOPPED_MEDIA_FULL,
            SYSTEM_FAILURE;

        private static final EnumSet<DeviceState> TRYING_TO_RECORD =
            EnumSet.of(PRERECORDING, RECORDING, SYSTEM_STOPPED_OK, SYSTEM_STOPPED_NO_VIDEO,
                       SYSTEM_STOPPED_BATTERY_LOW, SYSTEM_STOPPED_OTHER, SYSTEM_STOPPED_ERR, SYSTEM_FAILURE);

        private static final EnumSet<DeviceState> SHUTDOWN_STATES =
            EnumSet.of(UNKNOWN, SYSTEM_SHUTDOWN_LOW_BATTERY, SYSTEM_SHUTDOWN_LOW_BATTERY, USER_SHUTDOWN);

        private static final EnumSet<DeviceState> BATTERY_FAIL_STATES =
            EnumSet.of(SYSTEM_SHUTDOWN_LOW_BATTERY, SYSTEM_STOPPED_BATTERY_LOW);

        public boolean isTryingToRecord() {
            return TRYING_TO_RECORD.contains(this);
        }

        public boolean isShutdown() {
            return SHUTDOWN_STATES.contains(this);
        }

        public boolean isBatteryFail() {
            return BATTERY_FAIL_STATES.contains(this);
        }
    }

    private String deviceId;
    private String deviceSerial;
    private String deviceName;

    private DeviceState state;
    private Date startTime;
    private Date endTime;
    private long duration;


    public DevicePeriod() {}

    public DevicePeriod(Date startTime, DeviceState state,
                        String deviceId, String deviceSerial, String deviceName) {
        // A period given only a start time is a single instant: its end equals its start, so its
        // duration is 0.
        this(startTime, startTime, state, deviceId, deviceSerial, deviceName);
    }

    public DevicePeriod(Date startTime, Date endTime, DeviceState state,
                        String deviceId, String deviceSerial, String deviceName) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;

        this.deviceId = deviceId;
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;

        // With a null end the duration stays at its default of 0. Otherwise it is end minus start
        // in milliseconds; for example, 09:00 to 09:30 gives 1,800,000.
        if (endTime != null) this.duration = endTime.getTime() - startTime.getTime();
    }

    @Override
    public String toString() {
        return String.format("DevicePeriod[%s-%s, %s]", startTime, endTime, state);
    }

    public void setStartTime(Date timestamp) {
        this.startTime = timestamp;
        updateDuration();
    }

    public void complete(Date endTime) {
        this.endTime = endTime;
        updateDuration();
    }

    private void updateDuration() {
        // Recomputed on every change to start or end, so getDuration never returns a stale value.
        // An open period reports 0.
        this.duration = endTime == null ? 0 : endTime.getTime() - startTime.getTime();
    }

    public String toReportString() {
        return String.format("DevicePeriod: %s to %s, %s", this.startTime, this.endTime, this.state);
    }

    public boolean startsAfter(DevicePeriod period) {
        // True when this period starts after the other one ends, as decided by DateUtil.isAfter.
        return DateUtil.isAfter(this.getStartTime(), period.getEndTime());
    }

    public boolean endsBefore (DevicePeriod period) {
        return DateUtil.isBefore(this.getEndTime(), period.getStartTime());
    }

    public long getOverlap(DevicePeriod period) {
        return getOverlap(period.getStartTime(), period.getEndTime());
    }

    /**
     * Gives the milliseconds shared by this period, the given period and the window from s2 to e2.
     * The first block takes the later of the two starts and returns 0 if one range ends before the
     * other begins. The second block takes the earlier end, and the last call intersects the
     * result with this period. For example, with period 10:00–12:00, window 11:00–13:00 and this
     * period 10:30–11:30, s is 11:00, e is 12:00, and the result is 30 minutes.
     */
    public long getOverlap(DevicePeriod period, Date s2, Date e2) {
        Date s1 = period.getStartTime();
        Date e1 = period.getEndTime();

        Date s, e;

        if (DateUtil.isBefore(s1, s2)) {
            if (DateUtil.isBefore(e1, s2)) return 0;
            else s = s2;
        } else {
            if (DateUtil.isBefore(e2, s1)) return 0;
            else s = s1;
        }

        if (DateUtil.isBefore(e1, e2)) {
            e = e1;
        } else {
            e = e2;
        }

        return getOverlap(s, e);
    }

    public long getOverlap(Date periodStart, Date periodEnd) {
        // The later start and the earlier end bound the intersection, and a negative gap is
        // clamped to 0. For example, this period 10:00–11:00 against 10:30–12:00 gives 1,800,000
        // ms. Both this period and the window need non-null end times here.
        long start = Math.max(this.getStartTimeMs(), periodStart.getTime());
        long end = Math.min(this.getEndTimeMs(), periodEnd.getTime());

        return Math.max(0, end-start);
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public Date getEndTime () {
        return this.endTime;
    }

    public long getStartTimeMs() {
        return this.getStartTime().getTime();
    }

    public long getEndTimeMs() {
        return this.getEndTime().getTime();
    }

    public long getDuration() {
        return this.duration;
    }

    public DeviceState getState() {
        return this.state;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public int compareTo(DevicePeriod other) {
        // Ties on the start time fall through to the end time, then to the state's declaration
        // order. Both compared periods must have non-null start and end times.
        int result = this.startTime.compareTo(other.startTime);

        if (result == 0) result = endTime.compareTo(other.endTime);
        if (result == 0) result = state.compareTo(other.state);

        return result;
    }

    public boolean isInField() {
        return this.state == DeviceState.IN_FIELD;
    }

    public boolean isLowBattery() {
        return this.state == DeviceState.BATTERY_LOW;
    }
}
