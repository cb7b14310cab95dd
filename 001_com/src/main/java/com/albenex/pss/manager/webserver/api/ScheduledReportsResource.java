/*
 * Serves the scheduled-reports REST endpoints. A GET returns the reports visible to the caller,
 * each paired with its latest report job and the actions this visit may take on it. A POST creates
 * a scheduled report after checking the request and any auto-copy path, resolves an optional
 * custom schedule, and hands the new entity to the scheduled-report logic with the audit session.
 * Numeric ids are routed to a per-report sub-resource. The subscribe endpoint registers a live
 * feed subscription and returns its id.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.report.ScheduledReportAllowedActions;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduledReportsResource extends PssSubResource {

  public ScheduledReportsResource(PssResourceContext ctxt) {
    super(ctxt);
  }

  /**
   * The path regex admits only digits, so the one remaining case is id 0; returning null from a
   * sub-resource locator makes JAX-RS answer not found.
   */
  @Path("/{id:\\d+}")
  public ScheduledReportResource getScheduledReportResource(@PathParam("id") long scheduledReportId) {
    if (scheduledReportId != 0) {
      return new ScheduledReportResource(getResourceContext(), scheduledReportId);
    }
    return null;
  }

  @GET
  @PssPermissionRequired({ PssPermission.SCHEDULED_REPORTS_VIEW, PssPermission.SCHEDULED_REPORTS_MANAGE })
  public List<ScheduledReportAdto> getScheduledReports() {
    List<ScheduledReportAdto> scheduledReportAdtos = new ArrayList<>();
    List<ScheduledReport> scheduledReports = getLogic().scheduledReportLogic().getVisibleScheduledReports();
    // Latest jobs are fetched once as a map keyed by scheduled report id rather than once per
    // report; a report with no entry gets a null latest job.
    Map<Long, ReportJob> latestReports = getLogic().scheduledReportLogic().getLatestReports();
    for (ScheduledReport scheduledReport : scheduledReports) {
      ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(scheduledReport, getVisit());
      ReportJob latestReport = latestReports.get(scheduledReport.getId());
      scheduledReportAdtos.add(ScheduledReport.makeAdto(scheduledReport, latestReport, getLogic().getSettings().getScheduledReportTime(), allowedActions.asString(), false, null));
    }
    return scheduledReportAdtos;
  }

  @POST
  @PssPermissionRequired(PssPermission.SCHEDULED_REPORTS_MANAGE)
  public void addScheduledReport(ScheduledReportAdto adto) {
    
    // Rejects with 400 before any path check or schedule lookup is done.
    if (!adto.validate(true)) {
      throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }
    
    if (adto.autoCopyFilePath != null) {
      validateAutoCopyPath(adto.autoCopyFilePath);
    }
    
    CustomReportSchedule schedule = null;
    if (adto.customSchedule != null) {
      // Look up the schedule in a short-lived read-only context
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        schedule = ctxt.db.customReportSchedules.get(adto.customSchedule.id);
      }
    }

    // The entity is built from the request and the resolved schedule, or a null schedule when none
    // was given; persistence and auditing happen inside addScheduledReportJob.
    ScheduledReport scheduledReport = new ScheduledReport(adto, schedule);
    getLogic().scheduledReportLogic().addScheduledReportJob(scheduledReport, getAuditSession());
  }

  /**
   * Holds the locked auto-copy store directory for the whole check and releases it when the try
   * block ends. The root has trailing slashes stripped and is normalized, so a root of
   * "/data/copy/" is compared as "/data/copy". The path built by fsPathWithSubDir from the file
   * space and the requested sub-path must begin with that root.
   */
  private void validateAutoCopyPath(String autoCopyFilePath) {
    try (ExclusiveFileStoreDir fsDir = getLogic().fileStorageLogic().getLockedReportAutoCopyFileStoreDir()) {
      FileSpace fs = getLogic().fileStorageLogic().getReportAutoCopyFileSpace();
      String rootPath = getLogic().fileStorageLogic().getFileSpaceDirFromFsId(fsDir.getFileSpaceId()).toString().replaceAll("/+$", "");
      java.nio.file.Path rootPathFixed = Paths.get(rootPath).normalize();
      if (!StringUtil.startsWithOneOf(FileStorageLogic.fsPathWithSubDir(fs, autoCopyFilePath, getLogic()), rootPathFixed.toString())) {
        throw new PssWebApplicationException("errorPathOutsideOfFilespace");
      }
    } catch (PssWebApplicationException e){
      throw e;
    } catch (Exception e) {
      throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }
  }

  @POST
  @Path("subscribe")
  @PssPermissionRequired({ PssPermission.SCHEDULED_REPORTS_VIEW, PssPermission.SCHEDULED_REPORTS_MANAGE })
  public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
    if (data == null) {
      throw noData();
    }
    FeedController controller = getFeedController(data.feedId);

    // The subscription keeps this request's visit, so allowed actions in later events are computed
    // for this subscriber.
    ScheduledReportsSubscription subscription = new ScheduledReportsSubscription(controller, getLogic(), getVisit());
    controller.addSubscription(subscription);

    return new CreateSubscriptionResponseAdto(subscription.getId());
  }
}
