/*
 * JPA entity for a redaction project attached to an incident. It records the external project ID,
 * the original and composed clips, the owner, the status, a set of timestamps and the renders
 * produced from the project. Values come in through the constructors or setters, and the
 * persistence mappings sit on the getters. The renders live in a lazily loaded one-to-many list
 * that this entity owns with cascade and orphan removal, and getLatestRender picks the newest of
 * them by redacted timestamp. copy builds a detached duplicate, and changes are audited under
 * REDACTION_PROJECT_UPDATE.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "projectId" }) }, indexes = {
		@Index(name = "redaction_project_videoId_idx", columnList = "videoId"),
		@Index(name = "redaction_project_projectId_idx", columnList = "projectId"),
		@Index(name = "redaction_project_callbackapikey_idx", columnList = "callbackApiKey") })
@AuditField(eventType = AuditEntry.EventType.REDACTION_PROJECT_UPDATE)
public class RedactionProject extends SerializableHibernateEntity {

	private static final long serialVersionUID = -1865544738334622945L;

	// Kept unique by the table constraint. It may be null until assigned, because the short
	// constructor and copy both leave it null.
	private String projectId;	// a.k.a. Calipsa Project ID
	private String projectName;
	private String projectGroup;
	private String videoId;
	private Incident incident;
	private IncidentVideoClip originalClip;
	private IncidentVideoClip composedClip;
	// Null until first touched through getRedactedClips or addRedactedClip, which both create an
	// empty list.
	private List<RedactionProjectRender> redactedClips;
	private ProjectStatus projectStatus;
	private PssUserOrGroup owner;
	private Date createdTimestamp;
	private Date lastUpdatedTimestamp;
	private Date redactedTimestamp;
	private Date deletedTimestamp;
	private Date lastAccessedTimestamp;
	private String errorMessage;
	private String calipsaWebUrl;
	private String callbackApiKey;
	// Neither constructor sets this, and copy does not carry it over, so only the setter fills it.
	private Long exportJobId;
	private Integer audioStreamIndex;
	// Marked @Transient on its getter, so it is not stored and is null after the entity is
	// reloaded.
	private Integer progress;

	// No-argument constructor required by JPA to instantiate the entity.
	protected RedactionProject() {
	}

	// Creates a fresh project. The project ID, last-updated, redacted and deleted timestamps,
	// error message and web URL all start null, and last-accessed is set to the creation time.
	// Note that videoId comes first here but fourth in the full constructor.
	public RedactionProject(String videoId, String projectName, String projectGroup, Incident incident, IncidentVideoClip originalClip, ProjectStatus status,
			PssUserOrGroup owner, Date createdTimestamp, String callbackApiKey) {
		this(null, projectName, projectGroup, videoId, incident, originalClip, status, owner, createdTimestamp, null, null, null, null, null, callbackApiKey,
				createdTimestamp);
	}

	// Leaves composedClip, redactedClips, exportJobId, audioStreamIndex and progress at their
	// defaults.
	public RedactionProject(String projectId, String projectName, String projectGroup, String videoId, Incident incident, IncidentVideoClip originalClip,
			ProjectStatus projectStatus, PssUserOrGroup owner, Date createdTimestamp, Date lastUpdatedTimestamp, Date redactedTimestamp, Date deletedTimestamp,
			String errorMessage, String calipsaWebUrl, String callbackApiKey, Date lastAccessedTimestamp) {
		super();
		this.projectId = projectId;
		this.projectName = projectName;
		this.projectGroup = projectGroup;
		this.videoId = videoId;
		this.incident = incident;
		this.originalClip = originalClip;
		this.projectStatus = projectStatus;
		this.owner = owner;
		this.createdTimestamp = createdTimestamp;
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
		this.redactedTimestamp = redactedTimestamp;
		this.deletedTimestamp = deletedTimestamp;
		this.lastAccessedTimestamp = lastAccessedTimestamp;
		this.errorMessage = errorMessage;
		this.calipsaWebUrl = calipsaWebUrl;
		this.callbackApiKey = callbackApiKey;
	}

	// Returns a transient copy of the object
	public static RedactionProject copy(RedactionProject source) {
		// The null project ID keeps the copy clear of the unique projectId constraint. The
		// incident, clip, owner and Date references are shared with the source. composedClip, the
		// renders, exportJobId and audioStreamIndex are not carried over.
		RedactionProject clone = new RedactionProject(
				null, source.getProjectName(), source.getProjectGroup(), source.videoId,
				source.incident, source.originalClip, source.projectStatus, source.owner,
				source.createdTimestamp, source.lastUpdatedTimestamp, source.redactedTimestamp, source.deletedTimestamp,
				source.errorMessage, source.calipsaWebUrl, source.callbackApiKey, source.lastAccessedTimestamp);
		clone.makeTransient();
		return clone;
	}

	// The table's unique constraint and index are both on this property.
	@Column(length = 255)
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	// Stored as a CLOB, so no column length limits the name, and validation rejects a null name.
	@JdbcTypeCode(java.sql.Types.CLOB)
	@NotNull
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@JdbcTypeCode(java.sql.Types.CLOB)
	public String getProjectGroup() {
		return projectGroup;
	}

	public void setProjectGroup(String projectGroup) {
		this.projectGroup = projectGroup;
	}

	@Column(length = 255)
	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	// Required foreign key, loaded lazily. toString and RedactionProjectFilter.matches both
	// dereference it.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_id", nullable = false)
	public Incident getIncident() {
		return incident;
	}

	public void setIncident(Incident incident) {
		this.incident = incident;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_original_clip_id")
	public IncidentVideoClip getOriginalClip() {
		return originalClip;
	}

	public void setOriginalClip(IncidentVideoClip originalClip) {
		this.originalClip = originalClip;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_composed_clip_id")
	public IncidentVideoClip getComposedClip() {
		return composedClip;
	}

	public void setComposedClip(IncidentVideoClip composedClip) {
		this.composedClip = composedClip;
	}

	// Because of cascade ALL and orphanRemoval, dropping a render from this list deletes it. The
	// join column is read-only from this side, so RedactionProjectRender.getRedactionProject is
	// the mapping that writes redaction_project_id.
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "redaction_project_id", insertable = false, updatable = false)
	public List<RedactionProjectRender> getRedactedClips() {
		// Gives callers an empty, modifiable list rather than null for a project with no renders.
		if (redactedClips == null) {
			redactedClips = new ArrayList<>();
		}
		return redactedClips;
	}

	public void setRedactedClips(List<RedactionProjectRender> redactedClips) {
		this.redactedClips = redactedClips;
	}

	// Only appends to the list. It does not set the render's redactionProject, and that field is
	// the side that writes the join column.
	@Transient
	public void addRedactedClip(RedactionProjectRender redactedClip) {
		if (redactedClips == null) {
			redactedClips = new ArrayList<>();
		}
		this.redactedClips.add(redactedClip);
	}

	// Every stored project must have a status, because validation rejects null.
	@NotNull
	public ProjectStatus getProjectStatus() {
		return projectStatus;
	}

	public void setProjectStatus(ProjectStatus projectStatus) {
		this.projectStatus = projectStatus;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id", nullable = false)
	public PssUserOrGroup getOwner() {
		return owner;
	}

	public void setOwner(PssUserOrGroup owner) {
		this.owner = owner;
	}

	// Required; the short constructor also copies this value into lastAccessedTimestamp.
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public void setLastUpdatedTimestamp(Date lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getRedactedTimestamp() {
		return redactedTimestamp;
	}

	public void setRedactedTimestamp(Date redactedTimestamp) {
		this.redactedTimestamp = redactedTimestamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletedTimestamp() {
		return deletedTimestamp;
	}

	public void setDeletedTimestamp(Date deletedTimestamp) {
		this.deletedTimestamp = deletedTimestamp;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastAccessedTimestamp() {
		return lastAccessedTimestamp;
	}

	public void setLastAccessedTimestamp(Date lastAccessedTimestamp) {
		this.lastAccessedTimestamp = lastAccessedTimestamp;
	}

	@JdbcTypeCode(java.sql.Types.CLOB)
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@JdbcTypeCode(java.sql.Types.CLOB)
	public String getCalipsaWebUrl() {
		return calipsaWebUrl;
	}

	public void setCalipsaWebUrl(String calipsaWebUrl) {
		this.calipsaWebUrl = calipsaWebUrl;
	}

	// Indexed so that a project can be looked up by this key.
	@Column(length = 255)
	public String getCallbackApiKey() {
		return callbackApiKey;
	}

	public void setCallbackApiKey(String callbackApiKey) {
		this.callbackApiKey = callbackApiKey;
	}

	// Reads the field directly, so with no renders it returns null and leaves the field null,
	// unlike getRedactedClips. For example, with renders redacted at 10:00 and 11:00, it returns
	// the 11:00 render.
	@Transient
	public RedactionProjectRender getLatestRender() {
		if (redactedClips == null || redactedClips.isEmpty()) {
			return null;
		}
		return redactedClips.stream()
				.max(Comparator.comparing(RedactionProjectRender::getRedactedTimestamp))
				.orElse(null);
	}

	public Long getExportJobId() {
		return exportJobId;
	}

	public void setExportJobId(Long exportJobId) {
		this.exportJobId = exportJobId;
	}

	public Integer getAudioStreamIndex() {
		return audioStreamIndex;
	}

	public void setAudioStreamIndex(Integer audioStreamIndex) {
		this.audioStreamIndex = audioStreamIndex;
	}

	// Excluded from persistence, so it holds only an in-memory value.
	@Transient
	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	// Reads the inherited id field and the incident's ID, so the incident must be non-null when
	// this is called.
	@Override
	public String toString() {
		return String.format("Redaction project [id = %s; incident = %s, project id = %s, project name = %s, status = %s, created = %s, last updated = %s]", id,
				incident.getId(), projectId, projectName, projectStatus, createdTimestamp, lastUpdatedTimestamp);
	}
}
