/*
 * Rebuilds a device's history from its audit log as a sequence of state periods, plus battery-low
 * and in-field periods, and stores them in a DeviceReport. create builds the report and a private
 * parser, has Logic feed matching audit entries into the parser's process method, then calls
 * finish. process maps each entry's type and upper-cased text to a DeviceState and opens or closes
 * the side periods. startNewEntry closes the open state period and links it to the audit entry
 * that began it. finish closes whatever is still open at the end time, then trims or drops
 * anything that ends before the start time.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.reports.AuditReportEntry;
import com.albenex.pss.manager.model.reports.devices.DevicePeriod.DeviceState;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeviceReportParser {
    /**
     * Event types left out of the query; package-visible so the handler's size estimate counts
     * devices with the same filter.
     */
    static final AuditEntry.EventType[] IGNORED_EVENTS = { AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED,
            AuditEntry.EventType.RECORDER_UPDATE_CLOCK, AuditEntry.EventType.RECORDER_FILE_DIGEST,
    };

    private static final String PRERECORDING = "PRE-RECORD";
    /**
     * Milliseconds in 24 hours, used for the look-back before startTime.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Text prefixes, matched after upper-casing, that open a battery-low period; while one is
     * open, further matches are ignored.
     */
    private static final String[] BATTERY_LOW_WARNINGS = { "BATTERY LEVEL LOW", "BATTERY LEVEL CRITICAL",
            "BATTERY LEVEL NEAR EMPTY", };

    /**
     * Prefixes that close an open battery-low period, so a start-up, shutdown or docking also ends
     * it.
     */
    private static final String[] BATTERY_OK_MESSAGES = { "BATTERY LEVEL OKAY", "START UP", "SHUT DOWN", "AT BASE", };

    /**
     * The parser must be built before the query because its constructor clears the report's period
     * lists. finish must come after the query, because periods still open after the last entry are
     * only closed and trimmed there.
     */
    public static DeviceReport create(Date startTime, Date endTime, long version, Device device, Logic logic) {
        DeviceReport report = new DeviceReport(device.getLongId(), device.getSerialNumber(), device.getDisplayId(),
                startTime, endTime, version);
        DeviceEntryParser parser = new DeviceEntryParser(report, startTime, endTime);

        // fetch a day's worth of events before the report start date to work out the
        // state at the start of the report; earlier periods are trimmed in finish().
        Date fetchTime = new Date(startTime.getTime() - ONE_DAY);
        logic.findAuditReportEntries(fetchTime, endTime, device, IGNORED_EVENTS, parser);
        parser.finish();
        return report;
    }

    /**
     * Holds the running state for one device while entries arrive one at a time through process.
     */
    private static class DeviceEntryParser implements QueryResultProcessor<AuditEntry> {
        private final DeviceReport report;
        private final String deviceId;
        private final String deviceSerial;
        private final String deviceName;
        private final Date startTime, endTime;

        private List<DevicePeriod> periods;
        private List<AuditReportEntry> entries;
        /**
         * Last period already added to periods; compared by identity so a reopened period is not
         * added twice.
         */
        private DevicePeriod previous;
        /**
         * Open period, added to periods only when another state replaces it or in finish.
         */
        private DevicePeriod currentPeriod;
        /**
         * Entry that opened currentPeriod; null for the initial UNKNOWN period, which therefore
         * gets no audit entry.
         */
        private AuditEntry currentPeriodAuditEntry;
        /**
         * The entry before the one being processed; fillInState dates a state back to it.
         */
        private AuditEntry lastEntry;
        /**
         * Holds the entry currently being processed; setState dates new periods from it.
         */
        private AuditEntry nextEntry;

        private List<DevicePeriod> lowBats;
        private DevicePeriod currentLowBat = null;
        /**
         * Counts only battery-related stops inside [startTime, endTime), so the look-back day does
         * not add to it.
         */
        private int batteryFailCount = 0;

        private List<DeviceInFieldPeriod> inFields;
        /**
         * First in-field entry since the last AT BASE event, or null when no stay is open.
         */
        private AuditReportEntry inFieldEvent;

        /**
         * Clears the report's own period lists and fills them in place, while audit entries go
         * into a new list handed to the report. The first period starts as UNKNOWN at startTime.
         */
        public DeviceEntryParser(DeviceReport report, Date startTime, Date endTime) {
            this.report = report;
            this.deviceId = report.getDeviceId();
            this.deviceSerial = report.getDeviceSerial();
            this.deviceName = report.getDeviceName();
            this.startTime = startTime;
            this.endTime = endTime;
            this.periods = report.getPeriods();
            this.periods.clear();
            this.entries = new ArrayList<>();
            report.setAuditEntries(entries);
            this.lowBats = report.getBatteryLowPeriods();
            this.lowBats.clear();
            this.inFields = report.getInFieldPeriods();
            this.inFields.clear();
            this.currentPeriod = new DevicePeriod(startTime, DeviceState.UNKNOWN, deviceId, deviceSerial, deviceName);
        }

        @Override
        public void process(AuditEntry entry) {
            AuditEntry.EventType type = entry.getEventType();
            // Locale.ROOT keeps the upper-casing independent of the default locale, so matches
            // against the upper-case literals give the same result on any machine.
            String upperText = entry.getText().toUpperCase(Locale.ROOT);
            // Half-open range: an entry at exactly endTime is outside it.
            boolean inReportRange = !entry.getTimestamp().before(startTime) && entry.getTimestamp().before(endTime);

            // Shifts the window before any state change so setState and fillInState see this entry
            // and the one before it.
            lastEntry = nextEntry;
            nextEntry = entry;

            if (type == AuditEntry.EventType.RECORDER_USER_START) {
                setState(DeviceState.RECORDING);
            } else if (type == AuditEntry.EventType.RECORDER_PRE_RECORD_USER_START) {
                setState(DeviceState.PRERECORDING);
            } else if (type == AuditEntry.EventType.RECORDER_SYSTEM_START) {
                // A system start whose text mentions pre-recording counts as pre-recording; any
                // other counts as recording.
                if (upperText.contains(PRERECORDING)) {
                    setState(DeviceState.PRERECORDING);
                } else {
                    setState(DeviceState.RECORDING);
                }

            } else if (type == AuditEntry.EventType.RECORDER_USER_STOP) {
                setState(DeviceState.USER_STOPPED);
            } else if (type == AuditEntry.EventType.RECORDER_PRE_RECORD_USER_STOP) {
                setState(DeviceState.USER_STOPPED);
            } else if (type == AuditEntry.EventType.RECORDER_SYSTEM_STOP) {
                // Stop reasons are tested in order, so text naming several takes the first match;
                // an unmatched reason falls to SYSTEM_STOPPED_OTHER.
                if (upperText.contains("MAX RECORDING TIME") || upperText.contains("MAX FILE SIZE REACHED")) {
                    setState(DeviceState.SYSTEM_STOPPED_OK);
                } else if (upperText.contains("NO VIDEO")) {
                    setState(DeviceState.SYSTEM_STOPPED_NO_VIDEO);
                } else if (upperText.contains("BATTERY TOO LOW")) {
                    if (inReportRange) {
                        batteryFailCount++;
                    }
                    setState(DeviceState.SYSTEM_STOPPED_BATTERY_LOW);
                } else if (upperText.contains("SHUTTING DOWN")) {
                    setState(DeviceState.SYSTEM_STOPPED_USER_SHUTDOWN);
                } else {
                    setState(DeviceState.SYSTEM_STOPPED_OTHER);
                }
            } else if (type == AuditEntry.EventType.RECORDER_USER_REVIEW) {
                setState(DeviceState.USER_PLAYBACK);
            } else if (type == AuditEntry.EventType.RECORDER_EVENT) {

                // This chain and the next are separate, so a text matching both opens a failure
                // period and then another period at the same timestamp.
                if (upperText.contains("SYSTEM FAILURE") || upperText.contains("SOFT WATCHDOG TIMEOUT")) {
                    setState(DeviceState.SYSTEM_FAILURE);
                } else if (upperText.startsWith("RESTART")) {
                    setState(DeviceState.SYSTEM_FAILURE);
                }

                if (upperText.contains("SHUT DOWN")) {
                    if (currentPeriod.getState().isBatteryFail()) {
                        // battery fail already handled
                        setState(DeviceState.SYSTEM_SHUTDOWN_LOW_BATTERY);
                    } else {
                        setState(DeviceState.USER_SHUTDOWN);
                    }
                } else if (upperText.contains("BATTERY LEVEL NEAR EMPTY; SHUTTING DOWN")) {
                    if (inReportRange) {
                        batteryFailCount++;
                    }
                    setState(DeviceState.SYSTEM_SHUTDOWN_LOW_BATTERY);
                } else if (upperText.contains("START UP")) {
                    // While in SYSTEM_FAILURE a start-up changes nothing, leaving the failure
                    // period open until some other state arrives.
                    if (currentPeriod.getState() != DeviceState.SYSTEM_FAILURE) {
                        if (currentPeriod.getState().isShutdown()) {
                            setState(DeviceState.USER_STARTUP);
                        } else {
                            // start up without a shutdown: mark a failure from the previous entry
                            fillInState(DeviceState.SYSTEM_FAILURE);
                        }
                    }
                } else if (upperText.contains("AT BASE")) {
                    setState(DeviceState.AT_BASE);
                    if (inFieldEvent != null) {
                        // A zero-length stay, where AT BASE has the in-field timestamp, is not
                        // recorded, but the open in-field entry is still cleared.
                        if (inFieldEvent.getTimestamp().getTime() - nextEntry.getTimestamp().getTime() != 0) {
                            DeviceInFieldPeriod period = new DeviceInFieldPeriod(inFieldEvent.getTimestamp(),
                                    nextEntry.getTimestamp(), deviceId, deviceSerial, deviceName,
                                    inFieldEvent.getDeviceOperatorName(), inFieldEvent.getDeviceOperatorId());
                            inFields.add(period);
                        }
                        inFieldEvent = null;
                    }
                } else if (upperText.contains("MEDIA FULL")) {
                    setState(DeviceState.SYSTEM_STOPPED_MEDIA_FULL);
                } else if (currentPeriod.getState() == DeviceState.NOT_STARTED
                        && upperText.contains("CHARGER NOT PRESENT")) {
                    // Charger removal while NOT_STARTED becomes USER_STOPPED, and charger
                    // connection while USER_STOPPED goes back to NOT_STARTED; these are reached
                    // only if no earlier test in the chain matched.
                    setState(DeviceState.USER_STOPPED);
                } else if (currentPeriod.getState() == DeviceState.USER_STOPPED
                        && upperText.contains("CHARGER PRESENT")) {
                    setState(DeviceState.NOT_STARTED);
                }

                // Battery tracking runs for every recorder event whatever the state chain above
                // did; an OK message closes the period at that entry's time.
                if (currentLowBat == null && StringUtil.startsWithOneOf(upperText, BATTERY_LOW_WARNINGS)) {
                    currentLowBat = new DevicePeriod(entry.getTimestamp(), null, DeviceState.BATTERY_LOW, deviceId,
                            deviceSerial, deviceName);
                    lowBats.add(currentLowBat);
                } else if (currentLowBat != null && StringUtil.startsWithOneOf(upperText, BATTERY_OK_MESSAGES)) {
                    currentLowBat.complete(entry.getTimestamp());
                    currentLowBat = null;
                }
            } else if (type == AuditEntry.EventType.RECORDER_IN_FIELD) {
                if (currentPeriod.getState() != DeviceState.SYSTEM_FAILURE) {
                    setState(DeviceState.NOT_STARTED);
                }
                // Repeated in-field entries keep the first, so the stay runs from the earliest one
                // until AT BASE.
                if (inFieldEvent == null) {
                    inFieldEvent = new AuditReportEntry(entry);
                }
            } else if (type == AuditEntry.EventType.DEVICE_DOCK || type == AuditEntry.EventType.DEVICE_CONNECT) {
                // Docking or connecting changes the state but leaves an open in-field stay open;
                // only an AT BASE recorder event closes it.
                setState(DeviceState.AT_BASE);
            }
        }

        /**
         * Repeats the closing step of startNewEntry with endTime as the cut-off, then closes any
         * open battery-low or in-field period at endTime and trims everything to the report range.
         */
        public void finish() {
            report.setBatteryFailCount(batteryFailCount);
            currentPeriod.complete(endTime);
            if (currentPeriod != previous) {
                periods.add(currentPeriod);
                if (currentPeriodAuditEntry != null) {
                    AuditReportEntry reportAuditEntry = new AuditReportEntry(currentPeriodAuditEntry);
                    reportAuditEntry.setPeriod(currentPeriod);
                    entries.add(reportAuditEntry);
                }
            }
            if (currentLowBat != null) {
                currentLowBat.complete(endTime);
            }
            if (inFieldEvent != null) {
                DeviceInFieldPeriod period = new DeviceInFieldPeriod(inFieldEvent.getTimestamp(), endTime, deviceId,
                        deviceSerial, deviceName, inFieldEvent.getDeviceOperatorName(),
                        inFieldEvent.getDeviceOperatorId());
                inFields.add(period);
            }

            // Trimming runs after the open periods are closed, since capDevicePeriods reads each
            // end time.
            capDevicePeriods(lowBats);
            capDevicePeriods(inFields);
            capDevicePeriods(periods);

            // Audit entries from the look-back day are dropped; an entry at exactly startTime is
            // kept.
            entries.removeIf(entry -> entry.getTimestamp().before(startTime));

        }

        /**
         * Removes periods ending before startTime and clips the start of those that overlap it.
         * For example, with startTime at midnight, 23:00–02:00 becomes 00:00–02:00, and a period
         * ending at 23:30 is removed. A period ending exactly at startTime is kept with zero
         * length.
         */
        private void capDevicePeriods(Collection<? extends DevicePeriod> periods) {
            Iterator<? extends DevicePeriod> it = periods.iterator();
            while (it.hasNext()) {
                DevicePeriod period = it.next();
                if (period.getEndTime().before(startTime)) {
                    it.remove();
                } else if (period.getStartTime().before(startTime)) {
                    period.setStartTime(startTime);
                }
            }
        }

        private void setState(DeviceState state) {
            // Starts the new state at the time of the entry being processed.
            startNewEntry(state, nextEntry.getTimestamp());
        }

        private void fillInState(DeviceState state) {
            // Backdates the state to the previous entry; on the very first entry there is none, so
            // the current one is used.
            startNewEntry(state, lastEntry != null ? lastEntry.getTimestamp() : nextEntry.getTimestamp());
        }

        private void startNewEntry(DeviceState state, Date time) {
            // Example: a max-time stop at 10:30:00.000 then a system start at 10:30:00.600 falls
            // inside the window. The stop period is dropped and the recording period before it is
            // reopened; as its state matches, it simply runs on.
            if ((state == DeviceState.PRERECORDING || state == DeviceState.RECORDING)
                    && (currentPeriod.getState() == DeviceState.SYSTEM_STOPPED_OK
                            || currentPeriod.getState() == DeviceState.SYSTEM_STOPPED_OTHER)
                    && previous != null && currentPeriod != previous
                    && currentPeriod.getStartTimeMs() >= time.getTime() - 1000) {
                // a system stop followed by a start within a second continues the previous period
                currentPeriod = previous;
            }

            // A state equal to the open period's is ignored, so repeated events do not split it.
            if (state != currentPeriod.getState()) {
                currentPeriod.complete(time);
                // A reopened period is already in periods, so only a fresh one is added, with a
                // copy of its opening entry linked to it.
                if (currentPeriod != previous) {
                    periods.add(currentPeriod);
                    if (currentPeriodAuditEntry != null) {
                        AuditReportEntry reportAuditEntry = new AuditReportEntry(currentPeriodAuditEntry);
                        reportAuditEntry.setPeriod(currentPeriod);
                        entries.add(reportAuditEntry);
                    }
                }
                previous = currentPeriod;
                currentPeriod = new DevicePeriod(time, state, deviceId, deviceSerial, deviceName);
                // The triggering entry is kept so it can be linked once this period closes.
                currentPeriodAuditEntry = nextEntry;
            }
        }
    }
}
