/*
 * Exposes actions on one redaction project, chosen by the id given at construction: retrying after
 * an analysis error, cancelling analysis, cancelling a render and recording a visit. Each action
 * loads the project through calipsaRedactionLogic, fails when it is missing, checks the project
 * status where relevant, then hands the work to one logic call. The class-level annotation lists
 * three redaction permissions that guard every action. Wrong states are handled in two ways: retry
 * throws, while both cancel actions log and return normally, so the caller still sees success.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import org.apache.cxf.jaxrs.model.wadl.Description;

@PssPermissionRequired({ PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING,
		PssPermission.INCIDENTCLIP_REDACT_CLONED })
public class RedactionProjectResource extends PssSubResource {

	private static final Log LOG = Log.makeLog();

	// Fixed for the life of the instance; every action looks the project up again by this id.
	private final long redactionProjectId;

	protected RedactionProjectResource(PssResourceContext resourceContext, long redactionProjectId) {
		super(resourceContext);
		this.redactionProjectId = redactionProjectId;
	}

	@PUT
	@Path("retry")
	@Description("Retries creating the redaction project")
	@Operation(summary = "Retries creating the redaction project.", description = "Retries creating the redaction project.", responses = {
			@ApiResponse(responseCode = "200", description = "Retried creating the redaction project successfully."),
			@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions create a redaction project") })
	public void retryCreatingRedactionProject() {
		RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);
		if (redactionProject == null) {
			throw notFound("Redaction project not found");
		}
		// The deleted-with-render check comes first to give its specific error key; a DELETED
		// project without a latest render falls to the next branch and is a bad request, like any
		// status other than ANALYSIS_ERROR.
		if (redactionProject.getProjectStatus().equals(ProjectStatus.DELETED)
				&& Objects.nonNull(redactionProject.getLatestRender())) {
			throw new PssWebApplicationException("errorCannotRedactOverRenderWithDeletedProject");
		} else if (redactionProject.getProjectStatus() != ProjectStatus.ANALYSIS_ERROR) {
			throw badRequest("Redaction project is not in an error state");
		}
		// Reached only for ANALYSIS_ERROR, so a project in COMPOSING or RENDERING is never
		// restarted here.
		getLogic().calipsaRedactionLogic().tryToRestartCalipsaProjectWithoutProjectId(redactionProject);
	}

	@PUT
	@Path("cancel-analysis")
	@Description("Cancels the analysis of the redaction project. This will result in the deletion of the project.")
	@Operation(summary = "Cancels the analysis of the redaction project.", description = "Cancels the analysis of the redaction project. This will result in the deletion of the project.", responses = {
			@ApiResponse(responseCode = "200", description = "Analysis of the redaction project was cancelled successfully."),
			@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to cancel the analysis of the redaction project") })
	public void cancelAnalysis() {
		RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);
		if (redactionProject == null) {
			throw notFound("Redaction project not found");
		}

		// Only COMPOSING, PROCESSING and ANALYSIS_ERROR may be cancelled; a project in RENDERING,
		// for example, is logged at info and the request ends without an error.
		if (redactionProject.getProjectStatus() != ProjectStatus.COMPOSING
				&& redactionProject.getProjectStatus() != ProjectStatus.PROCESSING
				&& redactionProject.getProjectStatus() != ProjectStatus.ANALYSIS_ERROR) {
			LOG.info("Redaction project is in an incompatible state for cancellation of analysis : "
					+ redactionProject.getProjectStatus());
			return;
		}

		// The audit session is passed so the logic can attribute the cancellation to the current
		// user.
		getLogic().calipsaRedactionLogic().cancelProjectAnalysis(redactionProject, getAuditSession());
	}

	@PUT
	@Path("cancel-render")
	@Description("Cancels the rendering of the redaction project.")
	@Operation(summary = "Cancels the rendering of the redaction project.", description = "Cancels the rendering of the redaction project.", responses = {
			@ApiResponse(responseCode = "200", description = "Rendering of the redaction project was cancelled successfully."),
			@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to cancel the rendering of the redaction project") })
	public void cancelRender() {
		RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);
		if (redactionProject == null) {
			throw notFound("Redaction project not found");
		}
		// Only RENDERING and EXPORT_ERROR may be cancelled; other states are logged and return
		// normally, and no audit session is passed in this case.
		if (redactionProject.getProjectStatus() != ProjectStatus.RENDERING
				&& redactionProject.getProjectStatus() != ProjectStatus.EXPORT_ERROR) {
			LOG.info("Redaction project is in an incompatible state for cancellation of render : "
					+ redactionProject.getProjectStatus());
			return;
		}

		getLogic().calipsaRedactionLogic().cancelProjectRender(redactionProject);
	}

	@POST
	@Path("update-timestamp")
	public void updateRedactionProjectLastVisitedTimestamp() {
		RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);
		if (redactionProject == null) {
			// A missing project is reported as a plain 400 here, while the other actions use
			// notFound for the same case.
			throw new WebApplicationException(
					"Could not update the last visited timestamp for redaction project with id:" + redactionProjectId,
					Response.Status.BAD_REQUEST);
		}
		// No status check is made, so the timestamp is updated in any project state.
		getLogic().calipsaRedactionLogic().updateProjectLastAccessedTimestamp(redactionProject);
	}

}
