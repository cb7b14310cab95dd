/*
 * Counts, for one device, the low-battery shutdowns that come soon after an undock at full charge,
 * and packs the count into a fleet battery health row. The audit entries are read in time order,
 * starting one battery-life threshold before the shutdown search start, so an undock just before
 * the window can still pair with a shutdown inside it. An undock showing 100% starts a run, and a
 * live-stream recorder event ends it. Each shutdown inside the window that comes less than the
 * threshold after that undock adds one. shouldIncludeInReport selects visible VB_400 and VB_400N
 * devices.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

class FleetBatteryHealthReportAnalysisHelper {
    /**
     * Event types fetched by the query; DEVICE_DOCK is among them but, in the scan, neither starts
     * nor ends a run.
     */
    private static final AuditEntry.EventType[] INCLUDE_EVENT_TYPES = new AuditEntry.EventType[]{
        AuditEntry.EventType.DEVICE_UNDOCK_POOL,
        AuditEntry.EventType.DEVICE_UNDOCK_MASS,
        AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED,
        AuditEntry.EventType.DEVICE_UNDOCK_MANUAL,
        AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT,
        AuditEntry.EventType.DEVICE_DOCK,
        AuditEntry.EventType.RECORDER_EVENT,
        AuditEntry.EventType.DEVICE_LOW_BATTERY_SHUTDOWN
    };

    /**
     * Undock types that can start a run once the entry also shows full charge.
     */
    private static final List<AuditEntry.EventType> RELEVANT_UNDOCK = List.of(
        AuditEntry.EventType.DEVICE_UNDOCK_POOL,
        AuditEntry.EventType.DEVICE_UNDOCK_MASS,
        AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED,
        AuditEntry.EventType.DEVICE_UNDOCK_MANUAL,
        AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT
    );

    static FleetBatteryHealthReportRow calculateRow(DeviceController deviceController,
                                                    Logic logic,
                                                    Duration batteryLifeThreshold,
                                                    int minCountThreshold,
                                                    Date startShutdownSearchDate,
                                                    Date endDate) {
        AuditLocation location = deviceController.getDevice().getLocation();
        // With an 8-hour threshold and a search start at midnight, undocks are read from 16:00 the
        // previous day; a threshold whose seconds exceed int range throws ArithmeticException in
        // toIntExact.
        Date startUndockSearchDate = DateUtil.nSecondsBefore(
            startShutdownSearchDate,
            Math.toIntExact(batteryLifeThreshold.toSeconds()),
            TimeZone.getDefault(),
            Locale.getDefault());

        int count = calculateLowBatteryEvents(logic, deviceController.getDevice(), batteryLifeThreshold, startUndockSearchDate, startShutdownSearchDate, endDate);
        // Counts below minCountThreshold are reported as 0: with a threshold of 3, a count of 2
        // gives 0 and a count of 3 gives 3.
        return new FleetBatteryHealthReportRow(
            deviceController.getSerialNumber(),
            deviceController.getDisplayId(),
            Long.toString(deviceController.getId()),
            location.getDisplayName(),
            location.getBasestation().getDisplayName(),
            count >= minCountThreshold ? count : 0);
    }

    private static int calculateLowBatteryEvents(Logic logic, Device device, Duration batteryLifeThreshold, Date startUndockDate, Date startShutdownSearchDate, Date endDate) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            AuditEntryFilter filter = filterFor(device, startUndockDate, endDate);

            AtomicInteger eventCount = new AtomicInteger(0);
            AtomicReference<Date> lastUndocked = new AtomicReference<>();
            // TIME_ASC matters because lastUndocked carries state from one entry to the next.
            ctxt.db.auditEntries.process(
                filter,
                AuditEntryDao.AuditOrder.TIME_ASC,
                null,
                false,
                (entry) -> {
                    // A later full-charge undock replaces the earlier one, so time is measured
                    // from the latest one; an undock below 100% falls through and leaves the
                    // current run in place.
                    if (isRelevantUndock(entry)) {
                        lastUndocked.set(entry.getTimestamp());
                    } else if (lastUndocked.get() != null) {
                        if (isHighBatteryUsageEvent(entry)) {
                            // After a live stream, shutdowns are ignored until the next
                            // full-charge undock.
                            lastUndocked.set(null);
                        } else if (shouldRecordAsExhaustionEvent(entry, lastUndocked.get(), startShutdownSearchDate, batteryLifeThreshold)) {
                            eventCount.incrementAndGet();
                        }
                    }
                });
            return eventCount.get();
        }
    }

    private static AuditEntryFilter filterFor(Device device, Date startUndockDate, Date endDate) {
        return new AuditEntryFilter.Builder(null)
            .setStart(startUndockDate.toInstant())
            .setEnd(endDate.toInstant())
            .setDevice(device)
            .setIncludeEventTypes(INCLUDE_EVENT_TYPES)
            .build();
    }

    /**
     * The comparison is strict: with an 8-hour threshold, a shutdown 7h59m after the undock counts
     * and one at exactly 8h00m does not.
     */
    private static boolean shouldRecordAsExhaustionEvent(AuditEntry entry, Date lastUndocked, Date startShutdownSearchDate, Duration batteryLifeThreshold) {
        return isBatteryShutdownEvent(entry) &&
            DateUtil.isOnOrAfter(entry.getTimestamp(), startShutdownSearchDate) &&
            DateUtil.secondsElapsed(lastUndocked, entry.getTimestamp()) < batteryLifeThreshold.getSeconds();
    }

    private static boolean isRelevantUndock(AuditEntry entry) {
        return RELEVANT_UNDOCK.contains(entry.getEventType()) &&
            isFullyCharged(entry);
    }

    private static boolean isFullyCharged(AuditEntry entry) {
        // An exact, case-sensitive substring match, so "[bat: 99%]" or different spacing does not
        // start a run.
        return entry.getText().contains("[bat: 100%]");
    }

    private static boolean isBatteryShutdownEvent(AuditEntry event) {
        return event.getEventType().equals(AuditEntry.EventType.DEVICE_LOW_BATTERY_SHUTDOWN);
    }

    private static boolean isHighBatteryUsageEvent(AuditEntry event) {
        // The match ignores case but needs the trailing space after "live stream"; recorder events
        // with empty text never match.
        return AuditEntry.EventType.RECORDER_EVENT.equals(event.getEventType()) &&
            StringUtil.isNotEmpty(event.getText()) &&
            event.getText().toLowerCase().contains("live stream ");
    }

    static boolean shouldIncludeInReport(DeviceController device) {
        return device.isVisible() &&
            (device.getAuditDeviceType().equals(AuditDeviceType.VB_400N) || device.getAuditDeviceType().equals(AuditDeviceType.VB_400));
    }

}
