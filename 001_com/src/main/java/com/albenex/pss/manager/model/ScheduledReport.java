/*
 * Persists a report schedule and works out when each run's reporting period ends. The constructor
 * copies the request DTO and then sets nextPeriodEnd, either from an attached CustomReportSchedule
 * or from the fixed frequency, day-of-week and day-of-month fields. For day, week and month
 * schedules, nextPeriodEnd is held as the midnight that starts the day after a period's last day.
 * calculateJobRunTime turns that value into the actual run time using the report time.
 * calculateNextPeriodEnd and calculateNextRunnablePeriodEnd return a new value without writing the
 * field, so storing it is left to the setter.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class ScheduledReport extends HibernateEntity {

	private boolean enabled;
	private String name;
	private ReportType type;
	private String config;
	private Date creationTime;
	private Date deletionTime;
	private TimePeriod frequency;
	private TimePeriod reportPeriod;
	private LocalDateTime nextPeriodEnd;
	private Integer freqDayOfWeek;
	private Integer freqDayOfMonth;
	private String autoCopyFilePath;
	private LocalTime reportTime;
	/**
	 * When non-null, this schedule replaces the fixed frequency rules in
	 * calculateNextRunnablePeriodEnd, calculateNextPeriodEnd and evaluateNextRunTime.
	 */
	private CustomReportSchedule customReportSchedule;
	private int maxOldReports;

	public ScheduledReport() {

	}

	public ScheduledReport(ScheduledReportAdto adto, CustomReportSchedule customReportSchedule) {

		this.name = adto.name;
		this.type = adto.type;
		this.config = adto.config;
		this.frequency = adto.frequency;
		this.reportPeriod = adto.reportPeriod;
		this.creationTime = new Date();
		this.enabled = true;
		this.freqDayOfWeek = adto.freqDayOfWeek;
		this.freqDayOfMonth = adto.freqDayOfMonth;
		this.reportTime = adto.reportTime;
		this.maxOldReports = adto.maxOldReports;

		// The path is kept only while auto-copy is on, so a disabled request stores null rather
		// than a path.
		if (adto.autoCopyEnabled) {
			this.autoCopyFilePath = adto.autoCopyFilePath;
		} else {
			this.autoCopyFilePath = null;
		}

		this.customReportSchedule = customReportSchedule;

		// Runs last because it reads frequency, both day fields, reportTime and
		// customReportSchedule, which must all be set first.
		evaluateNextRunTime();
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@NotNull
	public ReportType getType() {
		return type;
	}

	public void setType(ReportType type) {
		this.type = type;
	}

	@NotNull
	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(Date deletionTime) {
		this.deletionTime = deletionTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMaxOldReports() {
		return maxOldReports;
	}

	public void setMaxOldReports(int max) {
		this.maxOldReports = max;
	}

	public Integer getFreqDayOfWeek() {
		return freqDayOfWeek;
	}

	public void setFreqDayOfWeek(Integer freqDayOfWeek) {
		this.freqDayOfWeek = freqDayOfWeek;
	}

	public Integer getFreqDayOfMonth() {
		return freqDayOfMonth;
	}

	public void setFreqDayOfMonth(Integer freqDayOfMonth) {
		this.freqDayOfMonth = freqDayOfMonth;
	}

	@Transient // Not mapped to the hibernate model
	public boolean isRunAtEndOfMonth() {

		// A day-of-month above 28 means the report runs on the last day of the month.
		return (freqDayOfMonth != null && freqDayOfMonth > 28);
	}

	/**
	 * Both TimePeriod embeddings have the same period and quantity properties, so each needs its
	 * own column names to share one table.
	 */
	@Embedded
	@NotNull
	@AttributeOverrides({ @AttributeOverride(name = "period", column = @Column(name = "frequency_period", nullable = false)),
		@AttributeOverride(name = "quantity", column = @Column(name = "frequency_quantity", nullable = false)) })
	public TimePeriod getFrequency() {
		return frequency;
	}

	public void setFrequency(TimePeriod frequency) {
		this.frequency = frequency;
	}

	@Embedded
	@NotNull
	@AttributeOverrides({ @AttributeOverride(name = "period", column = @Column(name = "report_period_period", nullable = false)),
		@AttributeOverride(name = "quantity", column = @Column(name = "report_period_quantity", nullable = false)) })
	public TimePeriod getReportPeriod() {
		return reportPeriod;
	}

	public void setReportPeriod(TimePeriod reportPeriod) {
		this.reportPeriod = reportPeriod;
	}

	@NotNull
	public LocalDateTime getNextPeriodEnd() {
		return nextPeriodEnd;
	}

	public void setNextPeriodEnd(LocalDateTime nextPeriodEnd) {
		this.nextPeriodEnd = nextPeriodEnd;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(nullable = true)
	public String getAutoCopyFilePath() {
		return autoCopyFilePath;
	}

	public void setAutoCopyFilePath(String autoCopyFilePath) {
		this.autoCopyFilePath = autoCopyFilePath;
	}

	@Column(nullable = true)
	public LocalTime getReportTime() {
		return reportTime;
	}

	public void setReportTime(LocalTime reportTime) {
		this.reportTime = reportTime;
	}

	@ManyToOne(targetEntity = CustomReportSchedule.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "custom_report_schedule")
	public CustomReportSchedule getCustomReportSchedule() {
		return customReportSchedule;
	}

	public void setCustomReportSchedule(CustomReportSchedule customReportSchedule) {
		this.customReportSchedule = customReportSchedule;
	}

	/**
	 * A custom schedule supplies the closest period end it can still run at the report time. A
	 * fixed schedule steps one frequency on from nextPeriodEnd.
	 */
	public LocalDateTime calculateNextRunnablePeriodEnd() {
		if (customReportSchedule != null) {
			return customReportSchedule.calculateClosestRunnablePeriodEnd(reportTime);
		} else {
			return calculateFixedSchedulePeriodEnd();
		}
	}

	/**
	 * Unlike the runnable variant, a custom schedule here steps forward from the stored
	 * nextPeriodEnd.
	 */
	public LocalDateTime calculateNextPeriodEnd() {
		if (customReportSchedule != null) {
			return customReportSchedule.calculateNextPeriodEnd(nextPeriodEnd, reportTime);
		} else {
			return calculateFixedSchedulePeriodEnd();
		}
	}

	/**
	 * Returns nextPeriodEnd advanced by the frequency's quantity of units, leaving the field
	 * unchanged, so nextPeriodEnd must already be set. For example, 10:00 with a 15-minute
	 * frequency gives 10:15.
	 */
	public LocalDateTime calculateFixedSchedulePeriodEnd() {
		switch (frequency.getPeriod()) {
			case MINUTE -> {
				return (nextPeriodEnd.plusMinutes(frequency.getQuantity()));
			}
			case HOUR -> {
				return (nextPeriodEnd.plusHours(frequency.getQuantity()));
			}
			case DAY -> {
				return (nextPeriodEnd.plusDays(frequency.getQuantity()));
			}
			case WEEK -> {
				return (nextPeriodEnd.plusWeeks(frequency.getQuantity()));
			}
			case MONTH -> {
				// plusMonths clamps to the month length, so Jan 31 plus one month gives Feb 28;
				// end-of-month schedules step from the period's last day and end at the start of the day
				// after the new month's last day.
				LocalDateTime newNextPeriodEnd = nextPeriodEnd.plusMonths(frequency.getQuantity());
				if (isRunAtEndOfMonth()) {
					// For example, a period ending at March 1 00:00 (the end of February) goes to
					// Feb 28, then Mar 28, then Mar 31, and finally ends at April 1 00:00.
					newNextPeriodEnd = nextPeriodEnd.minusDays(1).plusMonths(frequency.getQuantity())
							.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1);
				}
				return newNextPeriodEnd;
			}
			default ->
				throw new Error("Invalid frequency period " + frequency.getPeriod());
		}
	}

	public LocalDateTime calculateJobRunTime(LocalTime scheduledTime) {
		return calculateJobRunTime(nextPeriodEnd, scheduledTime);
	}

	/**
	 * Minute and hour schedules run exactly at the period end. Others run at scheduledTime on the
	 * period end's date, so April 16 00:00 with 06:30 gives April 16 06:30. A null scheduledTime
	 * makes LocalDateTime.of throw.
	 */
	public LocalDateTime calculateJobRunTime(LocalDateTime nextPeriodEnd, LocalTime scheduledTime) {
		if (frequency.getPeriod() == TimePeriod.Period.HOUR || frequency.getPeriod() == TimePeriod.Period.MINUTE) {
			return nextPeriodEnd;
		} else {
			return LocalDateTime.of(nextPeriodEnd.toLocalDate(), scheduledTime);
		}
	}

	/**
	 * Sets the scheduled report's nextPeriodEnd to the next valid time according to
	 * the scheduled report's logic.
	 *
	 * If the report is not being scheduled for the first time (on creation),
	 * calculateNextRunnablePeriodEnd should be used.
	 */
	public void evaluateNextRunTime() {
		if (customReportSchedule != null) {
			nextPeriodEnd = customReportSchedule.calculateClosestRunnablePeriodEnd(reportTime);
		} else {
			// Fixed schedules pick a period's last day counting from yesterday, so a period whose
			// last day was yesterday still qualifies. The step after the switch turns that day
			// into the next midnight.
			LocalDate yesterday = DateUtil.getLocalDate().minusDays(1);
			LocalDate nextPeriodEndDate = null;
			switch (frequency.getPeriod()) {
				case MINUTE -> {
					LocalDateTime ldtNow = DateUtil.getLocalDateTime();
					int quantity = frequency.getQuantity();
					// Rounds the current minute down to a multiple of quantity. For example, 10:47
					// with quantity 15 gives 45 and a period end of 10:45. A quantity of zero
					// throws ArithmeticException.
					int minutes = (ldtNow.getMinute() / quantity) * quantity;
					nextPeriodEnd = ldtNow.withMinute(0).withSecond(0).plusMinutes(minutes);
				}
				case HOUR -> {
					// Truncates now to the start of the current hour, so 14:20 gives 14:00 today.
					nextPeriodEnd = DateUtil.getLocalDate().atStartOfDay().plusHours(DateUtil.getLocalDateTime().getHour());
				}
				case DAY -> {
					nextPeriodEndDate = yesterday;
				}
				case WEEK -> {
					// freqDayOfWeek uses ISO numbering, 1 for Monday to 7 for Sunday, and
					// DayOfWeek.of throws outside that range. For example, with yesterday a
					// Tuesday and a value of 1, the chosen day is the following Monday.
					nextPeriodEndDate = yesterday.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(freqDayOfWeek)));
				}
				case MONTH -> {
					if (isRunAtEndOfMonth()) {
						nextPeriodEndDate = yesterday.with(TemporalAdjusters.lastDayOfMonth());
					} else {
						// Days above 28 took the end-of-month branch, so this date exists in every
						// month. For example, yesterday March 20 with day 15 gives March 15, which
						// moves to April 15 because 20 > 15, so the period ends at April 16 00:00.
						LocalDate nextDate = LocalDate.of(yesterday.getYear(), yesterday.getMonth(), freqDayOfMonth);
						if (yesterday.getDayOfMonth() > freqDayOfMonth) {
							nextDate = nextDate.plusMonths(1);
						}
						nextPeriodEndDate = nextDate;
					}
				}
				default ->
					throw new Error("Unknown frequency " + frequency.getPeriod());
			}

			// The minute and hour cases set nextPeriodEnd directly and leave the date null, so
			// they skip this step.
			if (nextPeriodEndDate != null) {
				nextPeriodEnd = nextPeriodEndDate.plusDays(1).atStartOfDay();
			}
		}
	}

	/**
	 * Changes only enabled and maxOldReports; the schedule fields and nextPeriodEnd keep their
	 * values.
	 */
	public void updateFromAdto(ScheduledReportAdto adto) {
		this.enabled = adto.enabled;
		this.maxOldReports = adto.maxOldReports;
	}

	public static ScheduledReportAdto makeAdto(ScheduledReport scheduledReport, ReportJob latestReport, LocalTime scheduledReportTime,
			String allowedActions, boolean showDownloadUrl, String fsPath) {
		return new ScheduledReportAdto(scheduledReport, scheduledReportTime, latestReport, allowedActions, showDownloadUrl, fsPath);
	}
}
