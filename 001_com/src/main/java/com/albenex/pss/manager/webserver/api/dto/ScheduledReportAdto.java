/*
 * Carries a scheduled report between the web API and the server: its definition, its next run time
 * and period end, and the latest job produced for it. The full constructor copies the stored
 * schedule and works out the next run time. createStatus goes through ScheduledReport.makeAdto and
 * then adds a message. validate checks a definition received from the client and returns false at
 * the first rule it breaks.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class ScheduledReportAdto {
    //used to transfer the ScheduledReport

    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    public Long id;
    public Date creationTime;
    public LocalDateTime nextPeriodEnd;
    public Date nextRunTime;
    public String message;

    public String allowedActions;
    public Long latestReportId;
    public Date latestReportRunTime;
    public boolean showDownloadUrl;

    public String name;
    public ReportType type;
    public String config;
    public boolean enabled;
    public TimePeriod frequency;
    public TimePeriod reportPeriod;
    public Integer freqDayOfWeek;
    public Integer freqDayOfMonth;
    public String autoCopyFilePath;
    public boolean autoCopyEnabled;
    public LocalTime reportTime;
    public int maxOldReports;
    public CustomScheduleNameAdto customSchedule;

    public ScheduledReportAdto() {
    }

    public ScheduledReportAdto(ScheduledReport scheduledReport, LocalTime scheduledTime, ReportJob latestReport, String allowedActions, boolean showDownloadUrl, String fsPath) {
        id = scheduledReport.getId();
        name = scheduledReport.getName();
        type = scheduledReport.getType();
        config = scheduledReport.getConfig();
        enabled = scheduledReport.isEnabled();
        if (scheduledReport.getCustomReportSchedule() != null) {
            customSchedule = new CustomScheduleNameAdto(scheduledReport.getCustomReportSchedule());
        }
        frequency = scheduledReport.getFrequency();
        reportPeriod = scheduledReport.getReportPeriod();
        freqDayOfWeek = scheduledReport.getFreqDayOfWeek();
        freqDayOfMonth = scheduledReport.getFreqDayOfMonth();
        creationTime = scheduledReport.getCreationTime();
        nextPeriodEnd = scheduledReport.getNextPeriodEnd();
        // calculateJobRunTime is given the scheduled time of day. Its local date-time result is
        // placed in the system default zone and converted to the Date that is sent out.
        nextRunTime = Date.from(scheduledReport.calculateJobRunTime(scheduledTime).atZone(ZoneId.systemDefault()).toInstant());
        this.allowedActions = allowedActions;
        this.showDownloadUrl = showDownloadUrl;
        // autoCopyFilePath comes from the caller's path argument, not from the schedule.
        autoCopyFilePath = fsPath;
        maxOldReports = scheduledReport.getMaxOldReports();
        // Runs last, so the latest-report fields follow the job passed in even when it is null.
        updateLatestJob(latestReport);
    }

    /**
     * A null job clears both latest-report fields, so calling this with null removes any earlier
     * job's id and time.
     */
    public void updateLatestJob(ReportJob latestReport) {
        if (latestReport != null) {
            latestReportId = latestReport.getId();
            latestReportRunTime = latestReport.getCreationTime();
        } else {
            latestReportId = null;
            latestReportRunTime = null;
        }
    }

    public static ScheduledReportAdto createStatus(ScheduledReport target, ReportJob latestReport, String message, LocalTime scheduledReportTime, String allowedActions) {
        // Status updates hide the download URL and pass no file-system path.
        ScheduledReportAdto ret = ScheduledReport.makeAdto(target, latestReport, scheduledReportTime, allowedActions, false, null);
        ret.message = message;
        return ret;
    }

    /**
     * Requires frequency and type to be non-null, and also reportPeriod for non-custom or ranged
     * types, or a NullPointerException follows. creation true adds the day checks that apply only
     * to new schedules. For example, a weekly frequency with freqDayOfWeek 0 fails on creation but
     * passes those checks on update.
     */
    public boolean validate(boolean creation) {
        if (creation) {
            // Days of the week run from 1 to 7, and null is rejected.
            if (frequency.getPeriod() == TimePeriod.Period.WEEK && (freqDayOfWeek == null || freqDayOfWeek < 1 || freqDayOfWeek > 7)) {
                //week-based schedules (i.e. weekly) must have a defined day of week
                return false;
            }
            // Accepts 1 to 31 for any month, so 31 is not rejected here even for a thirty-day
            // month.
            if (frequency.getPeriod() == TimePeriod.Period.MONTH && (freqDayOfMonth == null || freqDayOfMonth < 1 || freqDayOfMonth > 31)) {
                //month-based schedules (i.e. monthly) must have a defined day of month
                return false;
            }
        }
        // The allowed range is 0 to 1000 inclusive; 1001 or -1 fails.
        if (maxOldReports < 0 || maxOldReports > 1000) {
            return false;//out of range
        }
        // Custom-schedule frequencies skip both quantity checks, so their quantities may be zero
        // or negative.
        if (frequency.getPeriod() != TimePeriod.Period.CUSTOM_SCHEDULE) {
            if (frequency.getQuantity() <= 0) {
                return false;//invalid frequency quantity
            }
            // Operator precedence groups this as (ranged and quantity <= 0) or (not ranged and
            // quantity > 0). A ranged type with period quantity 0 fails. A type without a range
            // fails with quantity 1 and passes with quantity 0.
            if ((type.hasDateRange) && reportPeriod.getQuantity() <= 0 ||
                    (!type.hasDateRange) && reportPeriod.getQuantity() > 0) {
                return false;//invalid report period quantity (must be greater than 0 for range, or 0 for no range)
            }
        }
        // This check also runs for custom schedules. A ranged type with an hourly report period
        // must leave reportTime null, while a set time with a daily period passes.
        if (type.hasDateRange && reportPeriod.getPeriod() == TimePeriod.Period.HOUR && reportTime != null) {
            return false;//a report time is not allowed with an hourly report period
        }
        try {
            // Only the syntax is checked: the parsed object is discarded. ReportConfigAdto
            // declares no fields, so Gson ignores the members of any well-formed object, and a
            // null config returns null without throwing.
            GSON.fromJson(config, ReportConfigAdto.class);
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return true;
    }
}
