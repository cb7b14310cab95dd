/*
 * Keeps one client's view of scheduled reports in step through a feed. The first createEvent sends
 * the full visible list and turns on delta capture. After that, listener callbacks record which
 * reports changed or were deleted, and each later createEvent sends only those ids. The cached
 * DTOs, the pending sets and both flags are guarded by the instance monitor, because callbacks and
 * createEvent run from different callers. Deleting the job currently shown as a report's latest
 * sets requireQuery, which forces a full re-query on the next event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.report.ScheduledReportAllowedActions;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ScheduledReportsSubscription extends FeedLogicSubscription implements PssServerListener.ReportListener {
  private static final Log LOG = Log.makeLog();
  private final Logic logic;
  private final PssVisit visit;
  /**
   * Starts true so that the first event is a full snapshot.
   */
  private boolean requireQuery = true;
  /**
   * Stays false until the first createEvent. Changes that happen before it are ignored, because
   * the initial full query already includes them.
   */
  private boolean captureDeltas;
  /**
   * Holds the last status built for each report id. reportJobUpdated changes these entries in
   * place, so a later event sends the changed object.
   */
  private final HashMap<Long, ScheduledReportAdto> visibleTargets = new HashMap<>();
  private final HashSet<Long> deletedTargets = new HashSet<>();
  private final HashSet<Long> updatedTargets = new HashSet<>();

  public ScheduledReportsSubscription(FeedController feed, Logic logic, PssVisit visit) {
    super(feed);
    this.logic = logic;
    this.visit = visit;
  }

  @Override
  public synchronized FeedEventAdto createEvent() {
    LOG.trace("createEvent(); query:%s", requireQuery);
    List<ScheduledReportAdto> targets = new ArrayList<>();
    List<Long> deletedTargetIds = new ArrayList<>();

    // The flag is read and cleared before querying, and captureDeltas is set here. Callbacks wait
    // on the monitor during the query and are then recorded as deltas.
    boolean query = requireQuery;
    requireQuery = false;
    captureDeltas = true;
    if (query) {
      List<ScheduledReport> allTargets = logic.scheduledReportLogic().getVisibleScheduledReports();
      Map<Long, ReportJob> latestReports = logic.scheduledReportLogic().getLatestReports();
      for (ScheduledReport target: allTargets) {
        ReportJob latestReport = latestReports.get(target.getId());
        ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(target, visit);
        ScheduledReportAdto adto = ScheduledReport.makeAdto(target, latestReport, logic.getSettings().getScheduledReportTime(), allowedActions.asString(), false, null);
        targets.add(adto);
        visibleTargets.put(target.getId(), adto);
        // A report that shows up again in a full query cancels any deletion still pending for it.
        deletedTargets.remove(target.getId());
      }
    }

    if (!updatedTargets.isEmpty()) {
      // For example, if the query returned reports 1 and 2 and updatedTargets holds {2, 5}, id 2
      // is dropped from the set and only 5 is appended, so no report is sent twice.
      if (!targets.isEmpty()) {
        // Skip updates for targets already included by the full query
        for (ScheduledReportAdto target: targets) {
          updatedTargets.remove(target.id);
        }
      }
      for (Long updatedTargetId: updatedTargets) {
        targets.add(visibleTargets.get(updatedTargetId));
      }
      updatedTargets.clear();
    }
    if (!deletedTargets.isEmpty()) {
      deletedTargetIds.addAll(deletedTargets);
      deletedTargets.clear();
    }

    // Null means there is nothing to send for this event.
    if (targets.isEmpty() && deletedTargetIds.isEmpty()) {
      return null;
    }
    return new FeedEventAdto.ScheduledReports(targets, deletedTargetIds);
  }

  @Override
  public void scheduledReportJobUpdated(ScheduledReport scheduledReport) {
    processChangedTarget(scheduledReport, null);
  }

  @Override
  public void scheduledReportJobAdded(ScheduledReport scheduledReport) {
    processChangedTarget(scheduledReport, null);
  }

  @Override
  public void scheduledReportJobDeleted(ScheduledReport scheduledReport) {
    // A deletion drops the report from the visible and updated sets and adds it to the deleted
    // set, so clients remove it on the next event.
    synchronized (this) {
      if (captureDeltas) {
        Long identifier = scheduledReport.getId();
        visibleTargets.remove(identifier);
        updatedTargets.remove(identifier);
        deletedTargets.add(identifier);
        triggerEvent();
      }
    }
  }

  /**
   * Creating a job and reporting its progress do not change what is sent; only finished or deleted
   * jobs matter here.
   */
  @Override
  public void reportJobAdded(ReportJob job) {
  }

  @Override
  public void reportJobProgress(ReportJob job, Integer percentComplete, String message) {
  }

  @Override
  public synchronized void reportJobUpdated(ReportJob job) {
    // Only jobs that are ready to view and belong to a scheduled report are considered. A job
    // older than the cached latest is ignored: with latestReportId 10, job 9 is skipped and job 11
    // replaces it.
    if (captureDeltas && job.isReadyToView() && job.getScheduledReportId() != null) {
      ScheduledReportAdto status = visibleTargets.get(job.getScheduledReportId());
      if (status != null && (status.latestReportId == null || status.latestReportId < job.getId())) {
        status.updateLatestJob(job);
        updatedTargets.add(status.id);
        triggerEvent();
      }
    }
  }

  @Override
  public synchronized void reportJobDeleted(ReportJob job) {
    if (captureDeltas && job.getScheduledReportId() != null) {
      ScheduledReportAdto status = visibleTargets.get(job.getScheduledReportId());
      // The job that becomes the latest after this deletion is not known here, so the next event
      // re-queries everything instead of patching the cache.
      if (status != null && ObjectUtil.areEqual(status.latestReportId, job.getId())) {
        requireQuery = true;
        triggerEvent();
      }
    }
  }

  /**
   * Builds a fresh status for the report and compares it with the cached one using equals. Only a
   * new id or a changed status is cached, queued and triggers an event, so repeated callbacks with
   * identical data send nothing.
   */
  synchronized void processChangedTarget(ScheduledReport target, String message) {
    if (captureDeltas) {
      Long identifier = target.getId();
      ScheduledReportAdto status = visibleTargets.get(identifier);
      ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(target, visit);
      ReportJob latestReport = logic.scheduledReportLogic().getLatestReportForScheduledReport(target);
      ScheduledReportAdto newStatus = ScheduledReportAdto.createStatus(target, latestReport, message, logic.getSettings().getScheduledReportTime(), allowedActions.asString());
      if (status == null || !status.equals(newStatus)) {
        LOG.trace("Target status %s; triggering event %s", status == null ? "added" : "updated", newStatus);
        updatedTargets.add(identifier);
        visibleTargets.put(identifier, newStatus);
        triggerEvent();
      }
    }
  }

}
