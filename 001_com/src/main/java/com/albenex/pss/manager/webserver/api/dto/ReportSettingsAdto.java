/*
 * Gathers the report settings for the web API from three sources: the settings object, the
 * read-only flag given by the caller and the list of custom report schedules.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.Settings;

import java.time.LocalTime;
import java.util.List;
import java.util.stream.Collectors;

public class ReportSettingsAdto {
    //used to transfer the ReportsSettings
    public int reportsAutoDeleteMinAge;
    public LocalTime scheduledReportTime;
    public String pdfAuditLogOrganizationName;
    public boolean readOnly;
    public boolean reportsDownloadAsZip;
    public boolean reportsDownloadAsCsv;
    public List<CustomScheduleAdto> customSchedules;

    public ReportSettingsAdto(Settings settings, boolean readOnly, List<CustomReportSchedule> customReportSchedules) {
        reportsAutoDeleteMinAge = settings.getReportsAutoDeleteMinAge();
        scheduledReportTime = settings.getScheduledReportTime();
        pdfAuditLogOrganizationName = settings.getPdfAuditLogOrganizationName();
        this.readOnly = readOnly;
        // Each schedule is converted first and then filtered on the converted object's isDeleted
        // flag, so deleted schedules never reach the client. An empty input list gives an empty
        // list, while a null list would throw.
        customSchedules
                = customReportSchedules.stream().map(CustomScheduleAdto::new).filter(t -> !t.isDeleted).collect(Collectors.toList());
        reportsDownloadAsZip = settings.isReportsDownloadAsZip();
        reportsDownloadAsCsv = settings.isReportsDownloadAsCsv();
    }
}
