/*
 * Exports an incident's files to Auror in a fixed order of calls. init gets a session and fills it
 * with the event ID, site ID and event type, read from incident properties whose names come from
 * the init settings. updateTaskList, when no event ID exists yet, registers each copy task's file
 * with the session and creates a draft event; the response supplies the event ID, app URL and
 * per-file upload URLs. The copy methods upload through that session, and finalise writes an audit
 * entry. Each asynchronous Auror callback completes a CompletableFuture that the calling thread
 * blocks on, and init must succeed first because the later methods read the session it sets.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.CopyToExportDirTask;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.export.ExportTaskCollection;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.logic.auror.AurorSession;
import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.MimeTypesUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link OffsiteExportService} for exporting to Auror.
 * <p>
 * This implementation will create a draft event in Auror and then persist the returned event ID in the export
 * session, so that all files are associated with the event.
 */
public class AurorExportServiceImpl implements OffsiteExportService {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ExportJob job;
    private final Incident incident;
    private final ExportProfileAurorConfig config;
    /**
     * Used only to obtain the temp file that incoming streams are written to before upload.
     */
    private final ExportTaskHelper helper;

    /**
     * Set inside the init callback; it carries the event and site IDs, event type, registered
     * files with their upload URLs, and the app URL between calls.
     */
    private AurorSession session;
    /**
     * Kept as fields rather than locals so that close can cancel a wait that is still pending.
     */
    private CompletableFuture<Void> setupFuture;
    private CompletableFuture<Void> creationFuture;

    public AurorExportServiceImpl(Logic logic, ExportJob job, Incident incident, ExportTaskHelper helper) {
        this.logic = logic;
        this.job = job;
        this.incident = incident;
        this.helper = helper;

        this.config = job.getProfile().asAurorConfig();
    }

    @Override
    public void init() throws IOException {
        LOG.info("Creating Auror session for export %s", job.getSignature());

        try {
            // Created before getSession is called so the callback always has a future to complete,
            // even if it runs before getSession returns.
            setupFuture = new CompletableFuture<>();
            logic.aurorLogic().getSession(false, job, config, res -> {
                try {
                    // The failure cause is carried by setupFuture, so get below throws it wrapped,
                    // and the outer catch turns it into an IOException.
                    if (res.failed()) {
                        setupFuture.completeExceptionally(res.cause());
                        return;
                    }

                    session = res.result();

                    // Get the Auror Case ID
                    String caseIdFieldIdentifier = logic.getInitSettings().getAurorCaseIdFieldIdentifier();
                    // The case ID is optional: with no configured field or no such property the
                    // event ID stays null, and a new draft event is created later.
                    if (caseIdFieldIdentifier != null) {
                        Variant caseId = incident.getPropertyByName(caseIdFieldIdentifier);
                        if (caseId != null) {
                            session.setEventId(caseId.getText());
                        }
                    }

                    // Get the Auror Site ID
                    String siteIdFieldIdentifier = logic.getInitSettings().getAurorSiteIdFieldIdentifier();
                    if (siteIdFieldIdentifier != null) {
                        Variant siteId = incident.getPropertyByName(siteIdFieldIdentifier);
                        // Unlike the case ID, once a site ID field is configured a missing
                        // property or empty text fails the whole setup.
                        if (siteId == null || siteId.getText() == null) {
                            setupFuture.completeExceptionally(
                                    new IllegalArgumentException("Auror Site ID field not provided for export"));
                            return;
                        }
                        if (!logic.aurorLogic().validateSiteId(siteId.getText())) {
                            setupFuture.completeExceptionally(
                                    new IllegalArgumentException("Auror Site ID is invalid"));
                            return;
                        }
                        session.setSiteId(siteId.getText());
                    }

                    // Check for existing Event for export
                    if (session.getEventId() != null) {
                        logic.aurorLogic().getEvent(session, 0, getEventResult -> {
                            if (getEventResult.failed()) {
                                setupFuture.completeExceptionally(getEventResult.cause());
                                return;
                            }

                            setupFuture.complete(null);
                        });
                        return;
                    }

                    // Get the Auror Event Type
                    String eventTypeIdentifier = logic.getInitSettings().getAurorEventTypeFieldIdentifier();
                    if (eventTypeIdentifier != null) {
                        Variant eventType = incident.getPropertyByName(eventTypeIdentifier);
                        if (eventType != null) {
                            session.setEventType(eventType.getText());
                        }
                    }

                    // Make sure that we have an event type
                    if (session.getEventType() != null) {
                        setupFuture.complete(null);
                    } else {
                        setupFuture.completeExceptionally(
                                new IllegalArgumentException("Auror Event Type not provided for export"));
                    }
                } catch (Throwable e) {
                    setupFuture.completeExceptionally(e);
                }
            });

            // Blocks this thread until one of the callback branches completes or fails the future.
            setupFuture.get();

        } catch (Exception e) {
            // Also reached when close cancels the future or the wait is interrupted, so every
            // setup failure surfaces as an IOException.
            String message = "Failed to create Auror session : " + e.getMessage();
            throw new IOException(message, e);
        }
    }

    @Override
    public void updateTaskList(ExportTaskCollection tasks) throws IOException {
        // Don't bother creating Auror Event if we already have one
        if (session.getEventId() != null) {
            return;
        }

        creationFuture = new CompletableFuture<>();

        try {
            LOG.info("Building Auror event export list");

            // Build list of files that need to be exported
            tasks.getAllTasks().stream()
                    .filter(CopyToExportDirTask.class::isInstance)
                    .map(t -> (CopyToExportDirTask) t)
                    .forEach(task -> {
                        String mimeType = MimeTypesUtil.standardFileUploadMimeTypes().getContentType(task.getPath());
                        FileReferenceDto fileDto = new FileReferenceDto(mimeType, task.getPath(), task.getMetadata().getReference());
                        LOG.info("Adding file to Auror event: %s", task.getPath());
                        // Stored under the DTO's file identifier so that files in the draft
                        // response can be matched back to these references.
                        session.addFileForUpload(fileDto.fileIdentifier, fileDto);
                    });

            DraftEventDto eventDto = new DraftEventDto();
            eventDto.eventType = session.getEventType();
            eventDto.siteIdentifier = session.getSiteId();

            // Determine event time to set
            Date startTime = incident.getMediaStartTime(true);
            // Falls back to the incident's creation time when there is no media start time, so
            // occurredAt is always filled.
            if (startTime == null) {
                startTime = incident.getCreationTimeStamp();
            }

            // Convert Date to Auror datetime
            eventDto.occurredAt = startTime.toInstant().toString();

            // The draft lists exactly the files registered with the session above.
            eventDto.evidenceFiles = new ArrayList<>(session.getFilesForUpload());

            // Create draft event to get upload urls
            logic.aurorLogic().createDraftEvent(session, eventDto, 0, createRes -> {
                if (createRes.failed()) {
                    creationFuture.completeExceptionally(createRes.cause());
                    return;
                }

                // The event ID stored here is what finalise later writes to the audit entry.
                session.setEventId(createRes.result().id);
                session.setAppUrl(createRes.result().appUrl);

                // Update our list of files with upload urls
                for (FileReferenceDto file : createRes.result().evidenceFiles) {
                    FileReferenceDto fileRef = session.getFileRef(file.fileIdentifier);
                    if (fileRef != null) {
                        fileRef.uploadUrl = file.uploadUrl;
                    } else {
                        LOG.warn("Failed to find file reference for %s", file.fileIdentifier);
                    }
                }

                creationFuture.complete(null);
            });

            try {
                // Waits for the draft creation callback to complete or fail the future.
                creationFuture.get();
            } catch (Exception e) {
                String message = "Failed to create Auror event : " + e.getMessage();
                throw new IOException(message, e);
            }
        } catch (Exception e) {
            String message = "Failed to create Auror event : " + e.getMessage();
            throw new IOException(message, e);
        }
    }

    @Override
    public void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        try {
            // The session supplies the event and upload URLs; any Throwable, Errors included, is
            // logged and rethrown as an IOException.
            logic.aurorLogic().uploadFile(session, f, targetFileName, metadata);
        } catch (Throwable e) {
            LOG.error(e, "Failed to upload file to Auror");
            throw new IOException("Failed to upload file to Auror", e);
        }
    }

    @Override
    public void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        // Copy stream to temp file, then upload that
        File tempFile = helper.getExportTempFile(null, "is");
        try {
            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // Copies with a 16 KiB buffer.
                IoUtil.copyInputStreamToOutputStream(stream, outputStream, 16 * 1024);
            }
        } catch (Throwable e) {
            LOG.error(e, "Failed to save stream to temp file");
            throw new IOException("Failed to save stream to temp file", e);
        } finally {
            // The caller's stream is closed whether or not the copy succeeded.
            stream.close();
        }

        // Reached only after a complete copy, since any failure above has already thrown.
        copyFileToExportDir(job, tempFile, targetFileName, metadata);
    }

    @Override
    public void deleteTargetFile(ExportJob job, String targetFileName) throws IOException {
        // Not implemented for Auror
    }

    @Override
    public void close() throws IOException {
        // Cancelling makes a thread blocked in get throw CancellationException, which init or
        // updateTaskList turn into an IOException.
        if (setupFuture != null) {
            setupFuture.cancel(true);
            setupFuture = null;
        }
        if (creationFuture != null) {
            creationFuture.cancel(true);
            creationFuture = null;
        }
        // Requires init to have set the session.
        session.close();
    }

    @Override
    public void finalise() throws IOException {
        // The app URL is set in this class only when a draft event is created, so "n/a" is
        // recorded when no app URL is held.
        logic.auditLogic().logAudit(
                AuditEntryBuilder.createWithSystemSession().withAffectedExportJob(job),
                AuditTemplateType.AUROR_EXPORT_COMPLETED, session.getEventId(), session.getAppUrl() != null ? session.getAppUrl() : "n/a");
    }

    @Override
    public void shutdown() throws IOException {
        close();
    }
}
