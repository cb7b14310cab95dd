/*
 * JPA static metamodel for ReportJob, used to build type-checked Criteria queries against its
 * mapped attributes. The persistence provider fills each volatile SingularAttribute field and
 * class_ when the persistence unit starts, so they are null before that. The String constants
 * carry the same attribute names for APIs that take names as text. Attributes declared in the
 * superclass come from SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;

@StaticMetamodel(ReportJob.class)
@SuppressWarnings("ALL")
public abstract class ReportJob_ extends SerializableHibernateEntity_ {

	/**
	 * Each field's second type parameter is the attribute's Java type; for example, status is a
	 * ReportJob.ReportStatus, so a comparison against a wrong type fails at compile time.
	 */
	public static volatile SingularAttribute<ReportJob, String> availableFormats;
	public static volatile SingularAttribute<ReportJob, ScheduledReport> scheduledReport;
	public static volatile SingularAttribute<ReportJob, String> notes;
	public static volatile SingularAttribute<ReportJob, Date> creationTime;
	public static volatile SingularAttribute<ReportJob, LocalDate> endDate;
	public static volatile SingularAttribute<ReportJob, String> signature;
	public static volatile SingularAttribute<ReportJob, FileSpace> fileSpace;
	public static volatile SingularAttribute<ReportJob, Date> deletionTime;
	public static volatile SingularAttribute<ReportJob, ReportType> type;
	public static volatile SingularAttribute<ReportJob, String> args;
	public static volatile SingularAttribute<ReportJob, Date> generationTime;
	public static volatile SingularAttribute<ReportJob, PssUserOrGroup> deviceOperator;
	public static volatile SingularAttribute<ReportJob, Long> size;
	public static volatile SingularAttribute<ReportJob, String> name;
	public static volatile SingularAttribute<ReportJob, String> report;
	public static volatile SingularAttribute<ReportJob, String> autoCopyFilePath;
	/**
	 * The entity type itself, available to metamodel lookups once the provider has filled it.
	 */
	public static volatile EntityType<ReportJob> class_;
	public static volatile SingularAttribute<ReportJob, String> config;
	public static volatile SingularAttribute<ReportJob, Device> device;
	public static volatile SingularAttribute<ReportJob, LocalDate> startDate;
	public static volatile SingularAttribute<ReportJob, ReportJob.ReportStatus> status;
	public static volatile SingularAttribute<ReportJob, LocalTime> reportTime;

	/**
	 * These values must match ReportJob's property names exactly. Renaming a property there needs
	 * the matching constant and attribute field here changed as well.
	 */
	public static final String AVAILABLE_FORMATS = "availableFormats";
	public static final String SCHEDULED_REPORT = "scheduledReport";
	public static final String NOTES = "notes";
	public static final String CREATION_TIME = "creationTime";
	public static final String END_DATE = "endDate";
	public static final String SIGNATURE = "signature";
	public static final String FILE_SPACE = "fileSpace";
	public static final String DELETION_TIME = "deletionTime";
	public static final String TYPE = "type";
	public static final String ARGS = "args";
	public static final String GENERATION_TIME = "generationTime";
	public static final String DEVICE_OPERATOR = "deviceOperator";
	public static final String SIZE = "size";
	public static final String NAME = "name";
	public static final String REPORT = "report";
	public static final String AUTO_COPY_FILE_PATH = "autoCopyFilePath";
	public static final String CONFIG = "config";
	public static final String DEVICE = "device";
	public static final String START_DATE = "startDate";
	public static final String STATUS = "status";
	public static final String REPORT_TIME = "reportTime";
}
