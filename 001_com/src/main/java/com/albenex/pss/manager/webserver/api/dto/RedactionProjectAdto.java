/*
 * Represents a redaction project linked to an incident clip, for the API. There are two ways to
 * build one: the explicit constructor, and from(), which reads a RedactionProject. Both report the
 * REDACTED_CLONED status as REDACTED. equals and hashCode cover the same fields, so the two stay
 * consistent.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.Objects;

@XmlRootElement(name = "RedactionProjectAdto")
public class RedactionProjectAdto
{
    /**
     * A no-argument constructor for JAXB. from() also uses it before setting fields one by one.
     */
    protected RedactionProjectAdto() {}

    /**
     * Unlike from(), this constructor does not set lastUpdatedTimestamp or progress. It leaves
     * them null, along with latestRedactedClipId and composedClipId.
     */
    public RedactionProjectAdto(Long id,
                                String projectId,
                                String projectName,
                                Long incidentId,
                                Long incidentClipId,
                                String incidentLabel,
                                Date incidentClipTimestamp,
                                ProjectStatus projectStatus,
                                UserNameAdto owner,
                                String calipsaProjectUrl)
    {
        this.id = id;
        this.projectId = projectId;
        this.projectName = projectName;
        this.incidentId = incidentId;
        this.originalIncidentClipId = incidentClipId;
        this.incidentLabel = incidentLabel;
        this.incidentClipTimestamp = incidentClipTimestamp;
        // Clients never see REDACTED_CLONED. A project in that state is shown as REDACTED, and
        // every other status, including null, passes through unchanged.
        this.projectStatus = ProjectStatus.REDACTED_CLONED.equals(projectStatus) ? ProjectStatus.REDACTED : projectStatus;
        this.owner = owner;
        this.calipsaProjectUrl = calipsaProjectUrl;
    }

    /**
     * The project's incident and original clip must be present, because their ids and the clip
     * start time are read directly. The label and URL come from the caller rather than from the
     * project.
     */
    public static RedactionProjectAdto from(RedactionProject redactionProject, String calipsaProjectUrl, String incidentLabel)
    {
        RedactionProjectAdto adto = new RedactionProjectAdto();

        adto.id = redactionProject.getId();
        adto.projectId = redactionProject.getProjectId();
        adto.projectName = redactionProject.getProjectName();
        adto.lastUpdatedTimestamp = redactionProject.getLastUpdatedTimestamp();
        adto.incidentId = redactionProject.getIncident().getId();
        adto.incidentLabel = incidentLabel;
        adto.originalIncidentClipId = redactionProject.getOriginalClip().getId();
        adto.incidentClipTimestamp = redactionProject.getOriginalClip().getStartTimeStamp();
        // The same status mapping as the constructor, so both ways of building agree. For example,
        // a REDACTED_CLONED project becomes REDACTED here.
        adto.projectStatus = ProjectStatus.REDACTED_CLONED.equals(redactionProject.getProjectStatus()) ? ProjectStatus.REDACTED : redactionProject.getProjectStatus();
        adto.owner = UserNameAdto.convert(redactionProject.getOwner());
        adto.calipsaProjectUrl = calipsaProjectUrl;
        adto.progress = redactionProject.getProgress();

        return adto;
    }

    /**
     * Compares every field, including those neither creation path fills. Two objects built the
     * same way from the same project are therefore equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RedactionProjectAdto that = (RedactionProjectAdto) o;
        // The status is compared with == because it is an enum, while the other fields use
        // Objects.equals, which treats two nulls as equal.
        return Objects.equals(id, that.id) && Objects.equals(projectId, that.projectId) && Objects.equals(projectName,
                that.projectName) && Objects.equals(lastUpdatedTimestamp, that.lastUpdatedTimestamp) && Objects.equals(
                incidentId, that.incidentId) && Objects.equals(originalIncidentClipId, that.originalIncidentClipId) && Objects.equals(
                incidentLabel, that.incidentLabel) && Objects.equals(incidentClipTimestamp,
                that.incidentClipTimestamp) && projectStatus == that.projectStatus && Objects.equals(owner,
                that.owner) && Objects.equals(calipsaProjectUrl, that.calipsaProjectUrl) && Objects.equals(
                latestRedactedClipId, that.latestRedactedClipId) && Objects.equals(composedClipId,
                that.composedClipId) && Objects.equals(progress, that.progress);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, so equal objects always produce the same
        // hash.
        return Objects.hash(id, projectId, projectName, lastUpdatedTimestamp, incidentId, originalIncidentClipId, incidentLabel,
                incidentClipTimestamp, projectStatus, owner, calipsaProjectUrl, latestRedactedClipId, composedClipId, progress);
    }

    @Schema(description = "Unique identifier coming from VideoManager")
    public Long id;

    @Schema(description = "Unique identifier coming from Calipsa")
    public String projectId;

    @Schema(description = "The project name assigned by the user")
    public String projectName;

    @Schema(description = "Timestamp of the last update")
    public Date lastUpdatedTimestamp;

    @Schema(description = "Incident id this redaction project is associated with")
    public Long incidentId;

    @Schema(description = "Incident clip id this redaction project is associated with")
    public Long originalIncidentClipId;

    @Schema(description = "Display name for the incident")
    public String incidentLabel;

    @Schema(description = "Incident clip created by the incident")
    public Date incidentClipTimestamp;

    @Schema(description = "Status of the redaction project")
    public ProjectStatus projectStatus;

    @Schema(description = "User who created the redaction project")
    public UserNameAdto owner;

    @Schema(description = "Calipsa project URL")
    public String calipsaProjectUrl;

    /**
     * Neither the constructor nor from() sets this field.
     */
    @Schema(description = "Latest redacted clip id")
    public Long latestRedactedClipId;

    @Schema(description = "A composition of all videos associated with the clip, clipped")
    public Long composedClipId;

    /**
     * Hidden from the schema and filled only by from().
     */
    @Hidden
    public Integer progress;
}
