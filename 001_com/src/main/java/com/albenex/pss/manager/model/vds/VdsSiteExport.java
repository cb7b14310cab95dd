/*
 * Tracks one export to a site account through its lifecycle, starting in NEW at construction and
 * moving through the nested state enum to an end state. Each row carries a signature that the
 * table keeps unique, and a separate siteExportSignature; both appear in getLoggableId. update
 * merges another copy of an export into this one. It takes the state, progress and outcome fields,
 * but it keeps identity fields such as signature, profile type and creator.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.data.ExportRequest;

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

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {
	"signature"
}), indexes = {
	@Index(name = "vds_site_export_video_file_id", columnList = "video_file_id")
})
public class VdsSiteExport extends HibernateEntity {
	private VdsSiteAccount site;
	private ExportProfileType exportProfileType;
	private VdsSiteExportState state;
	private String signature;
	private String siteExportSignature;
	private Date creationTimeStamp;
	private String createdBy;
	private boolean createdAtSite;
	private Date completionTimeStamp;
	private Date deletionTimeStamp;
	private boolean incidentFlag;
	private ExportFailReason exportFailCode;

	// CANCELLING is neither an end state nor interesting. isEndState is true for COMPLETE, FAILED
	// and CANCELLED. isInterestingState is true for the other seven: NEW, QUEUED, EXPORTING,
	// UPLOADING, UPLOADED, PROCESSING and RETRYING.
	public enum VdsSiteExportState {
		NEW,
		QUEUED,
		EXPORTING,
		UPLOADING,
		UPLOADED,
		PROCESSING,
		COMPLETE,
		FAILED,
		RETRYING,
		CANCELLING,
		CANCELLED;

		public boolean isEndState() {
			return this == COMPLETE || this == FAILED || this == CANCELLED;
		}

		public boolean isInterestingState() {
			return this != COMPLETE && this != FAILED && this != CANCELLED && this != CANCELLING;
		}
	}
	// Starts at 0 and changes only through the setter or update; nothing here bounds it to a
	// percentage range.
	private int percentProcessed = 0;
	private String statusMessage;
	private VideoFile videoFile;

	private boolean incremental;
	private ExportRequest originalRequest;

	// Kept for the persistence provider; the public constructor chains to it.
	private VdsSiteExport() {

	}

	// Starts a new export in state NEW, stamped with the current time and marked as not created at
	// the site. site and signature are still null at this point, and both must be set before
	// persisting because both carry NotNull.
	public VdsSiteExport(ExportProfileType profileType, String createdBy, boolean incidentFlag) {
		this();
		this.exportProfileType = profileType;
		this.state = VdsSiteExportState.NEW;
		this.creationTimeStamp = new Date();
		this.createdBy = createdBy;
		this.createdAtSite = false;
		this.incidentFlag = incidentFlag;
	}

	// Takes the state, progress, completion, deletion and failure fields plus the site from the
	// other copy. videoFile is filled only while this one has none, so an already linked file is
	// kept. For example, if this export holds file A and the other holds B, A stays; if this one
	// holds null, it becomes B.
	public void update(VdsSiteExport siteExport) {
		this.siteExportSignature = siteExport.siteExportSignature;
		this.state = siteExport.state;
		this.completionTimeStamp = siteExport.completionTimeStamp;
		this.deletionTimeStamp = siteExport.deletionTimeStamp;
		this.exportFailCode = siteExport.exportFailCode;
		this.percentProcessed = siteExport.percentProcessed;
		this.statusMessage = siteExport.statusMessage;

		if (this.videoFile == null) {
			this.videoFile = siteExport.videoFile;
		}
		this.site = siteExport.getSite();
	}

	// Fetched eagerly, so loading an export also loads its site, which VdsSiteExportFilter reads
	// in matches.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "site_id")
	@NotNull
	public VdsSiteAccount getSite() {
		return site;
	}

	public void setSite(VdsSiteAccount site) {
		this.site = site;
	}

	// Stored as an integer, so the column holds the enum ordinal; inserting or reordering
	// ExportProfileType constants changes what existing rows mean.
	@NotNull
	@JdbcType(IntegerJdbcType.class)
	public ExportProfileType getExportProfileType() {
		return exportProfileType;
	}

	public void setExportProfileType(ExportProfileType exportType) {
		this.exportProfileType = exportType;
	}

	// True only for the META_DATA_UPLOAD profile type.
	@Transient
	public boolean isMetadata() {
		return getExportProfileType() == ExportProfileType.META_DATA_UPLOAD;
	}

	// Stored as the enum ordinal, so the order of VdsSiteExportState constants must stay fixed
	// once rows exist.
	@NotNull
	@JdbcType(IntegerJdbcType.class)
	public VdsSiteExportState getState() {
		return state;
	}

	public void setState(VdsSiteExportState state) {
		this.state = state;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getSiteExportSignature() {
		return siteExportSignature;
	}

	public void setSiteExportSignature(String siteExportSignature) {
		this.siteExportSignature = siteExportSignature;
	}

	@Column(nullable = false, length = 255)
	@NotNull
	public String getSignature() {
		return signature;
	}

	// Concatenation turns a missing value into the text null; with signature s1 and no site
	// signature yet, the label ends in "s1; stex:null)".
	@Transient
	public String getLoggableId() {
		return "(" + exportProfileType + " " + signature + "; stex:" + siteExportSignature + ")";
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@NotNull
	public boolean isCreatedAtSite() {
		return createdAtSite;
	}

	public void setCreatedAtSite(boolean createdAtSite) {
		this.createdAtSite = createdAtSite;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCompletionTimeStamp() {
		return completionTimeStamp;
	}

	public void setCompletionTimeStamp(Date completionTimeStamp) {
		this.completionTimeStamp = completionTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	// Optional and loaded eagerly; the index on video_file_id lets exports be looked up by file.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "video_file_id", nullable = true)
	public VideoFile getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(VideoFile videoFile) {
		this.videoFile = videoFile;
	}

	// Also stored as an ordinal, so ExportFailReason constants must keep their order.
	@JdbcType(IntegerJdbcType.class)
	public ExportFailReason getExportFailCode() {
		return exportFailCode;
	}

	public void setExportFailCode(ExportFailReason exportFailCode) {
		this.exportFailCode = exportFailCode;
	}

	public int getPercentProcessed() {
		return percentProcessed;
	}

	public void setPercentProcessed(int percentProcessed) {
		this.percentProcessed = percentProcessed;
	}

	public boolean isIncremental() {
		return this.incremental;
	}

	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}

	// Not persisted, so an export reloaded from the database returns null here.
	@Transient
	public ExportRequest getOriginalRequest() {
		return this.originalRequest;
	}

	// Fixed at construction for callers outside the package and its subclasses, since the setter
	// is protected.
	public boolean getIncidentFlag() {
		return incidentFlag;
	}

	protected void setIncidentFlag(boolean incidentFlag) {
		this.incidentFlag = incidentFlag;
	}
}
