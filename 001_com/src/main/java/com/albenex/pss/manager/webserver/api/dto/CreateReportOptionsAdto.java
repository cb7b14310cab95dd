/*
 * Carries the options for creating a report, pairing the lists of report types and custom
 * schedules with the single values for one report.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.reports.ReportType;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public class CreateReportOptionsAdto {
    public List<ReportTypeAdto> reportTypes;
    public ReportType reportType;
    public String name;
    public String args;
    public boolean showAutoCopyFileEnabled;
    /**
     * Dates and time here carry no time zone.
     */
    public LocalDate startDate;
    public LocalDate endDate;
    public List<ReportAutoFieldAdto> autoFields;
    public LocalTime defaultReportTime;
    public List<CustomScheduleAdto> customSchedules;
    public String config;
}
