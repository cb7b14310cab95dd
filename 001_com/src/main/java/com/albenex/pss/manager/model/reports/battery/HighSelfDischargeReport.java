/*
 * Groups charge entries around one low-voltage entry. That entry sets the inherited startTime and
 * is the only input analyse uses, copying its device, timestamp, battery level and time since full
 * charge into a HighSelfDischargeAnalysis.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.reports.Report;

import java.util.LinkedList;
import java.util.List;

public class HighSelfDischargeReport extends Report {
    private static final long serialVersionUID = -741614223250204308L;

    private final ChargeEntry       lowVoltageEntry;
    /**
     * Insertion order is kept by the list, so entries appear in the order they were added.
     */
    private final List<ChargeEntry> chargeEntries = new LinkedList<ChargeEntry>();

    public HighSelfDischargeReport(ChargeEntry lowVoltageEntry) {
        this.lowVoltageEntry = lowVoltageEntry;
        startTime = lowVoltageEntry.getLogTimestamp();
    }

    /**
     * A new analysis object is built on every call from the low-voltage entry alone.
     */
    public HighSelfDischargeAnalysis analyse() {
        return new HighSelfDischargeAnalysis(lowVoltageEntry.getDevice(), lowVoltageEntry.getLogTimestamp(), lowVoltageEntry.getBattery(),
                lowVoltageEntry.getTimeSinceFullyCharged());
    }

    public ChargeEntry getLowVoltageEntry() {
        return lowVoltageEntry;
    }

    public void addEntry(ChargeEntry entry) {
        chargeEntries.add(entry);
    }

    public void addEntries(List<ChargeEntry> entries) {
        chargeEntries.addAll(entries);
    }

}
