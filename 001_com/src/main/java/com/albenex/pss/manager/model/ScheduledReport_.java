/*
 * JPA static metamodel for ScheduledReport, adding its own attributes to those declared by
 * HibernateEntity_. The provider assigns the volatile handles when the persistence unit starts.
 * Criteria queries use them for type-checked paths, and the string constants give the same names
 * for string-based lookups.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.reports.ReportType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

@StaticMetamodel(ScheduledReport.class)
public abstract class ScheduledReport_ extends HibernateEntity_ {

	public static volatile SingularAttribute<ScheduledReport, Date> creationTime;
	public static volatile SingularAttribute<ScheduledReport, Date> deletionTime;
	public static volatile SingularAttribute<ScheduledReport, CustomReportSchedule> customReportSchedule;
	public static volatile SingularAttribute<ScheduledReport, ReportType> type;
	public static volatile SingularAttribute<ScheduledReport, Boolean> enabled;
	public static volatile SingularAttribute<ScheduledReport, Integer> freqDayOfMonth;
	/**
	 * frequency and reportPeriod are embedded TimePeriod values, so queries reach their period and
	 * quantity through these handles rather than through columns of their own.
	 */
	public static volatile SingularAttribute<ScheduledReport, TimePeriod> frequency;
	public static volatile SingularAttribute<ScheduledReport, TimePeriod> reportPeriod;
	public static volatile SingularAttribute<ScheduledReport, LocalDateTime> nextPeriodEnd;
	public static volatile SingularAttribute<ScheduledReport, Integer> freqDayOfWeek;
	public static volatile SingularAttribute<ScheduledReport, String> name;
	public static volatile SingularAttribute<ScheduledReport, String> autoCopyFilePath;
	/**
	 * class_ is the entity type itself, for use where a query needs the whole ScheduledReport
	 * model.
	 */
	public static volatile EntityType<ScheduledReport> class_;
	public static volatile SingularAttribute<ScheduledReport, String> config;
	public static volatile SingularAttribute<ScheduledReport, Integer> maxOldReports;
	public static volatile SingularAttribute<ScheduledReport, LocalTime> reportTime;

	/**
	 * Each constant must match the entity's property name exactly. Renaming a getter in
	 * ScheduledReport without updating its constant breaks queries that use that constant.
	 */
	public static final String CREATION_TIME = "creationTime";
	public static final String DELETION_TIME = "deletionTime";
	public static final String CUSTOM_REPORT_SCHEDULE = "customReportSchedule";
	public static final String TYPE = "type";
	public static final String ENABLED = "enabled";
	public static final String FREQ_DAY_OF_MONTH = "freqDayOfMonth";
	public static final String FREQUENCY = "frequency";
	public static final String REPORT_PERIOD = "reportPeriod";
	public static final String NEXT_PERIOD_END = "nextPeriodEnd";
	public static final String FREQ_DAY_OF_WEEK = "freqDayOfWeek";
	public static final String NAME = "name";
	public static final String AUTO_COPY_FILE_PATH = "autoCopyFilePath";
	public static final String CONFIG = "config";
	public static final String MAX_OLD_REPORTS = "maxOldReports";
	public static final String REPORT_TIME = "reportTime";
}
