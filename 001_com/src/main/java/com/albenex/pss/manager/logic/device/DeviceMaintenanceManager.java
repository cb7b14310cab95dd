package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.TracingExecutor;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Manager for device maintenance
 */
public class DeviceMaintenanceManager {
    /** executor for scheduled tasks */
    private final TracingExecutor executor;
    /** seconds after midnight for when scheduled device maintenance should be run */
    private final int deviceMaintenanceTimeSeconds;
    /** runnable that executes device maintenance */
    private final Runnable executeDeviceMaintenance;

    /**
     * Create a new DeviceMaintenanceManager
     *
     * @param executor                         executor for scheduled tasks
     * @param scheduleDeviceMaintenanceEnabled if scheduled maintenance is enabled
     * @param deviceMaintenanceHour            hour of day for when scheduled device maintenance should be run
     * @param executeDeviceMaintenance         runnable that executes the device maintenance
     */
    public DeviceMaintenanceManager(TracingExecutor executor,
            boolean scheduleDeviceMaintenanceEnabled,
            int deviceMaintenanceHour,
            Runnable executeDeviceMaintenance) {
        this.executor = executor;
        // For example, an hour of 2 gives 7200 seconds after midnight.
        this.deviceMaintenanceTimeSeconds = deviceMaintenanceHour * 60 * 60;
        this.executeDeviceMaintenance = executeDeviceMaintenance;
        if (scheduleDeviceMaintenanceEnabled) {
            scheduledDeviceMaintenance();
        }
    }

    private void scheduledDeviceMaintenance() {
        long now = DateUtil.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // One second is added so that a run firing exactly at the window start does not schedule
        // itself again for the same instant. It is then scheduled a day later.
        calendar.setTimeInMillis(now + 1000);
        int secondOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) +
                (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);
        int secondsUntilNextWindow = secondsUntilNextWindow(secondOfDay, deviceMaintenanceTimeSeconds);
        // schedule the next device maintenance window; once run, it schedules the following one
        Runnable executeMaintenanceAndReschedule = () -> {
            try {
                executeDeviceMaintenance.run();
            } finally {
                // The next run is scheduled after maintenance returns or throws, so an exception
                // thrown by the maintenance does not stop later runs.
                scheduledDeviceMaintenance();
            }
        };
        executor.schedule("trigger-device-maintenance", executeMaintenanceAndReschedule,
                secondsUntilNextWindow, TimeUnit.SECONDS);
    }

    private static int secondsUntilNextWindow(int secondOfDay, int startOfWindow) {
        final int dayInSeconds = 24 * 60 * 60;
        if (secondOfDay < startOfWindow) {
            return startOfWindow - secondOfDay;
        }
        // At or after the window start, the next run is tomorrow. For example, at 03:00 with a
        // 02:00 window this gives 23 hours.
        return (startOfWindow + dayInSeconds) - secondOfDay;
    }
}
