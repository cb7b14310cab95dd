/*
 * Serves one scheduled report by id: read, delete, update, and download of its latest CSV. Each
 * method first loads the report in a read-only context and answers 404 if it is absent. Delete and
 * update then run through scheduledReportLogic with the audit session after that context has
 * closed. A read also works out the actions allowed for the current visit, whether the latest
 * run's CSV file exists, and the full auto-copy path.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.report.ScheduledReportAllowedActions;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

public class ScheduledReportResource extends PssSubResource {

    /**
     * Set only in the constructor; each request looks the report up again by this id.
     */
    private long scheduledReportId;

    public ScheduledReportResource(PssResourceContext ctxt, long scheduledReportId) {
        super(ctxt);
        this.scheduledReportId = scheduledReportId;
    }

    @GET
    @PssPermissionRequired({PssPermission.SCHEDULED_REPORTS_VIEW, PssPermission.SCHEDULED_REPORTS_MANAGE})
    public ScheduledReportAdto getScheduledReport() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ScheduledReport scheduledReport = ctxt.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) throw new WebApplicationException(Status.NOT_FOUND);
            ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(scheduledReport, getVisit());
            ReportJob latestReport = getLogic().scheduledReportLogic().getLatestReportForScheduledReport(scheduledReport);
            // Stays false when the report has not run yet, so no download link is offered.
            boolean showDownloadUrl = false;
            try {
                if (latestReport != null) {
                    // The file is opened locked and closed by try-with-resources right after its
                    // existence is checked.
                    try (LockedFileStoreFile file = getLogic().reportLogic()
                            .getFileFromReportJob(latestReport, latestReport.getFileBaseName() + ".csv", null)) {
                        showDownloadUrl = file.exists();
                    }
                }
            } catch (FileStoreUnavailableException | FileStoreLockException e) {
                // A file store that is unavailable or cannot be locked makes the whole GET answer
                // 404, not just hide the download link.
                throw new WebApplicationException(Status.NOT_FOUND);
            }
            String fullAutoCopyPath = createAutoCopyPath(getLogic().fileStorageLogic().getReportAutoCopyFileSpace(), scheduledReport);
            return ScheduledReport.makeAdto(scheduledReport, latestReport, getLogic().getSettings().getScheduledReportTime(),
                    allowedActions.asString(), showDownloadUrl, fullAutoCopyPath);
        }
    }

    private String createAutoCopyPath(FileSpace fileSpace, ScheduledReport report) {
        // A report without an auto-copy path gets null. When no auto-copy storage is configured, a
        // fixed message is returned instead. Otherwise the file space and subdirectory are joined
        // by fsPathWithSubDir.
        if (report.getAutoCopyFilePath() == null) return null;
        if (fileSpace == null) return "No report auto copy storage path";
        return FileStorageLogic.fsPathWithSubDir(fileSpace, report.getAutoCopyFilePath(), getLogic());
    }

    @DELETE
    @PssPermissionRequired({PssPermission.SCHEDULED_REPORTS_MANAGE})
    public void removeScheduledReport() {
        ScheduledReport scheduledReport = null;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            scheduledReport = ctxt.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) throw new WebApplicationException(Status.NOT_FOUND);
        }
        // The entity was loaded in the read-only context, which is already closed here, and
        // deletion and auditing are left to scheduledReportLogic.
        getLogic().scheduledReportLogic().deleteScheduledReport(scheduledReport, getAuditSession());
    }

    @PUT
    @PssPermissionRequired({PssPermission.SCHEDULED_REPORTS_MANAGE})
    public void updateScheduledReport(ScheduledReportAdto adto) {
        ScheduledReport scheduledReport = null;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            scheduledReport = ctxt.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) throw new WebApplicationException(Status.NOT_FOUND);
            // The existence check runs first, so an unknown id gives 404 even when the body is
            // also invalid.
            if (!adto.validate(false)) throw new WebApplicationException(Status.BAD_REQUEST);
        }
        // The update runs outside the read-only context and is audited through the audit session.
        getLogic().scheduledReportLogic().updateScheduledReport(scheduledReport, adto, getAuditSession());
    }

    @GET
    @Path("/csv")
    @PssPermissionRequired({PssPermission.SCHEDULED_REPORTS_MANAGE})
    public Response downloadCsv() {
        ReportJob report;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ScheduledReport scheduledReport = ctxt.db.scheduledReports.getById(scheduledReportId);
            if (scheduledReport == null) throw new WebApplicationException(Status.NOT_FOUND);
            // Only the most recent run is considered; older runs cannot be downloaded through this
            // endpoint.
            report = getLogic().scheduledReportLogic().getLatestReportForScheduledReport(scheduledReport);
        }
        // a scheduled report that has not run yet has no report to download
        if (report == null) throw new WebApplicationException(Status.NOT_FOUND);
        // The download is handed to ReportResource for the latest run's id, so that resource's CSV
        // handling produces the response.
        ReportResource reportsResource = new ReportResource(getResourceContext(), report.getId());
        return reportsResource.downloadCsv();
    }
}
