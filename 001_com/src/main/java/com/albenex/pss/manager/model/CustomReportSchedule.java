package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleAdto;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

/**
 * Model class handling custom schedules for periodic reports
 */
@Entity
@Table(name = "custom_report_schedule")
public class CustomReportSchedule extends SerializableHibernateEntity
{
    private static final long serialVersionUID = 1692863572317184879L;

    private String name;
    private Date deletionTimestamp;
    private CustomReportConfiguration customReportConfiguration;

    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    @NotNull
    @Type(CustomReportConfiguration.CustomReportConfigurationUserType.class)
    public CustomReportConfiguration getCustomReportConfiguration ()
    {
        return customReportConfiguration;
    }

    public void setCustomReportConfiguration (CustomReportConfiguration customReportConfiguration)
    {
        this.customReportConfiguration = customReportConfiguration;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimestamp ()
    {
        return deletionTimestamp;
    }

    public void setDeletionTimestamp (Date deletionTimestamp)
    {
        this.deletionTimestamp = deletionTimestamp;
    }

    /**
     * Calculates the first end date of a report period.
     * The function will only return a date strictly after nextPeriodEnd.
     *
     * @param nextPeriodEnd starting point to calculate the next period from
     * @param reportTime time of the day report is to be run. Report will
     *                  be run 24 hours AFTER the report period end date.
     */
    public LocalDateTime calculateNextPeriodEnd (LocalDateTime nextPeriodEnd, LocalTime reportTime)
    {
        // Result is the earliest end date, across all pairs, that falls strictly after the given
        // date. An empty pair list leaves this null, and the final LocalDateTime.of then throws.
        LocalDate nextPeriod = null;

        for (CustomScheduleDatePair datePair : customReportConfiguration.getDatePairs())
        {
            // Each pair's end is first placed in the year of nextPeriodEnd, and one year is added
            // below if that date is not strictly after nextPeriodEnd.
            int year = nextPeriodEnd.getYear();
            LocalDate endPairDate = getLocalDateSanitised(year, datePair.getEndMonth(), datePair.getEndDay());

            // If the period end date of the period for the current year is not after the
            // nextPeriodEnd date, report must get generated on the next year
            if (!endPairDate.isAfter(nextPeriodEnd.toLocalDate()))
            {
                endPairDate = endPairDate.plusYears(1);
            }

            if (nextPeriod == null)
            {
                nextPeriod = endPairDate;
            }
            else if (endPairDate.isBefore(nextPeriod))
            {
                nextPeriod = endPairDate;
            }
        }

        // The report runs one day after the period ends. For example, an end of 31 Mar with a
        // report time of 02:00 gives 1 Apr 02:00.
        return LocalDateTime.of(nextPeriod, reportTime).plusDays(1);
    }

    /**
     * Calculates closest end date of a report period relative to now.
     * If there is a period where it is due to run (i.e. current date is after the
     * 24 hours after period end date at reportTime) nextExecutionDate is returned for it.
     * If there is no such period - then it returns a non-running period end date
     * that is closest to now.
     *
     * @param reportTime time of the day report is to be run. Report will
     *                  be run 24 hours AFTER the report period end date.
     *                  It can be null - in which case midnight will be used.
     *                  NOTE: In case of a null value - it will break Daylight Saving rules
     *                  (if they are in place) - may run report at the wrong hour
     *                  twice/skip a report running for an hour
     */
    public LocalDateTime calculateClosestRunnablePeriodEnd (LocalTime reportTime)
    {
        if (reportTime == null)
            reportTime = LocalTime.MIDNIGHT;
        LocalDate nextPeriod = null;
        LocalDate nextNonRunningPeriod = null;

        LocalDate now = DateUtil.getLocalDate();

        for (CustomScheduleDatePair datePair : customReportConfiguration.getDatePairs())
        {
            // Pairs are only ever placed in the current year, so no period end from last year is
            // ever considered here.
            LocalDate endPairDate = getLocalDateSanitised(now.getYear(), datePair.getEndMonth(), datePair.getEndDay());

            if (nextNonRunningPeriod == null && !endPairDate.isBefore(now))
            {
                nextNonRunningPeriod = endPairDate;
            }
            else if (nextNonRunningPeriod != null && endPairDate.isBefore(nextNonRunningPeriod) && !endPairDate.isBefore(now))
            {
                nextNonRunningPeriod = endPairDate;
            }

            // Tracks the latest end date before today, which is the most recently finished period.
            if (nextPeriod == null && endPairDate.isBefore(now))
            {
                nextPeriod = endPairDate;
            }
            else if (nextPeriod != null && endPairDate.isBefore(now))
            {
                if (endPairDate.isAfter(nextPeriod))
                {
                    nextPeriod = endPairDate;
                }
            }
        }

        // A finished period this year always wins over an upcoming one. If neither exists (an
        // empty list), LocalDateTime.of throws.
        if (nextPeriod == null)
            nextPeriod = nextNonRunningPeriod;

        return LocalDateTime.of(nextPeriod, reportTime).plusDays(1);
    }

    /**
     * Clamps the day to the month's length so the stored value matches the year used. A day past
     * the month's end, such as 29 Feb in a non-leap year or 31 Apr, becomes the month's last day.
     */
    private static LocalDate getLocalDateSanitised (int year, int month, int day)
    {
        int lastDayOfMonth = DateUtil.getLastDayOfMonth(month, year);
        return LocalDate.of(year, month, Math.min(day, lastDayOfMonth));
    }

    public void updateFromAdto (CustomScheduleAdto adto)
    {
        setName(adto.name);

        CustomReportConfiguration config = new CustomReportConfiguration();
        List<CustomScheduleDatePair> datePairs = new ArrayList<>();

        adto.scheduleDates.forEach(dates ->
        {
            CustomScheduleDatePair datePair = new CustomScheduleDatePair();

            // End dates are normalised against the current year when they are saved, but start
            // dates are stored exactly as given.
            LocalDate endPairDate = getLocalDateSanitised(DateUtil.getLocalDate().getYear(),
                    dates.endMonth, dates.endDay);

            datePair.setStartDay(dates.startDay);
            datePair.setEndDay(endPairDate.getDayOfMonth());
            datePair.setStartMonth(dates.startMonth);
            datePair.setEndMonth(endPairDate.getMonthValue());
            datePairs.add(datePair);
        });
        config.setDatePairs(datePairs);
        setCustomReportConfiguration(config);

        // Re-saving a deleted schedule keeps its first deletion time. Undeleting clears it.
        if (adto.isDeleted)
        {
            if (this.getDeletionTimestamp() == null)
                setDeletionTimestamp(DateUtil.getNow());
        }
        else
        {
            setDeletionTimestamp(null);
        }
    }
}
