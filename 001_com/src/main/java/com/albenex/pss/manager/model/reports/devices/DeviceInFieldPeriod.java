/*
 * Specializes DevicePeriod for spans a device spent in the field. It always carries the IN_FIELD
 * state and adds the id and name of the device operator. Ordering and duration come from
 * DevicePeriod.
 */
package com.albenex.pss.manager.model.reports.devices;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class DeviceInFieldPeriod extends DevicePeriod implements Serializable {

    private static final long serialVersionUID = -6237801123682280369L;

    /**
     * Delegates to compareTo inherited from DevicePeriod, so in-field periods sort by start, then
     * end, then state.
     */
    public static Comparator<DeviceInFieldPeriod> DEFAULT_COMPARATOR = new Comparator<DeviceInFieldPeriod>() {
        @Override
        public int compare(DeviceInFieldPeriod dp1, DeviceInFieldPeriod dp2) {
            return dp1.compareTo(dp2);
        }
    };

    private long deviceOperatorId;
    private String deviceOperatorName;

    public DeviceInFieldPeriod() {}

    public DeviceInFieldPeriod(Date startTime, Date endTime,
                               String deviceId, String deviceSerial, String deviceName,
                               String deviceOperatorName, Long deviceOperatorId) {
        super(startTime, endTime, DeviceState.IN_FIELD, deviceId, deviceSerial, deviceName);

        // A null operator name becomes "(unknown)" and a null operator id becomes 0, so the
        // getters never return null for these fields.
        this.deviceOperatorName = deviceOperatorName == null ? "(unknown)" : deviceOperatorName;
        this.deviceOperatorId = deviceOperatorId == null ? 0 : deviceOperatorId;
    }

    public long getDeviceOperatorId() {
        return this.deviceOperatorId;
    }

    public String getDeviceOperatorName() {
        return this.deviceOperatorName;
    }

    @Override
    public String toReportString() {
        // Unlike the base version, this report text leaves out the state, which is always IN_FIELD
        // here.
        return String.format("DeviceInFieldPeriod: %s to %s", this.getStartTime(), this.getEndTime());
    }

    @Override
    public String toString() {
        return String.format("DeviceInFieldPeriod[%s-%s, %s, %s]",
                             getStartTime(), getEndTime(), deviceOperatorName, getState());
    }
}
