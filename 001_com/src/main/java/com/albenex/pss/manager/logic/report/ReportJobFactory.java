/*
 * Builds ReportJob objects for one-time requests and for scheduled reports. For each job it works
 * out the calendar dates covered, an optional exact instant range of data, the report time and a
 * display name. Each public method first computes the dates. It then computes an instant range
 * only when the report type has a precalculated data range, and passes everything to ReportJob,
 * either directly or through createReportJob. Scheduled dates are anchored on the schedule's next
 * period end, and the last reported day is the day before it. Instant ranges are converted in the
 * system default zone and end one microsecond before the next period would start.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.CustomScheduleDatePair;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.CreateReportOptionsAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public class ReportJobFactory {
    private final ReportNameGenerator reportNameGenerator = new ReportNameGenerator();

    /**
     * Covers whole days from startDate to endDate inclusive, with each day starting at the default
     * report time; the auto-copy path is always null here.
     */
    public ReportJob createOneTimeDayBasedReport(CreateReportOptionsAdto options, UiBundle.Accessor uiBundle) {
        Range<Instant> dataRange
                = calculateDataRangeOrNullForDayBasedReport(options.startDate,
                        options.endDate, options.defaultReportTime,
                        options.reportType);
        // A null or empty user-supplied name falls back to a generated one, and the generator is
        // called only in that case.
        String reportName = Optional.ofNullable(options.name).filter(n -> !n.isEmpty())
                .orElseGet(() -> createReportName(options.reportType, options.startDate, options.endDate,
                        dataRange, uiBundle));
        return new ReportJob(reportName, options.reportType,
                options.startDate, options.endDate, options.config,
                null, options.defaultReportTime, dataRange);
    }

    /**
     * Gives a job only when the day before the next period end falls exactly on the pair's end
     * month-day in that year; otherwise it returns empty, so the caller can skip this pair.
     */
    public Optional<ReportJob> createCustomScheduledReport(ScheduledReport scheduledReport,
            CustomScheduleDatePair datePair, UiBundle.Accessor uiBundle) {
        LocalDate endDate = scheduledReport.getNextPeriodEnd().toLocalDate().minusDays(1);
        LocalDate endDateThisYear = MonthDay.of(datePair.getEndMonth(), datePair.getEndDay())
                .atYear(endDate.getYear());
        if (endDateThisYear.equals(endDate)) {
            // The start year comes from today's date, not from endDate. If the start then falls
            // after endDate, the pair spans a year boundary and is moved back a year: a start pair
            // of month 11 day 1 with an end on month 2 day 28 starts in the previous year.
            LocalDate startDate = MonthDay.of(datePair.getStartMonth(), datePair.getStartDay())
                    .atYear(DateUtil.getLocalDate().getYear());
            if (startDate.isAfter(endDate)) {
                // Year boundary crossed - set startDay to last year
                startDate = startDate.minusYears(1);
            }
            Range<Instant> dataRange
                    = calculateDataRangeOrNullForDayBasedReport(startDate, endDate,
                            scheduledReport.getReportTime(), scheduledReport.getType());
            return Optional.of(createReportJob(scheduledReport, startDate, endDate, dataRange, uiBundle));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The instant range is computed only for types with a precalculated data range; for other
     * types the job gets a null range.
     */
    public ReportJob createScheduledReport(ScheduledReport scheduledReport, UiBundle.Accessor uiBundle) {
        TimePeriod reportPeriod = scheduledReport.getReportPeriod();

        Range<LocalDate> reportStartAndEndDate = calculateStartAndEndDate(scheduledReport, reportPeriod);
        Range<Instant> reportDataRange = null;
        if (scheduledReport.getType().hasPrecalculatedDataRange()) {
            reportDataRange = calculateReportDataRange(scheduledReport, reportPeriod);
        }
        return createReportJob(scheduledReport,
                reportStartAndEndDate.getStart(), reportStartAndEndDate.getStop(),
                reportDataRange, uiBundle);
    }

    /**
     * Returns inclusive calendar dates ending the day before the next period end. The day, week
     * and month cases step back quantity units and then forward one day, so exactly quantity units
     * are covered.
     */
    private static Range<LocalDate> calculateStartAndEndDate(ScheduledReport scheduledReport, TimePeriod reportPeriod) {
        LocalDate startDate;
        LocalDate endDate = scheduledReport.getNextPeriodEnd().toLocalDate().minusDays(1);

        switch (reportPeriod.getPeriod()) {
            case MINUTE:
            case HOUR:
                // Hourly and minutely reports always use today's data
                LocalDate now = DateUtil.getLocalDate();
                startDate = now;
                endDate = now;
                break;
            case DAY:
                // For example, quantity 7 with endDate on the 14th gives a startDate of the 8th,
                // which is seven days inclusive.
                startDate = endDate.minusDays(reportPeriod.getQuantity()).plusDays(1);
                break;
            case WEEK:
                startDate = endDate.minusWeeks(reportPeriod.getQuantity()).plusDays(1);
                break;
            case MONTH:
                // End-of-month schedules snap to the first of the month so that whole calendar
                // months are covered: quantity 3 ending on the 30th of month 6 starts on the 1st
                // of month 4.
                if (scheduledReport.isRunAtEndOfMonth()) {
                    startDate = endDate.withDayOfMonth(1).minusMonths(reportPeriod.getQuantity() - 1);
                } else {
                    startDate = endDate.minusMonths(reportPeriod.getQuantity()).plusDays(1);
                }
                break;
            default:
                throw new InvalidReportPeriodException(reportPeriod.getPeriod());
        }
        return new Range<>(startDate, endDate);
    }

    /**
     * Builds the exact data window for scheduled types with a precalculated range. Minute and hour
     * windows end at the next period end itself. Day, week and month windows end at the report
     * time, or at the end of the day, on that date. Each window starts quantity units before its
     * end.
     */
    private Range<Instant> calculateReportDataRange(ScheduledReport scheduledReport, TimePeriod reportPeriod) {
        LocalDateTime rangeEnd;
        LocalDateTime rangeStart;

        switch (reportPeriod.getPeriod()) {
            case MINUTE:
                rangeEnd = scheduledReport.getNextPeriodEnd();
                rangeStart = rangeEnd.minusMinutes(reportPeriod.getQuantity());
                break;
            case HOUR:
                rangeEnd = scheduledReport.getNextPeriodEnd();
                rangeStart = rangeEnd.minusHours(reportPeriod.getQuantity());
                break;
            case DAY:
                rangeEnd = calculateNextReportEndDate(scheduledReport);
                rangeStart = rangeEnd.minusDays(reportPeriod.getQuantity());
                break;
            case WEEK:
                rangeEnd = calculateNextReportEndDate(scheduledReport);
                rangeStart = rangeEnd.minusWeeks(reportPeriod.getQuantity());
                break;
            case MONTH:
                rangeEnd = calculateNextReportEndDate(scheduledReport);
                // Stepping back one day first lands inside the last covered month, and only then
                // snaps to its first day while keeping the time of day. For example, quantity 1
                // ending on the 1st of month 7 starts on the 1st of month 6.
                if (scheduledReport.isRunAtEndOfMonth()) {
                    rangeStart = rangeEnd.minusDays(1).withDayOfMonth(1).minusMonths(reportPeriod.getQuantity() - 1);
                } else {
                    rangeStart = rangeEnd.minusMonths(reportPeriod.getQuantity());
                }
                break;
            default:
                throw new InvalidReportPeriodException(reportPeriod.getPeriod());
        }

        // Taking off one microsecond keeps the end inclusive yet before the next window's start,
        // so back-to-back windows don't overlap.
        rangeEnd = rangeEnd.minus(1, ChronoUnit.MICROS);
        // Local times become instants in the JVM's default zone, so changing the server's zone
        // shifts every window.
        Instant start = rangeStart.atZone(ZoneId.systemDefault()).toInstant();
        Instant end = rangeEnd.atZone(ZoneId.systemDefault()).toInstant();
        return new Range<>(start, end);
    }

    private Range<Instant> calculateDataRangeOrNullForDayBasedReport(LocalDate startDate, LocalDate endDate,
            LocalTime dayStartsAt, ReportType reportType) {
        return reportType.hasPrecalculatedDataRange() ? calculateDataRangeForDayBasedReport(startDate, endDate, dayStartsAt) : null;
    }

    private Range<Instant> calculateDataRangeForDayBasedReport(LocalDate startDate, LocalDate endDate,
            LocalTime dayStartsAt) {
        // For example, a start on the 1st, an end on the 3rd and a day start of 06:00 give 06:00
        // on the 1st through 05:59:59.999999 on the 4th.
        Instant dataRangeStart = startDate.atTime(dayStartsAt).atZone(ZoneId.systemDefault()).toInstant();
        Instant dataRangeEnd = endDate.plusDays(1).atTime(dayStartsAt)
                .minus(1, ChronoUnit.MICROS).atZone(ZoneId.systemDefault()).toInstant();
        return new Range<>(dataRangeStart, dataRangeEnd);
    }

    /**
     * With no report time set, the window runs to the last nanosecond of the next period end's
     * date; otherwise it ends at the report time on that date.
     */
    private LocalDateTime calculateNextReportEndDate(ScheduledReport scheduledReport) {
        LocalDate endDate = scheduledReport.getNextPeriodEnd().toLocalDate();
        if (scheduledReport.getReportTime() == null) {
            return endDate.atTime(23, 59, 59, 999_999_999);
        } else {
            return endDate.atTime(scheduledReport.getReportTime());
        }
    }

    private ReportJob createReportJob(ScheduledReport scheduledReport, LocalDate startDate, LocalDate endDate,
            Range<Instant> reportDataRange, UiBundle.Accessor uiBundle) {
        String reportName = createReportName(scheduledReport.getType(), startDate, endDate, reportDataRange, uiBundle);
        LocalTime reportTime;
        if (scheduledReport.getType().hasPrecalculatedDataRange()) {
            // If the report supports precalculated data range then we only want to use the report time if the time
            // period is not hourly.
            reportTime = scheduledReport.getReportPeriod().getPeriod() == TimePeriod.Period.HOUR ? null : scheduledReport.getReportTime();
        } else {
            // If the report does not support precalculated data range just pass through the configured report time
            reportTime = scheduledReport.getReportTime();
        }
        // The auto-copy path comes from the schedule, whereas one-time jobs always pass null.
        return new ReportJob(reportName, scheduledReport.getType(), startDate, endDate, scheduledReport.getConfig(),
                scheduledReport.getAutoCopyFilePath(), reportTime, reportDataRange);
    }

    /**
     * The generator receives the data range as well as the dates, and that range may be null.
     */
    private String createReportName(ReportType reportType, LocalDate startDate, LocalDate endDate,
            Range<Instant> reportDataRange, UiBundle.Accessor uiBundle) {
        return reportNameGenerator.create(reportType, startDate, endDate, reportDataRange, uiBundle);
    }

}
