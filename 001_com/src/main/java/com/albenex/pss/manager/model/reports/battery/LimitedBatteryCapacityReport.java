/*
 * Collects charge entries after an audit entry and checks them for limited battery capacity.
 * analyse walks the entries in insertion order, taking differences of the recording, suspended and
 * shutdown counters between neighbours. Standby and shutdown time are weighted by device-type
 * ratios and divided by a temperature coefficient to get an effective time in use. If that stays
 * below the device type's record time, a LimitedBatteryCapacityAnalysis is built; otherwise the
 * result is null. Because deltas come from neighbouring entries, the order in which entries are
 * added decides the result.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.reports.Report;
import com.albenex.pss.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LimitedBatteryCapacityReport extends Report {
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 7600432016099267737L;

    private final AuditEntry        auditEntry;
    private final List<ChargeEntry> chargeEntries = new LinkedList<ChargeEntry>();

    public LimitedBatteryCapacityReport(AuditEntry auditEntry) {
        this.auditEntry = auditEntry;
        startTime = auditEntry.getTimestamp();
    }

    public void addEntry(ChargeEntry entry) {
        chargeEntries.add(entry);
    }

    public void addEntries(List<ChargeEntry> entries) {
        chargeEntries.addAll(entries);
    }

    public AuditEntry getAuditEntry() {
        return auditEntry;
    }

    public LimitedBatteryCapacityAnalysis analyse() {
        LimitedBatteryCapacityAnalysis analysis = null;

        // Both ratios depend only on the device type, so they are read once before the loop.
        double timeRatio = BatteryAuditReportHandler.batteryAuditUtil.timeRatio(auditEntry.getAffectedDevice().getDeviceType());
        double shutdownRatio = BatteryAuditReportHandler.batteryAuditUtil.shutdownRatio(auditEntry.getAffectedDevice().getDeviceType());

        // An empty list skips all work and returns null.
        if (!chargeEntries.isEmpty()) {
            long totalRecordTime = 0;
            long totalStandbyTime = 0;
            long totalShutdownTime = 0;
            long effectiveTimeInUse = 0;
            ChargeEntry lastEntry = null;
            // Counts non-trip entries after the first; a second one discards the whole report.
            int nonTripCount = 0;

            Iterator<ChargeEntry> iter = chargeEntries.iterator();
            while (iter.hasNext()) {
                ChargeEntry entry = iter.next();
                // The first entry only serves as the baseline for the next delta.
                if (lastEntry != null) {
                    if (entry.getTripTime() != -1L) {
                        long timeRecording = entry.getTimeRecording() - lastEntry.getTimeRecording();
                        long timeStandby = entry.getTimeSuspended() - lastEntry.getTimeSuspended();
                        long timeShutdown = entry.getTimeShutdown() - lastEntry.getTimeShutdown();
                        // Shutdown time is divided by the coefficient for temperature 0, while
                        // standby and recording use the entry's own temperature. For example,
                        // standby 1000 s at ratio 0.1 plus recording 300 s, with a coefficient of
                        // 1.0, adds 400.
                        long timeInUse = (long) ((timeShutdown * shutdownRatio) / BatteryAuditReportHandler.batteryAuditUtil.temperatureChargeConsumptionCoefficient(0));
                        timeInUse += (long) (((timeStandby * timeRatio) + timeRecording) / BatteryAuditReportHandler.batteryAuditUtil
                                .temperatureChargeConsumptionCoefficient(entry.getTemperature()));

                        // Totals are overwritten with the raw counter values of the latest trip
                        // entry, not summed from the deltas.
                        totalRecordTime = entry.getTimeRecording();
                        totalStandbyTime = entry.getTimeSuspended();
                        totalShutdownTime = entry.getTimeShutdown();
                        effectiveTimeInUse += timeInUse;
                    } else {
                        nonTripCount++;
                        if (nonTripCount > 1) {
                            // Returns at once, so any later entries are never examined.
                            return null; // reports with more than one non-trip entry are discarded
                        }
                    }
                }
                lastEntry = entry;
            }

            // An analysis needs at least one non-zero total and an effective time in use below the
            // device type's record time.
            if ((totalRecordTime > 0 || totalStandbyTime > 0 || totalShutdownTime > 0)
                    && (effectiveTimeInUse < BatteryAuditReportHandler.batteryAuditUtil.getRecordTimeSeconds(auditEntry.getAffectedDevice()
                            .getDeviceType()))) {
                LOG.trace("device = " + auditEntry.getAffectedDevice().getId() + " : totalRecordTime = " + totalRecordTime
                        + " : totalStandbyTime = " + totalStandbyTime + " : effectiveTimeInUse = " + effectiveTimeInUse);
                // Battery time uses the same ratios but no temperature. The correction is time in
                // use divided by battery time: 400 / 500 gives 0.8.
                long effectiveBatteryTime = (long) ((totalStandbyTime * timeRatio) + (totalShutdownTime * shutdownRatio) + totalRecordTime);
                double temperatureCorrection = 0;
                // Guards against division by zero, which would leave the correction at 0.
                if (effectiveBatteryTime != 0) {
                    temperatureCorrection = (double) effectiveTimeInUse / (double) effectiveBatteryTime;
                }
                analysis = new LimitedBatteryCapacityAnalysis(auditEntry.getAffectedDevice(), auditEntry.getTimestamp(), totalStandbyTime,
                        totalRecordTime, totalShutdownTime, effectiveBatteryTime, temperatureCorrection);
            }
        }

        // Null when no entry qualified or the capacity condition was not met.
        return analysis;
    }
}
