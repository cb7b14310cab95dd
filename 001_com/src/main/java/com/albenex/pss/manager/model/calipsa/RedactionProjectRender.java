/*
 * JPA entity for one export produced from a redaction project. It links the project, an export ID
 * that is unique across renders, the resulting redacted clip and the time the render was made. Its
 * redactionProject mapping writes the redaction_project_id column that RedactionProject's render
 * list reads. redactedTimestamp is the value getLatestRender compares.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.IncidentVideoClip;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "exportId" }) }, indexes = {
		@Index(name = "redaction_project_exportId_idx", columnList = "exportId"),
		@Index(name = "redaction_project_redactedTimestamp_idx", columnList = "redactedTimestamp") })
public class RedactionProjectRender extends SerializableHibernateEntity {

	private static final long serialVersionUID = 4895294958149868542L;

	private RedactionProject redactionProject;
	private String exportId;
	private String exportName;
	private IncidentVideoClip redactedClip;

	private Date redactedTimestamp;

	// No-argument constructor required by JPA to instantiate the entity.
	protected RedactionProjectRender() {
	}

	public RedactionProjectRender(RedactionProject redactionProject, String exportId, String exportName, IncidentVideoClip redactedClip, Date redactedTimestamp) {
		super();
		this.redactionProject = redactionProject;
		this.exportId = exportId;
		this.exportName = exportName;
		this.redactedClip = redactedClip;
		this.redactedTimestamp = redactedTimestamp;
	}

	// Uses the JPA default eager fetch, unlike the lazy associations elsewhere in this code. This
	// side owns and writes the join column.
	@NotNull
	@ManyToOne
	@JoinColumn(name = "redaction_project_id")
	public RedactionProject getRedactionProject() {
		return redactionProject;
	}

	public void setRedactionProject(RedactionProject redactionProject) {
		this.redactionProject = redactionProject;
	}

	@NotNull
	@Column(length = 255)
	public String getExportId() {
		return exportId;
	}

	public void setExportId(String exportId) {
		this.exportId = exportId;
	}

	@JdbcTypeCode(java.sql.Types.CLOB)
	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	// Required and loaded lazily; toString reads the clip's name.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_redacted_clip_id", nullable = false)
	public IncidentVideoClip getRedactedClip() {
		return redactedClip;
	}

	public void setRedactedClip(IncidentVideoClip redactedClip) {
		this.redactedClip = redactedClip;
	}

	// Required and indexed, and it is the key RedactionProject.getLatestRender compares on.
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getRedactedTimestamp() {
		return redactedTimestamp;
	}

	public void setRedactedTimestamp(Date redactedTimestamp) {
		this.redactedTimestamp = redactedTimestamp;
	}

	// Needs redactedClip and redactionProject to be non-null. String.join writes a null exportId
	// or exportName as "null".
	@Override
	public String toString() {
		return "Render " + String.join("::", exportId, exportName, "( Clip " + redactedClip.getName() + ")",
				"( Project " + redactionProject.getProjectId() + "::" + redactionProject.getProjectName() + ")");
	}

}
