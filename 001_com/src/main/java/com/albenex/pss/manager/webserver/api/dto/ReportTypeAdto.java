/*
 * Describes one report type for the web API. It carries the type's text name plus flags copied
 * from the type: CSV output, device-only, CVM-only or incident-only use, and which hourly or
 * minute-based scheduling it supports.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.reports.ReportType;

public class ReportTypeAdto {

    public final ReportType reportType;
    public final String name;
    public final boolean isCsv;
    public final boolean isDevice;
    public final boolean isCvm;
    public final boolean isIncident;
    public final boolean isVisible;
    public final boolean supportsHourlyPeriod;
    public final boolean supportsHourlyFrequency;
    public final boolean supportsFrequencyInMinutes;

    public ReportTypeAdto(ReportType reportType, InitSettings init) {
        this.reportType = reportType;
        name = reportType.toString();
        isCsv = reportType.isCsv;
        isCvm = reportType.cvmOnly;
        // Visibility is the only value that depends on the init settings passed in; the other
        // flags come from the type alone.
        isVisible = reportType.isVisible(init);
        isDevice = reportType.deviceOnly;
        isIncident = reportType.incidentOnly;
        supportsHourlyPeriod = reportType.supportsHourlyPeriod();
        supportsHourlyFrequency = reportType.supportsHourlyFrequency();
        supportsFrequencyInMinutes = reportType.supportsFrequencyInMinutes();
    }
}
