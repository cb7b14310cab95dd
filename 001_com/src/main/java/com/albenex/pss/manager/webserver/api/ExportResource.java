/*
 * Handles one export job, whose id is fixed at construction: details, delete, retry, state update,
 * file download, access URLs and a change subscription. Every action except download first loads
 * the job with its joins in a read-only context. It then asks ExportAllowedActions, built from the
 * job and the current visit, whether the action is allowed, giving 404 for a missing job and 403
 * for a refused action. The change itself goes through exportLogic after that context is closed.
 * Download is marked anonymous and leaves the password check and job lookup to
 * DownloadExportService, turning its failures into failed-download responses.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.export.DownloadExportResult;
import com.albenex.pss.manager.logic.export.DownloadExportService;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.Closeable;
import java.io.IOException;

/**
 * A caller needs at least one of the three export management permissions; the per-job checks below
 * then narrow what each caller may do.
 */
@PssPermissionRequired({ PssPermission.EXPORT_MANAGE_ALL, PssPermission.EXPORT_MANAGE_OWN,
		PssPermission.EXPORT_MANAGE_SUPERVISED })
@SecurityRequirements({
		@SecurityRequirement(name = "Api-Key-Basic"),
		@SecurityRequirement(name = "Api-Key-Digest") })
public class ExportResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	private final long exportId;

	public ExportResource(PssResourceContext ctxt, long exportId) {
		super(ctxt);
		this.exportId = exportId;
	}

	// Requires visibility, and embeds the allowed-action string in the response so the client
	// knows which operations it may offer.
	@GET
	@Operation(summary = "Retrieve the details of a specific export.",
		responses = {
			@ApiResponse(responseCode = "200",
				description = "Retrieved the details of the export",
				content = @Content(
						mediaType = MediaType.APPLICATION_JSON,
						schema = @Schema(implementation = ExportAdto.class))),
			@ApiResponse(responseCode = "400",
				description = "The data provided was invalid"),
			@ApiResponse(responseCode = "401",
				description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403",
				description = "The authentication credentials provided has insufficient permissions retrieve the export"),
			@ApiResponse(responseCode = "404",
				description = "The export does not exist") }
		)
	public ExportAdto getExport() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ExportJob exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
			ExportAllowedActions allowedActions = getAllowedActionsForVisibleExport(exportJob);
			if (!allowedActions.isVisible()) {
				throw new WebApplicationException(Status.FORBIDDEN);
			}
			return new ExportAdto(exportJob, allowedActions.asString(), getLogic());
		}
	}

	// A LockException from the delete is reported as the "exportUnableToDelete" error.
	@POST
	@Path("delete")
	@Hidden
	public void deleteExport() {
		ExportJob exportJob;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
			if (!getAllowedActionsForVisibleExport(exportJob).canDelete()) {
				throw new WebApplicationException(Status.FORBIDDEN);
			}
		}

		try {
			getLogic().exportLogic().deleteExportJob(exportJob, getAuditSession());
		} catch (LockException e) {
			throw new PssWebApplicationException("exportUnableToDelete");
		}
	}

	@POST
	@Path("retry")
	@Hidden
	public void retryExport() {
		ExportJob exportJob;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
			if (!getAllowedActionsForVisibleExport(exportJob).canRetry()) {
				throw new WebApplicationException(Status.FORBIDDEN);
			}
		}

		getLogic().exportLogic().retryExportJob(exportJob, getAuditSession(), false);
	}

	// A null body gives 400. Only SUCCEEDED, FAILED, UPLOADING and AWAITING_CONFIRMATION are
	// applied, so any other requested state returns without a change or an error.
	@PUT
	@Path("update")
	@Hidden
	public void updateExport(ExportAdto exportAdto) {
		if (exportAdto == null) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}

		ExportJob exportJob;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
			if (!getAllowedActionsForVisibleExport(exportJob).canUpdate()) {
				throw new WebApplicationException(Status.FORBIDDEN);
			}
		}

		if (exportAdto.state == ExportJobState.SUCCEEDED ||
				exportAdto.state == ExportJobState.FAILED ||
				exportAdto.state == ExportJobState.UPLOADING ||
				exportAdto.state == ExportJobState.AWAITING_CONFIRMATION) {
			updateExportJob(exportJob, exportAdto.state, exportAdto.errorMessage);
		}
	}

	// Only a job that is QUEUED, UPLOADING or AWAITING_CONFIRMATION may move; a job already
	// SUCCEEDED or FAILED gets 400 for any update. Terminal states stamp the completion time, and
	// the error message is stored only for FAILED when one is given.
	private void updateExportJob(ExportJob exportJob, ExportJobState state,
			String errorMessage) {
		if (exportJob.getState() != ExportJobState.QUEUED
				&& exportJob.getState() != ExportJobState.UPLOADING
				&& exportJob.getState() != ExportJobState.AWAITING_CONFIRMATION) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}

		exportJob.setState(state);
		if (state == ExportJobState.SUCCEEDED || state == ExportJobState.FAILED) {
			exportJob.setJobCompletionTimeStamp(DateUtil.getNow());
		}

		if (state == ExportJobState.FAILED && errorMessage != null) {
			exportJob.setErrorMessage(errorMessage);
		}

		getLogic().exportLogic().updateExportJob(exportJob, getAuditSession());
		// The job is persisted first and the audit entry is written afterwards; the FAILED entry
		// appends errorMessage as it was received.
		switch (state) {
			case SUCCEEDED:
				getLogic().log(AuditLog.exportEvent(
						AuditEntry.EventType.EXPORT_COMPLETE, getAuditSession(), exportJob,
						"Export Complete: " + exportJob.getDescription(), null));
				break;

			case FAILED:
				getLogic().log(AuditLog.exportEvent(
						AuditEntry.EventType.EXPORT_FAILED, getAuditSession(), exportJob,
						"Export Failed: " + exportJob.getDescription()
								+ ": " + errorMessage,
						null));
				break;

			case QUEUED:
			case UPLOADING:
			case AWAITING_CONFIRMATION:
			default:
				// Don't do anything
		}
	}

	// The file handle is closed here only when no response was built, which is what
	// downloadExportSuccessful tracks; once a response exists, it is left open for that response.
	@GET
	@PssPermissionRequired(anon = true)
	@Path("download")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Hidden
	public Response downloadExport(@QueryParam("password") String password) {
		DownloadExportService downloadExportService = getLogic()
				.exportLogic()
				.downloadExportService();

		DownloadExportResult downloadExportResult = null;
		boolean downloadExportSuccessful = false;
		try {
			downloadExportResult = downloadExportService.execute(
					password, exportId, getVisit(), getAuditSession());

			Response response = createFileDownloadResponse(
					downloadExportResult.file(),
					downloadExportResult.attachmentName(),
					null);
			downloadExportSuccessful = true;
			return response;
		} catch (WebApplicationException e) {
			return createFailedFileDownloadResponse(e.getResponse().getStatus());
		} catch (FileStoreLockException e) {
			LOG.warn("Cannot lock export job for download");
			return createFailedFileDownloadResponse(Status.SERVICE_UNAVAILABLE);
		} catch (IOException e) {
			LOG.error(e, "Error downloading export");
			return createFailedFileDownloadResponse(Status.INTERNAL_SERVER_ERROR);
		} finally {
			if (!downloadExportSuccessful) {
				if (downloadExportResult != null) {
					if (downloadExportResult.file() instanceof Closeable) {
						IoUtil.close((Closeable) downloadExportResult.file());
					}
				}
			}
		}
	}

	// Requires the anonymous-share permission and hands the already loaded job to the
	// sub-resource.
	@Path("accessUrls")
	@Hidden
	public ExportAccessUrlsResource getAccessUrls() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ExportJob exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
			if (!getAllowedActionsForVisibleExport(exportJob).canAccessAnonymousShares()) {
				throw new WebApplicationException(Status.FORBIDDEN);
			}
			return new ExportAccessUrlsResource(getResourceContext(), exportJob);
		}
	}

	// Requires visibility, then subscribes with a filter limited to this export id and including
	// completed automatic exports; the id returned is the one the subscription object reports.
	@POST
	@Path("subscribe")
	@Hidden
	public CreateSubscriptionResponseAdto subscribe(ExportsResource.ExportSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}

		FeedController controller = getFeedController(data.feedId);
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ExportJob exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
			if (!getAllowedActionsForVisibleExport(exportJob).isVisible()) {
				throw new WebApplicationException(Status.FORBIDDEN);
			}
		}

		ExportJobFilter filter = new ExportJobFilter();
		filter.exportId = exportId;
		filter.includeCompletedAuto = true;
		ExportsResource.ExportJobSubscription subscription = new ExportsResource.ExportJobSubscription(controller,
				filter, getLogic(), getVisit(), true, null);
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	// Only checks existence; each caller still tests the specific permission on the returned
	// actions.
	private ExportAllowedActions getAllowedActionsForVisibleExport(ExportJob export) {
		if (export == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		return new ExportAllowedActions(export, getVisit());
	}
}
