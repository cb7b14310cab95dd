/*
 * Uploads export artefacts to an evidence service through a session opened by init(). init()
 * checks the mTLS settings and the clip-tracking rule, then chains asynchronous calls: get a
 * session, get an auth token, and look up the owner's user id if the session lacks one. It blocks
 * on creationFuture until that chain finishes. Any failure is audited and rethrown as an
 * IOException. The copy methods and finalise() use the session, so they depend on a successful
 * init(); shutdown() cancels any pending creation and then closes the session.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComSession;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComUpload;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class EvidenceComExportServiceImpl implements OffsiteExportService {

  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  private final ExportJob job;
  private final Incident incident;
  private final ExportProfileEvidenceComConfig config;

  /**
   * Assigned only inside the getSession callback, so it stays null until init() gets that far.
   */
  private EvidenceComSession session;

  /**
   * Completed by the last step of the callback chain, or failed by any step; init() waits on it
   * and close() cancels it.
   */
  private CompletableFuture<Void> creationFuture;

  public EvidenceComExportServiceImpl(Logic logic, ExportJob job, Incident incident) {
    this.logic = logic;
    this.job = job;
    this.incident = incident;
    // Read once from the job's profile; every later step uses this same config object.
    this.config = job.getProfile().asEvidenceComConfig();
  }

  @Override
  public void init() throws IOException {
    LOG.info("Creating Evidence session for export %s", job.getSignature());
    try {
      // With TLS on, both the client certificate and its password must be non-empty, and this is
      // checked before any remote call.
      if (config.tlsEnabled) {
        if (StringUtil.isEmpty(config.clientCertificate) || StringUtil.isEmpty(config.clientCertPassword)) {
          throw new IOException("mTLS enabled but missing client certificate or password from configuration");
        }
      }

      // Refuses the export before opening a session when every tracked clip in scope is already
      // marked exported.
      if (hasExportedAllClips()) {
        throw new IOException("Exported clips found. Export profile does not permit re-exporting of clips that have already been exported");
      }

      // A fresh future for each init() call, so an earlier result is never reused.
      creationFuture = new CompletableFuture<>();

      // The callback either fails the future or stores the session, copies the job priority onto
      // it and asks for a token, with handleAuthTokenResult continuing the chain.
      logic.evidenceComLogic().getSession(false, job, config, res -> {
        if (res.failed()) {
          creationFuture.completeExceptionally(res.cause());

        } else {
          session = res.result();
          session.setPriority(job.getPriority());
          logic.evidenceComLogic().getAuthToken(session, 0, this::handleAuthTokenResult);
        }
      });

      // Blocks until the chain completes; a failure inside the chain comes out as an
      // ExecutionException and is handled below.
      creationFuture.get();

    } catch (Exception e) {
      final String message = "Failed to create Evidence session";

      // Every failure is audited the same way, including the two validation IOExceptions thrown
      // above, and unknown fields are filled with "n/a".
      logic.auditLogic().logAudit(
              AuditEntryBuilder
                      .createWithoutSession()
                      .withAffectedExportJob(job),
              AuditTemplateType.EVIDENCE_COM_EVIDENCE_FAILED,
              job.getDetailsForAuditLog("n/a", "n/a", incident != null ? incident.getSignature() : "n/a", job.getOutputFilename(), job.safeGetSize(), message + e.getMessage()));

      throw new IOException(message, e);
    }
  }

  /**
   * Returns true only when tracking is enabled, an incident exists, at least one clip is in scope,
   * and every in-scope clip has status YES. With no selection, all clips including child clips are
   * in scope. Otherwise only incident clips whose id was selected are counted. Example: ids
   * {4,7,9} are selected and only 4 and 7 exist, both YES, so total=2 and count=2, giving true. An
   * incident with no clips gives total=0 and so false.
   */
  boolean hasExportedAllClips() {
    if (job.getProfile().isIncidentClipExportTracking() && incident != null) {
      List<IncidentVideoClip> clips = incident.getClipsIncludingChildClips();

      long total, count;
      if (job.getSelectedClipIds() == null || job.getSelectedClipIds().length == 0) {
        total = clips.size();
        count = clips.stream().filter(c -> c.getExportStatus() == TrackedExportStatus.YES).count();
      } else {
        Set<Long> selectedIds = Arrays.stream(job.getSelectedClipIds()).collect(Collectors.toSet());
        total = clips.stream().filter(c -> selectedIds.contains(c.getId())).count();
        count = clips.stream().filter(c -> selectedIds.contains(c.getId()) && c.getExportStatus() == TrackedExportStatus.YES).count();
      }
      return total > 0 && total == count;
    }
    return false;
  }

  /**
   * Second step of the chain; the user lookup runs only when the session has no owner id yet,
   * otherwise creation is complete.
   */
  private void handleAuthTokenResult(AsyncResult<Void> tokenResult) {
    if (tokenResult.failed()) {
      creationFuture.completeExceptionally(tokenResult.cause());

    } else if (StringUtil.isEmpty(session.getOwnerId())) {
      // Look up the owner's user UUID once and keep it in the session.
      logic.evidenceComLogic().getUser(session, job.getOwner().getUsername(), 0, userResult -> setUserUuidIntoSession(userResult));
    } else {
      creationFuture.complete(null);
    }
  }

  /**
   * Last step of the chain; any throwable while storing the id fails the future instead of
   * escaping the callback, so init() is not left waiting.
   */
  private void setUserUuidIntoSession(AsyncResult<UserInfoDto> userResult) {
    if (userResult.failed()) {
      creationFuture.completeExceptionally(userResult.cause());

    } else {
      try {
        session.setOwnerId(userResult.result().id);
        creationFuture.complete(null);
      } catch (Throwable t) {
        creationFuture.completeExceptionally(t);
      }
    }
  }

  @Override
  public void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
    LOG.info("Initiating upload of file to Evidence: " + targetFileName);
    // Hands the file to uploadFile on the session created by init(), together with its target name
    // and metadata.
    EvidenceComUpload upload = new EvidenceComUpload(f, targetFileName, metadata);
    logic.evidenceComLogic().uploadFile(session, upload);
  }

  @Override
  public void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
    LOG.info("Initiating upload of stream to Evidence: " + targetFileName);
    // Same as the file upload, but the declared size goes with the stream.
    EvidenceComUpload upload = new EvidenceComUpload(stream, size, targetFileName, metadata);
    logic.evidenceComLogic().uploadFile(session, upload);
  }

  /**
   * Nothing is removed on the remote side.
   */
  @Override
  public void deleteTargetFile(ExportJob job, String targetFileName) throws IOException {
    /* no-op */
  }

  @Override
  public void close() throws IOException {
    // Only stops a pending session creation and leaves the session open; any error is logged and
    // not thrown.
    try {
      creationFuture.cancel(true);
    } catch (Throwable t) {
      LOG.warn("Failed to cancel creation future", t);
    }
  }

  @Override
  public void finalise() throws IOException {
    // Closes the session itself; shutdown() calls this after close().
    session.close();
  }

  @Override
  public void shutdown() throws IOException {
    LOG.info("Shutting down Evidence session for export %s", job.getSignature());
    close();
    finalise();
  }

}
