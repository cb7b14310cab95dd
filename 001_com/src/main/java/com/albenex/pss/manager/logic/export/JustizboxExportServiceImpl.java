/*
 * Uploads export files to a Justizbox transfer and emails the job owner when the export ends. init
 * checks the email prerequisites, then runs an asynchronous chain: get a session, then a token,
 * then create a transfer. Each callback starts the next step, and init blocks on creationFuture
 * until the chain finishes or fails. The copy methods then upload each file into that session.
 * finalise completes the transfer and blocks on finalisationFuture while completion is polled. It
 * then sends the success or error email, and shutdown cancels any pending future, sends the error
 * email and closes the session. Simulated exports skip every remote call and use fixed test ids.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.logic.justizbox.JustizboxSession;
import com.albenex.pss.manager.logic.justizbox.JustizboxUpload;
import com.albenex.pss.manager.logic.justizbox.dto.FileInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileMetadataDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferInitResponseDto;
import com.albenex.pss.manager.logic.notification.MessageService;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class JustizboxExportServiceImpl implements OffsiteExportService {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ExportJob job;
    private final ExportTaskHelper helper;
    /**
     * Read once from the job's profile in the constructor and used for both the session calls and
     * the email texts.
     */
    private ExportProfileJustizboxConfig config;
    /**
     * Created by init; the last step of the session, token and transfer chain completes it, and
     * the first failure in that chain completes it exceptionally.
     */
    private CompletableFuture<Void> creationFuture;
    /**
     * Created anew on each finalise call and completed by pollForCompletion, or exceptionally when
     * the transfer cannot be completed.
     */
    private CompletableFuture<Void> finalisationFuture;
    /**
     * Stays null until the session callback or the simulated branch sets it, which is why close
     * and the failure audit check for null.
     */
    private JustizboxSession session;
    private MessageService emailService;

    public JustizboxExportServiceImpl(final Logic logic, final ExportJob job, final ExportTaskHelper helper) {
        this.logic = logic;
        this.job = job;
        this.helper = helper;

        config = job.getProfile().asJustizboxConfig();
    }

    @Override
    public void init() throws IOException {
        // All three prerequisites are checked before any remote work, because every outcome ends
        // in an email to the owner. Each failure is written to the job log and thrown as
        // IOException before any session exists.
        if (!logic.getSettings().getEmailProperties().enableNotifications) {
            final String message = "Email service is not configured. Justizbox export will not be possible.";
            helper.logError(message);
            LOG.info(message);
            throw new IOException(message);
        }

        emailService = logic.notificationLogic().getEmailService();
        if (emailService == null) {
            final String message = "Email service is not available. Justizbox export will not be possible.";
            helper.logError(message);
            LOG.info(message);
            throw new IOException(message);
        }

        if (StringUtil.isEmpty(job.getOwner().getEmail())) {
            final String message = "Export user email is not set. Justizbox export requires an email address.";
            helper.logError(message);
            LOG.info(message);
            throw new IOException(message);
        }

        // The future must exist before the chain starts, since the callbacks complete it.
        creationFuture = new CompletableFuture<>();

        // In a simulated export no remote calls are made: the session gets a fixed transfer id and
        // the future completes at once.
        if (job.isSimulatedExport()) {
            session = new JustizboxSession(job, null, config);
            session.setTransferId("-TEST-TRANSFER-");
            creationFuture.complete(null);
        } else {
            // The chain runs getSession, getToken with handleTokenResult, and createTransfer with
            // handleTransferResult; any failed result completes the future exceptionally and stops
            // the chain at that step.
            logic.justizboxLogic().getSession(false, job, config, res -> {
                if (res.failed()) {
                    creationFuture.completeExceptionally(res.cause());
                    return;
                }
                session = res.result();
                logic.justizboxLogic().getToken(session, 0, this::handleTokenResult);
            });
        }

        try {
            /* Wait for session creation and token acquisition to complete */
            creationFuture.get();
        } catch (final Exception e) {
            throw new IOException("Failed to create Justizbox session", e);
        }
    }

    /**
     * Second step of the chain: once a token is held, it asks for a transfer to be created in the
     * same session.
     */
    private void handleTokenResult(final AsyncResult<Void> tokenResult) {
        if (tokenResult.failed()) {
            creationFuture.completeExceptionally(tokenResult.cause());
            return;
        }

        logic.justizboxLogic().createTransfer(session, 0, this::handleTransferResult);
    }

    private void handleTransferResult(final AsyncResult<TransferInitResponseDto> transferResult) {
        if (transferResult.failed()) {
            creationFuture.completeExceptionally(transferResult.cause());
            return;
        }
        // The transfer id is stored before the future completes, so the uploads and the email
        // audit that run after init returns can read it.
        session.setTransferId(transferResult.result().transferId);
        /* Initialisation is now complete so we can signal this by completing the creation future */
        creationFuture.complete(null);
    }

    /**
     * In a simulated export the file is only recorded on the session under an id with a "TEST-"
     * prefix, so f may be null there; otherwise the file is wrapped as an upload and handed to
     * uploadFile.
     */
    @Override
    public void copyFileToExportDir(
            final ExportJob job, final File f, final String targetFileName, final ExportArtefactMetadata metadata
    ) throws IOException, InterruptedException {
        LOG.info("Initiating upload of file to Justizbox: " + targetFileName);
        if (job.isSimulatedExport()) {
            session.addFile(new FileInitResponseDto("TEST-" + targetFileName), new FileMetadataDto(targetFileName));
        } else {
            final JustizboxUpload upload = new JustizboxUpload(f, targetFileName);
            logic.justizboxLogic().uploadFile(session, upload);
        }
    }

    @Override
    public void copyStreamToExportDir(
            final ExportJob job,
            final InputStream stream,
            final String targetFileName,
            final String fileHash,
            final long size,
            final ExportArtefactMetadata metadata
    ) throws IOException, InterruptedException {

        // A simulated export never reads the stream; the real path spools it to a temp file in 16
        // KiB chunks and then uploads that file.
        if (job.isSimulatedExport()) {
            copyFileToExportDir(job, null, targetFileName, metadata);
        } else {
            final File tempFile = helper.getExportTempFile(null, "is");
            try (final FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                IoUtil.copyInputStreamToOutputStream(stream, outputStream, 16384);
            } catch (final Throwable e) {
                LOG.error(e, "Failed to save stream to temp file");
                throw new IOException("Failed to save stream to temp file", e);
            } finally {
                stream.close();
            }

            copyFileToExportDir(job, tempFile, targetFileName, metadata);
        }
    }

    @Override
    public void deleteTargetFile(final ExportJob job, final String targetFileName) throws IOException {
        /* No action necessary */
    }

    /**
     * If init threw before the future was created, cancel throws, and the catch only logs a
     * warning, so close still returns normally. Cancelling a future that is already done has no
     * effect.
     */
    @Override
    public void close() throws IOException {
        if (session != null) {
            session.close();
        }

        try {
            creationFuture.cancel(true);
        } catch (final Throwable e) {
            LOG.warn("Failed to cancel creation future", e);
        }
    }

    @Override
    public void finalise() throws IOException {
        finalisationFuture = new CompletableFuture<>();

        if (job.isSimulatedExport()) {
            finalisationFuture.complete(null);
        } else {
            // A status of ERROR or EXPIRED fails the future at once; any other status hands the
            // future to pollForCompletion, which waits for the transfer to finish.
            logic.justizboxLogic().completeTransfer(session, 0, res -> {
                if (res.failed()) {
                    finalisationFuture.completeExceptionally(res.cause());
                    return;
                }

                if (StringUtil.areEqual("ERROR", res.result().status) ||
                        StringUtil.areEqual("EXPIRED", res.result().status)
                ) {
                    LOG.info("Justizbox transfer is in a failed state (%s)", res.result().status);
                    /* Transfer has failed, do NOT attempt to verify */
                    finalisationFuture.completeExceptionally(
                            new Error("Justizbox transfer is in a failed state (" + res.result().status + ")")
                    );
                    return;
                }

                /* Wait for the transfer to complete */
                logic.justizboxLogic().pollForCompletion(session, finalisationFuture);
            });
        }

        // The success email is sent only after the future completes normally. sendEmail never
        // throws, so an email problem cannot turn a finished export into a failure.
        try {
            /* Wait for finalisation to succeed */
            finalisationFuture.get();

            sendSuccessEmail();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            sendErrorEmail();
            throw new IOException("Error during justizbox finalisation", e);
        }
    }

    @Override
    public void shutdown() throws IOException {
        // Only futures that are still pending are cancelled; a thread blocked in init or finalise
        // then gets a CancellationException.
        if (creationFuture != null && !creationFuture.isDone()) {
            creationFuture.cancel(true);
        }

        if (finalisationFuture != null && !finalisationFuture.isDone()) {
            finalisationFuture.cancel(true);
        }

        sendErrorEmail();

        LOG.info("Shutting down Justizbox session for export %s", job.getSignature());
        close();
    }

    /**
     * Uses the error subject, body and HTML flag from the profile config.
     */
    void sendErrorEmail() {
        sendEmail("error", job.getOwner().getEmail(), config.errorMailSubject, config.errorMailBody,
            config.errorMailAsHtml);
    }

    /**
     * Uses the success subject, body and HTML flag from the profile config.
     */
    void sendSuccessEmail() {
        sendEmail("success", job.getOwner().getEmail(), config.successMailSubject, config.successMailBody,
            config.successMailAsHtml);
    }

    void sendEmail(
        final String type,
        final String emailAddress,
        final String subject,
        final String body,
        final boolean asHtml
    ) {
        // Every failure is audited rather than thrown, so email problems never fail the export;
        // the failure audit records no transfer id when there is no session.
        try {
            String actualSubject = subject;
            // In a simulated export the email still goes to the owner's address, with "(TEST) "
            // put in front of the subject.
            if (job.isSimulatedExport()) {
                helper.log("Sending test email to " + emailAddress);
                actualSubject = "(TEST) " + actualSubject;
            }

            final NotificationMessage message = new NotificationMessage();

            final Map<String, Object> templateModel = logic.justizboxLogic().createTemplateModel(session, job);

            message.setTo(emailAddress);
            // The template names are built from type, so "error" gives "error-subject" and
            // "error-body". The configured text is passed along with each name, and the rendered
            // result is guarded with an empty default.
            message.setSubject(StringUtil.defaultIfEmpty(
                logic.justizboxLogic().renderTemplate(
                    String.format("%s-%s", type, "subject"),
                    templateModel,
                    actualSubject,
                    helper
                ),
                ""
            ));
            message.setContent(StringUtil.defaultIfEmpty(
                logic.justizboxLogic().renderTemplate(
                    String.format("%s-%s", type, "body"),
                    templateModel,
                    body,
                    helper
                ),
                ""
            ));
            message.setSendAsHtml(asHtml);

            emailService.send(message);

            logic.auditLogic().logAudit(
                AuditEntryBuilder.createWithSystemSession().withAffectedExportJob(job),
                AuditTemplateType.JUSTIZBOX_SENT_EMAIL,
                session.getTransferId(),
                emailAddress
            );

        } catch (final Throwable e) {
            // A simulated export also reports the failure in the job log so it shows in the test
            // run.
            if (job.isSimulatedExport()) {
                helper.logError("Error sending test email : " + e.getMessage());
            }
            logic.auditLogic().logAudit(
                AuditEntryBuilder.createWithSystemSession().withAffectedExportJob(job),
                AuditTemplateType.JUSTIZBOX_SEND_EMAIL_FAILED,
                session == null ? null : session.getTransferId(),
                emailAddress,
                e.getMessage()
            );
        }
    }
}
