/*
 * Exposes one report job, fixed by the id given at construction, as a sub-resource: callers can
 * fetch its details, view its HTML pages, download its CSV or a zip of its directory, delete it,
 * retry it, or get options prefilled from it. Every endpoint first loads the job in a read-only
 * context and gets a ReportAllowedActions from getAllowedActionsForVisibleReport. A missing job
 * answers 404 and a forbidden action answers 403. File work and state-changing logic calls run
 * after that context closes. The file endpoints hold locked file-store handles and clear their
 * local reference once a handle goes to the response, so cleanup code closes a handle only when
 * the request fails.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.httpresource.DirectoryStreamingZipOutput;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.report.ReportAllowedActions;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.CreateReportOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportJobAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportTypeAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;

@PssPermissionRequired({
	PssPermission.REPORTS_VIEW, PssPermission.REPORTS_MANAGE,
	PssPermission.SCHEDULED_REPORTS_MANAGE, PssPermission.SCHEDULED_REPORTS_VIEW })
public class ReportResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	// Set once in the constructor; every endpoint reloads the job by this id rather than keeping
	// the entity.
	private long reportId;

	public ReportResource(PssResourceContext ctxt, long reportId) {
		super(ctxt);
		this.reportId = reportId;
	}

	// Data

	@GET
	public ReportJobAdto getReport() {
		// The DTO is built while the context is still open.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ReportJob report = ctxt.db.reportJobs.get(reportId);
			ReportAllowedActions allowedActions = getAllowedActionsForVisibleReport(report);
			if (!allowedActions.isVisible()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			return new ReportJobAdto(report, allowedActions.asString());
		}
	}

	@GET
	@Path("view/{path:[0-9a-z_A-Z./-]*}")
	public Response view(@PathParam("path") String path) {
		// First do all the DB stuff....
		ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!this.getAllowedActionsForVisibleReport(report).canViewContent()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}

		// Default to the main report page.
		if (StringUtil.isEmpty(path)) {
			// An empty path, which is what the viewRoot redirect produces, serves report.html.
			path = "report.html";
		}

		LockedFileStoreFile file = null;
		try {
			// Passes "html" where downloadCsv passes null. A missing file answers 404, and a file
			// store that is unavailable or cannot be locked answers 503.
			file = getLogic().reportLogic().getFileFromReportJob(report, path, "html");
			if (!file.exists()) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			LockedFileStoreFile tmpFile = file;
			// Clearing file hands the handle to the response entity; the finally block then closes
			// only a handle that never reached the response.
			file = null;
			return Response.ok().type(MediaType.TEXT_HTML_TYPE).entity(tmpFile).build();
		} catch (FileStoreUnavailableException | FileStoreLockException e) {
			throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
		} finally {
			IoUtil.close(file);
		}
	}

	@GET
	@Path("view")
	public Response viewRoot(@PathParam("path") String path, @Context UriInfo uriInfo) {
		// Sends a temporary redirect to the same URL with a trailing slash; view matches that URL
		// with an empty path and so serves report.html.
		return Response.temporaryRedirect(uriInfo.getAbsolutePathBuilder().path("/").build()).build();
	}

	@GET
	@Path("csv")
	public Response downloadCsv() {
		// First do all the DB stuff....
		ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!this.getAllowedActionsForVisibleReport(report).canViewContent()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}

		// The CSV name is the job's file base name plus .csv, and the same name is sent in
		// Content-Disposition.
		String path = report.getFileBaseName() + ".csv";
		LockedFileStoreFile file = null;
		try {
			file = getLogic().reportLogic().getFileFromReportJob(report, path, null);
			if (!file.exists()) {
				// Closes the handle directly before throwing, because this try block has no
				// finally.
				file.close();
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
		} catch (FileStoreUnavailableException | FileStoreLockException e) {
			IoUtil.close(file);
			throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
		}

		try {
			// Audits the download before the response is built; if the audit throws, file is still
			// set and the finally block closes it.
			getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withAffectedReportJob(report),
					AuditTemplateType.REPORT_DOWNLOAD, report.getName());

			LockedFileStoreFile tmpFile = file;
			file = null;
			return Response.ok().type(MediaType.APPLICATION_OCTET_STREAM_TYPE).header("Content-Disposition",
					"attachment; filename=" + report.getFileBaseName() + ".csv").entity(tmpFile).build();
		} finally {
			IoUtil.close(file);
		}

	}

	@GET
	@Path("download")
	public Response downloadZipped() {
		// First do all the DB stuff....
		ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			// Requires canDownload, whereas the view and CSV endpoints require canViewContent.
			if (!this.getAllowedActionsForVisibleReport(report).canDownload()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

		}

		StreamingOutput fileStream;
		try {
			LockedFileStoreDir dir = getLogic().getLockedFileStoreDir(report);
			if (dir == null) {
				LOG.warn("No directory for report.");
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}

			fileStream = new DirectoryStreamingZipOutput(dir, null, true); // fs zip stream
		} catch (FileStoreLockException e) {
			LOG.warn("Cannot lock export job for download");
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		String message = "Download Report Job: " + report.getName();
		// Logged through AuditLog.reportEvent rather than the audit template used for CSV
		// downloads; it runs after the stream object is created but before the response writes any
		// bytes.
		getLogic().log(AuditLog.reportEvent(AuditEntry.EventType.REPORT_DOWNLOAD, getAuditSession(), report, message));

		return Response.ok().type(MediaType.APPLICATION_OCTET_STREAM_TYPE).header("Content-Disposition",
				"attachment; filename=" + report.getFileBaseName() + ".zip").entity(fileStream)
				.build();
	}

	@POST
	@Path("delete")
	public void deleteReport() {
		// Do all the checking in this thread context so we know we can actully
		// delete this report.
		ReportJob report;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!this.getAllowedActionsForVisibleReport(report).canDelete()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			// Queued and generating jobs cannot be deleted; these state checks run in the same
			// context as the permission check.
			if (report.isQueued()) {
				throw new PssWebApplicationException("errorCannotDeleteQueuedReport");
			}

			if (report.isGenerating()) {
				throw new PssWebApplicationException("errorCannotDeleteGeneratingReport");
			}

		}

		// Deletion runs after the context has closed and receives a one-element list.
		getLogic().reportLogic().deleteReportJobs(CollectionUtil.list(report), this.getAuditSession());
	}

	@POST
	@Path("retry")
	public void retryReport() {
		// Do all the checking in this thread context so we know we can actully
		// retry this report.
		ReportJob report = null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			report = ctxt.db.reportJobs.get(reportId);
			if (!this.getAllowedActionsForVisibleReport(report).canRetry()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			// Only a failed job can be retried.
			if (!report.isFailed()) {
				throw new PssWebApplicationException("errorCannotRetryReportWhichHasntFailed");
			}

			// The job is reset with prepareForRetry inside the context, then handed to
			// retryReportJob after the context closes.
			report.prepareForRetry();
		}

		getLogic().reportLogic().retryReportJob(report, this.getAuditSession());
	}

	@Path("create")
	@GET
	public CreateReportOptionsAdto getCreateReportOptionsFromReport() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			CreateReportOptionsAdto options = new CreateReportOptionsAdto();
			ReportJob report = ctxt.db.reportJobs.get(reportId);
			if (!getAllowedActionsForVisibleReport(report).isVisible()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			// Prefills the options from this job's type, config, dates, report time and args.
			options.reportType = report.getType();
			options.config = report.getConfig();
			options.startDate = report.getStartDate();
			options.endDate = report.getEndDate();
			options.showAutoCopyFileEnabled = getLogic().fileStorageLogic().doesActiveReportAutoCopyFileSpaceExist();
			options.reportTypes = new ArrayList<ReportTypeAdto>();
			// Offers every implemented report type, in enum declaration order, not only this job's
			// type.
			for (ReportType type : ReportType.values())
			{
				if (type.isImplemented())
				{
					ReportTypeAdto reportTypeAdto = new ReportTypeAdto(type, getLogic().getInitSettings());
					options.reportTypes.add(reportTypeAdto);
				}
			}

			options.defaultReportTime = report.getReportTime();
			options.args = getLogic().reportLogic().getArgs(report.getArgs());
			return options;
		}
	}

	// Utility internal Methods

	private ReportAllowedActions getAllowedActionsForVisibleReport(ReportJob report) {
		// A missing job answers 404 before any permission check, so callers can treat report as
		// non-null afterwards.
		if (report == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return new ReportAllowedActions(report, getVisit());
	}
}
