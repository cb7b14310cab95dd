/*
 * Persists one report generation request and its result as a database entity, and exposes it as an
 * object stored in a report file space. Constructors set the name, type, period, configuration and
 * creation time. The status starts as QUEUED and moves through reportStarting, reportReady or
 * reportFailed; each of these goes through setStatus, which clears the in-memory progress message.
 * The signature is assigned once and is unique in the table. It serves as the file space path, the
 * cached HTML name and the last part of the generated file base name. Progress percent and status
 * message live only in memory and are not mapped to columns.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.report.ReportNameGenerator;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FileSpaceObjectType;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.sql.Types;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The signature column is both unique-constrained and indexed, and the device and operator foreign
 * keys each get their own index.
 */
@Entity
@Table(uniqueConstraints = {
	@UniqueConstraint(columnNames = "signature")
}, indexes = {
	@Index(name = "report_job_device_idx", columnList = "device_id"),
	@Index(name = "report_job_device_operator_idx", columnList = "device_operator_id"),
	@Index(name = "report_job_signature_idx", columnList = "signature") })
@SuppressWarnings("deprecation")
public class ReportJob extends SerializableHibernateEntity implements FileSpaceObject {

	private static final long serialVersionUID = -164042461333757455L;

	// Output formats a job can offer; each has a one-letter code that
	// setAvailableFormats(ReportFormat...) concatenates into the availableFormats column.
	public enum ReportFormat {
		HTML("h"),
		CSV("c");

		private final String code;

		private ReportFormat(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	// QUEUED is the initial value, and READY, FAILED and CANCELLED count as finished in
	// isFinished. Deletion is tracked separately through deletionTime, so isQueued, isGenerating,
	// isFailed, isReadyToView and isFinished all return false for a deleted job, whatever its
	// status.
	public enum ReportStatus {
		QUEUED,
		GENERATING,
		READY,
		CANCELLED,
		FAILED
	}

	// Both formatters use the same yyyyMMdd pattern: DF_DATE formats java.util.Date values such as
	// the creation time, and DTF_DATE formats the LocalDate period bounds in getFileBaseName.
	private static final DateFormat DF_DATE = new DateUtil.ThreadsafeSimpleDateFormat("yyyyMMdd");
	private static final DateTimeFormatter DTF_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	private String name;
	private Date creationTime;
	private Date generationTime;
	private Date deletionTime;
	private ReportType type;
	private LocalDate startDate;
	private LocalDate endDate;
	private Instant dataRangeStart;
	private Instant dataRangeEnd;
	private Device device;
	private PssUserOrGroup deviceOperator;
	private String args;
	// Defaults to QUEUED, so a job built by any constructor starts in the queue.
	private ReportStatus status = ReportStatus.QUEUED;
	private String report;
	private String notes;
	// Must be present before saving, because the getter is @NotNull, and must be unique across
	// jobs. It is normally set through assignSignature.
	private String signature;
	private FileSpace fileSpace;
	// Size of the stored report, set by setSize or setFileSpaceAllocation.
	private Long size;
	private String config;
	// Concatenated ReportFormat codes; for example, HTML then CSV gives "hc".
	private String availableFormats;
	private ScheduledReport scheduledReport;
	private String autoCopyFilePath;
	private LocalTime reportTime; // store as a LocalTime and combine with date when needed

	// transient
	private int generationPercent = 0;
	private String generationStatusMsg = null;

	/** Creates a new report ready to be configured but that hasn't yet been saved. */
	public ReportJob(String name, ReportType type) {
		// Delegates to the seven-argument constructor with every date, config, path and time left
		// null, which in turn passes a null data range.
		this(name, type, (LocalDate) null, null, null, null, (LocalTime) null);
	}

	// Stamps creationTime with the current time. When a range is given, its start and stop are
	// copied into dataRangeStart and dataRangeEnd; a null range leaves both null. The status stays
	// QUEUED and no signature is set yet.
	public ReportJob(String name, ReportType type, LocalDate startDate, LocalDate endDate, String config, String autoCopyFilePath, LocalTime reportTime, Range<Instant> dataRange) {
		this.name = name;
		this.type = type;
		creationTime = DateUtil.getNow();
		this.startDate = startDate;
		this.endDate = endDate;
		this.config = config;
		this.autoCopyFilePath = autoCopyFilePath;
		this.reportTime = reportTime;
		if (dataRange != null) {
			this.dataRangeStart = dataRange.getStart();
			this.dataRangeEnd = dataRange.getStop();
		}
	}

	public ReportJob(String name, ReportType type, LocalDate startDate, LocalDate endDate, String config, String autoCopyFilePath, LocalTime reportTime) {
		this(name, type, startDate, endDate, config, autoCopyFilePath, reportTime, null);
	}

	/** Used by Hibernate. */
	public ReportJob() {}

	@Override
	@Transient
	public String getPath() {
		// The signature doubles as this object's path within its file space, so this is null until
		// assignSignature runs.
		return signature;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Deletion wins over status, and only queued and generating jobs get a suffix. For
		// example, id 12 named X at 45% prints "Report_12, X (45%)"; the doubled % in the format
		// emits a literal percent sign.
		sb.append(String.format("Report_%s, %s", getId(), getName()));
		if (isDeleted()) {
			sb.append(" (deleted)");
		} else if (isQueued()) {
			sb.append(" (queued)");
		} else if (isGenerating()) {
			sb.append(String.format(" (%s%%)", getGenerationPercent()));
		}
		return sb.toString();
	}

	// Copies persistent fields and the progress percent from another job. Status is assigned
	// directly, so the status message is not cleared. Size, scheduled report, report time and the
	// status message keep this object's current values.
	public void updateFrom(ReportJob job) {
		this.name = job.getName();
		this.creationTime = job.getCreationTime();
		this.generationTime = job.getGenerationTime();
		this.deletionTime = job.getDeletionTime();
		this.type = job.getType();
		this.startDate = job.getStartDate();
		this.endDate = job.getEndDate();
		this.dataRangeStart = job.getDataRangeStart();
		this.dataRangeEnd = job.getDataRangeEnd();
		this.device = job.getDevice();
		this.deviceOperator = job.getDeviceOperator();
		this.args = job.getArgs();
		this.status = job.getStatus();
		this.report = job.getReport();
		this.notes = job.getNotes();
		this.signature = job.getSignature();
		this.fileSpace = job.getFileSpace();
		this.config = job.getConfig();
		this.availableFormats = job.getAvailableFormats();
		this.generationPercent = job.getGenerationPercent();
		this.autoCopyFilePath = job.getAutoCopyFilePath();
	}

	@JdbcTypeCode(Types.CLOB)
	public String getConfig() {
		return config;
	}

	private void setConfig(String config) {
		this.config = config;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getAvailableFormats() {
		return availableFormats;
	}

	public void setAvailableFormats(String availableFormats) {
		this.availableFormats = availableFormats;
	}

	@Transient
	public void setAvailableFormats(ReportFormat... formats) {
		String form = "";
		for (ReportFormat format : formats) {
			form += format.code;
		}
		setAvailableFormats(form);
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "file_space_id", nullable = true)
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	public void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "scheduled_report_id", nullable = true)
	public ScheduledReport getScheduledReport() {
		return scheduledReport;
	}

	public void setScheduledReport(ScheduledReport scheduledReport) {
		this.scheduledReport = scheduledReport;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	@Transient
	public String getNameIgnoringDataRange(UiBundle.Accessor uiBundle) {
		// Builds the name on each call with a fresh ReportNameGenerator and the given UI bundle;
		// nothing is cached on the entity.
		return new ReportNameGenerator().ignoringDataRange(this, uiBundle);
	}

	@JdbcTypeCode(Types.CLOB)
	public String getNotes() {
		return notes;
	}

	private void setNotes(String notes) {
		this.notes = notes;
	}

	@NotNull
	public ReportType getType() {
		return type;
	}

	private void setType(ReportType type) {
		this.type = type;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	private void setStartDate(LocalDate date) {
		this.startDate = date;
	}

	@Transient
	public Date getSystemStartDateTime() {
		// Combines the start date with reportTime through DateUtil's server-local conversion.
		// Unlike getSystemEndDateTime, there is no separate branch here for a null reportTime.
		return DateUtil.fromServerLocalDateWithTime(getStartDate(), getReportTime());
	}

	public Instant getDataRangeStart() {
		return dataRangeStart;
	}

	private void setDataRangeStart(Instant reportPeriodStart) {
		this.dataRangeStart = reportPeriodStart;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	private void setEndDate(LocalDate date) {
		this.endDate = date;
	}

	@Transient
	public Date getSystemEndDateTime() {
		// Without a report time, the period ends at the last nanosecond of endDate in the JVM
		// default zone. Date keeps only milliseconds, so the result is 23:59:59.999 local time.
		// endDate must be non-null here, or the chained call throws NullPointerException.
		if (getReportTime() == null) {
			// default is end of day
			return Date.from(getEndDate().atTime(23, 59, 59, 999_999_999).atZone(ZoneId.systemDefault()).toInstant());
		}
		// With a report time set, DateUtil builds the end bound from the end date and that time.
		return DateUtil.fromServerLocalEndDateWithTime(getEndDate(), getReportTime());
	}

	public Instant getDataRangeEnd() {
		return dataRangeEnd;
	}

	private void setDataRangeEnd(Instant dataRangeEnd) {
		this.dataRangeEnd = dataRangeEnd;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id", nullable = true)
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_operator_id", nullable = true)
	public PssUserOrGroup getDeviceOperator() {
		return deviceOperator;
	}

	public void setDeviceOperator(PssUserOrGroup operator) {
		this.deviceOperator = operator;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	@NotNull
	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus status) {
		this.status = status;
		// Every status change clears the transient progress message, so a message from an earlier
		// state does not carry over.
		setGenerationStatusMsg(null);
	}

	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date time) {
		this.creationTime = time;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getGenerationTime() {
		return generationTime;
	}

	public void setGenerationTime(Date time) {
		this.generationTime = time;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(Date time) {
		this.deletionTime = time;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	@NotNull
	@Column(length = 255)
	public String getSignature() {
		return signature;
	}

	private void setSignature(String signature) {
		this.signature = signature;
	}

	/** The size of the report. */
	public void setSize(Long size) {
		this.size = size;
	}

	@Override
	public Long getSize() {
		return size;
	}

	@JdbcTypeCode(Types.CLOB)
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

	@Transient
	public Long getScheduledReportId() {
		// Null when the job is not tied to a schedule; ReportJobFilter compares schedule ids
		// through this.
		return scheduledReport != null ? scheduledReport.getId() : null;
	}

	// transient ----------------------------------------------------------------------------------------------------------------------

	/** Not persisted but useful for conveying generation status. */
	@Transient
	public String getGenerationStatusMsg() {
		return generationStatusMsg;
	}

	/** Not persisted but useful for conveying generation status. */
	@Transient
	public void setGenerationStatusMsg(String note) {
		this.generationStatusMsg = note;
	}
	// --------------------------------------------------------------------------------------------------------------------------------
	
	@Transient
	public void assignSignature(String signature) {
		// The assert rejects reassignment only when assertions are enabled; without them, a second
		// call overwrites the signature.
		assert(this.signature == null);
		this.signature = signature;
	}

	@Transient
	public void reportStarting() {
		// Resets progress to 0, stamps generationTime with the current time and clears any earlier
		// failure text held in report. The status change also clears the progress message.
		setStatus(ReportStatus.GENERATING);
		setGenerationPercent(0);
		setGenerationTime(DateUtil.getNow());
		setReport(null);
	}

	@Transient
	public void reportReady() {
		// Marks completion at 100% and clears report, which reportFailed uses to hold the error
		// text.
		this.setStatus(ReportStatus.READY);
		this.setGenerationPercent(100);
		this.setReport(null);
	}

	@Transient
	public void reportFailed(String message) {
		// Failure clears generationTime and stores the message in report, where a later
		// reportStarting, reportReady or prepareForRetry clears it again.
		this.setStatus(ReportStatus.FAILED);
		this.setGenerationPercent(0);
		this.setGenerationTime(null);
		this.setReport(message);
	}

	@Transient
	public void updateGenerationStatus(String statusMsg, Integer percentComplete) {
		// The message is always replaced, even with null, while the percent changes only when a
		// value is given. For example, ("Writing", null) keeps the previous percent.
		setGenerationStatusMsg(statusMsg);
		if (percentComplete != null) {
			setGenerationPercent(percentComplete);
		}
	}

	@Transient
	public int getGenerationPercent() {
		return generationPercent;
	}

	public void setGenerationPercent(int percent) {
		this.generationPercent = percent;
	}

	@Transient
	public boolean isDeleted() {
		return deletionTime != null;
	}

	@Transient
	public boolean isGenerating() {
		return !isDeleted() && status == ReportStatus.GENERATING;
	}

	@Transient
	public boolean isQueued() {
		return !isDeleted() && status == ReportStatus.QUEUED;
	}

	@Transient
	public boolean isFailed() {
		return !isDeleted() && status == ReportStatus.FAILED;
	}

	@Transient
	public boolean isReadyToView() {
		return !isDeleted() && status == ReportStatus.READY;
	}

	@Transient
	public boolean isFinished() {
		// True for READY, FAILED and CANCELLED on a non-deleted job; QUEUED and GENERATING still
		// count as in progress.
		return !isDeleted() && (status == ReportStatus.READY || status == ReportStatus.FAILED || status == ReportStatus.CANCELLED);
	}

	@Transient
	public boolean isScheduled() {
		// Unlike the status checks, this ignores deletion.
		return scheduledReport != null;
	}

	// Returns a job to the queue by clearing report and progress, after which setStatus clears the
	// message. generationTime, signature and the file space allocation are left as they were.
	public void prepareForRetry() {
		this.report = null;
		this.generationPercent = 0;
		setStatus(ReportStatus.QUEUED);
	}

	@Transient
	public String getCachedName() {
		// Name of the cached HTML rendering; for example, signature ABC gives "ABC.html". Case is
		// kept here, unlike in getFileBaseName.
		return getSignature() + ".html";
	}

	@Transient
	public String getFileBaseName() {
		String baseName;
		// Four naming schemes by type, all ending with the lower-cased signature. User exports
		// carry no date. Ad hoc audit reports use today's date, so the name changes if it is
		// computed on different days. Equipment reports use the creation date. Every other job,
		// including scheduled audit reports, uses its start and end dates, with "any" for a
		// missing bound, as in report-<shortName>-any-any-<signature>. Only the audit branch
		// lowercases with Locale.ROOT; the others use the default locale.
		if (type == ReportType.USER_EXPORT) {
			baseName = String.format("report-%s-%s", getType().shortName, getSignature().toLowerCase());
		} else if (type == ReportType.AUDIT_ENTRIES && !isScheduled()) {
			// check if 'ad hoc' or scheduled
			baseName = String.format("report-%s-%s-%s", type.shortName, DF_DATE.format(DateUtil.getNow()), signature.toLowerCase(Locale.ROOT));
		} else if (type == ReportType.EQUIPMENT) {
			// export equipment report has no start or end date
			baseName = String.format("report-%s-%s-%s", getType().shortName, DF_DATE.format(getCreationTime()), getSignature().toLowerCase());
		} else {
			baseName = String.format("report-%s-%s-%s-%s",
				getType().shortName,
				getStartDate() == null ? "any" : getStartDate().format(DTF_DATE),
				getEndDate() == null ? "any" : getEndDate().format(DTF_DATE),
				getSignature().toLowerCase());
		}
		return baseName;
	}

	@Transient
	private File getFolder(FileSpace fileSpace) {
		return new File(fileSpace.getPath(), getSignature());
	}

	@Override
	@Transient
	public Filesystem.FileSpaceCategory getFileSpaceCategory() {
		// Report jobs are always placed in the REPORTS file space category.
		return Filesystem.FileSpaceCategory.REPORTS;
	}

	@Override
	@Transient
	public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
		// Records where the report was stored and how large it is; both are persistent fields.
		this.fileSpace = fileSpace;
		this.size = size;
	}

	@Override
	@Transient
	public boolean isStoredAsDirectory() {
		return true;
	}

	@Override
	@Transient
	public FileSpaceObjectType getFileSpaceObjectType() {
		return FileSpaceObjectType.REPORT_JOB;
	}

	@Override
	@Transient
	public boolean isFileSpaceObjectComplete() {
		// Completion follows isFinished, so a failed or cancelled job also counts as complete,
		// while a deleted one never does.
		return isFinished();
	}
}
