/*
 * Uploads an export job's files into a Cryptshare transfer session and, on finalisation, completes
 * the transfer and emails a notification built from the configured subject and body templates.
 * init() starts a chain of asynchronous callbacks: get a session, create a transfer session, read
 * its settings, and possibly patch its password mode. It then blocks on a future until that chain
 * ends, and keeps the resulting transferSession for the upload methods and finalise(). Callers are
 * expected to run init() first, then the uploads, then finalise(). close() and shutdown() complete
 * any pending future so a waiting thread is released.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.logic.cryptshare.CryptshareSession;
import com.albenex.pss.manager.logic.cryptshare.TransferSession;
import com.albenex.pss.manager.logic.cryptshare.dto.OneTimePasswordSecurityMode;
import com.albenex.pss.manager.logic.cryptshare.dto.SecurityMode;
import com.albenex.pss.manager.logic.cryptshare.dto.SecurityModeConfigDto;
import com.albenex.pss.manager.logic.cryptshare.dto.SecurityModeDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionPatchableDto;
import com.albenex.pss.manager.logic.notification.MessageService;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileCryptshareConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * One instance serves the single ExportJob given to the constructor; init() and finalise() fill
 * the mutable fields below, which the other methods then read.
 */
public class CryptshareExportServiceImpl implements OffsiteExportService {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final ExportJob job;

	/**
	 * Read once from the job's profile in the constructor and passed unchanged to every
	 * cryptshareLogic call.
	 */
	private ExportProfileCryptshareConfig config;

	private CryptshareSession session;
	private TransferSession transferSession;

	/**
	 * Bridges the callback chain in init() to the blocking get(); each failure branch completes it
	 * exceptionally so get() never waits on a chain that stopped.
	 */
	private CompletableFuture<TransferSession> creationFuture;
	private CompletableFuture<Void> finalisationFuture;

	/**
	 * Set only when the transfer session uses a GENERATED password; for every other mode it stays
	 * null and null is what createTemplateModel receives.
	 */
	private String sessionPassword;

	private MessageService emailService;

	public CryptshareExportServiceImpl(final Logic logic, final ExportJob job) throws IOException {
		this.logic = logic;
		this.job = job;

		this.config = job.getProfile().asCryptshareConfig();
	}

	@Override
	public void init() throws IOException {
		this.emailService = this.logic.notificationLogic().getEmailService();

		// Fails before any Cryptshare session is opened, because finalise() cannot send its
		// notification without this service.
		if (this.emailService == null) {
			LOG.info("Email service is not available. Cryptshare export will not be possible.");
			throw new IOException("Email service is not available for Cryptshare export.");
		}

		// Set up a future which is ASYNC
		this.creationFuture = new CompletableFuture<>();

		// Each step runs inside the previous step's callback, so the order is session, then
		// transfer session, then session info, then the optional update; a failed step skips the
		// later ones.
		this.logic.cryptshareLogic().getSession(this.job.getOwner().getEmail(), this.config, res -> {

			if (res.failed()) {
				this.creationFuture.completeExceptionally(res.cause());
				return;
			}

			this.session = res.result();

			var options = new TransferSessionCreationOptionsDto();

			options.setSender(this.job.getOwner().getEmail(), "0");
			options.addToRecipients(this.config.recipientsAsList());

			this.logic.cryptshareLogic().createTranfserSession(this.session, this.config, options, createSessionResult -> {
				if (createSessionResult.failed()) {
					this.creationFuture.completeExceptionally(createSessionResult.cause());
					return;
				}

				var transferSession = createSessionResult.result();

				this.logic.cryptshareLogic().getTransferSessionInfo(transferSession, this.config, sessionInfoResult -> {
					if (sessionInfoResult.failed()) {
						this.creationFuture.completeExceptionally(sessionInfoResult.cause());
						return;
					}

					var currentSessionConfig = sessionInfoResult.result();

					var passwordMode = currentSessionConfig.getPasswordMode();

					// The generated password is kept so finalise() can pass it into the email
					// template model.
					if (passwordMode == OneTimePasswordSecurityMode.GENERATED) {
						LOG.info("Using cryptshare auto-generated password for session");

						this.sessionPassword = currentSessionConfig.getPassword();

						this.creationFuture.complete(transferSession);
						return;
					}

					// The patch switches the session to ONE_TIME_PASSWORD with password mode NONE,
					// so no manual password has to be supplied; sessionPassword stays null in this
					// case.
					if (passwordMode == OneTimePasswordSecurityMode.MANUAL) {
						LOG.info("Session wants to use MANUAL passwords. Overriding to use NONE instead.");

						TransferSessionPatchableDto optionsPatch = new TransferSessionPatchableDto();
						optionsPatch.securityMode = new SecurityModeDto();
						optionsPatch.securityMode.name = SecurityMode.ONE_TIME_PASSWORD;
						optionsPatch.securityMode.config = new SecurityModeConfigDto();
						optionsPatch.securityMode.config.passwordMode = OneTimePasswordSecurityMode.NONE;

						this.logic.cryptshareLogic().updateTransferSession(transferSession, this.config, optionsPatch, updateSessionResult -> {
							if (updateSessionResult.failed()) {
								this.creationFuture.completeExceptionally(updateSessionResult.cause());
								return;
							}

							this.creationFuture.complete(transferSession);
							return;
						});

					} else {
						// Other modes keep the session's current options
						this.creationFuture.complete(transferSession);
					}
				});

			});
		});

		// get() blocks the calling thread; a failure from any callback arrives wrapped in
		// ExecutionException, and if close() completed the future with null, transferSession ends
		// up null.
		try {
			// Wait for result!
			this.transferSession = this.creationFuture.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException("Error initializing session", e);
		}
	}

	@Override
	public void copyFileToExportDir(final ExportJob job, final File f, final String targetFileName, final ExportArtefactMetadata metadata) throws IOException, InterruptedException {
		LOG.info("Copying file to export dir: " + targetFileName);

		// Upload file synchronously
		try (var stream = new FileInputStream(f)) {
			// The file's length on disk is sent as the upload size, and any Throwable, errors
			// included, is rethrown as an IOException.
			this.logic.cryptshareLogic().createFileTransferAndUpload(this.transferSession, this.config, stream, targetFileName, f.length());
		} catch (Throwable e) {
			throw new IOException("Error copying file to export dir", e);
		}
	}

	@Override
	public void copyStreamToExportDir(final ExportJob job, final InputStream stream, final String targetFileName, final String fileHash, final long size, final ExportArtefactMetadata metadata)
			throws IOException, InterruptedException {
		// Unlike the file variant, upload errors propagate unwrapped, and the stream is not closed
		// here, so it stays the caller's to close.
		LOG.info("Copying file to export dir: " + targetFileName);

		// upload file synchronously
		this.logic.cryptshareLogic().createFileTransferAndUpload(this.transferSession, this.config, stream, targetFileName, size);

	}

	@Override
	public void deleteTargetFile(final ExportJob job, final String targetFileName) throws IOException {
		// Uploaded files are not removed from the transfer session
	}

	@Override
	public void close() throws IOException {
		try {
			// Completing with null wakes any thread blocked in get(), so it returns normally
			// instead of hanging after shutdown.
			if (this.creationFuture != null && !this.creationFuture.isDone()) {
				// Complete with null!
				this.creationFuture.complete(null);
			}

			if (this.finalisationFuture != null && !this.finalisationFuture.isDone()) {
				// Complete with null!
				this.finalisationFuture.complete(null);
			}

		} catch (Throwable e) {
			throw new IOException("Error closing cryptshare export service", e);
		}
	}

	@Override
	public void finalise() throws IOException {
		// Set up a future which is ASYNC
		this.finalisationFuture = new CompletableFuture<>();

		// Only after the transfer completes does the callback write the audit entry and send the
		// email; init() must have set transferSession first.
		this.logic.cryptshareLogic().completeTransferSession(this.transferSession, this.config, res -> {

			if (res.failed()) {
				this.finalisationFuture.completeExceptionally(res.cause());
				return;
			}

			// The completion audit is written before the email is built, so it is recorded even
			// when sending fails.
			this.logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession().withAffectedExportJob(this.job), AuditTemplateType.CRYPTSHARE_EXPORT_COMPLETED, res.result().transferId,
					this.transferSession.trackingId);

			try {
				NotificationMessage message = new NotificationMessage();

				Map<String, Object> templateModel = this.logic.cryptshareLogic().createTemplateModel(this.transferSession, this.config, this.job, res.result(), this.sessionPassword);

				// The recipient is the Cryptshare session's own address, not the transfer
				// recipients from the config.
				message.setTo(this.transferSession.session.getEmailAddress());

				// A null or empty rendered subject becomes an empty string, so the message never
				// carries a null subject.
				message.setSubject(StringUtil.defaultIfEmpty(this.logic.cryptshareLogic().renderTemplate("subject", templateModel, this.config.mailSubject), ""));

				message.setContent(StringUtil.defaultIfEmpty(this.logic.cryptshareLogic().renderTemplate("body", templateModel, this.config.mailBody), ""));
				message.setSendAsHtml(this.config.mailAsHtml);

				this.emailService.send(message);

				this.logic.auditLogic().logAudit(
						AuditEntryBuilder.createWithSystemSession().withAffectedExportJob(this.job),
						AuditTemplateType.CRYPTSHARE_SENT_EMAIL,
						res.result().transferId,
						this.transferSession.trackingId,
						this.transferSession.session.getEmailAddress());

				this.finalisationFuture.complete(null);

			} catch (Throwable e) {
				this.logic.auditLogic().logAudit(
						AuditEntryBuilder.createWithSystemSession().withAffectedExportJob(this.job),
						AuditTemplateType.CRYPTSHARE_SEND_EMAIL_FAILED,
						res.result().transferId,
						this.transferSession.trackingId,
						this.transferSession.session.getEmailAddress(),
						e.getMessage());

				this.finalisationFuture.complete(null);
			}
		});

		// Throws only when completing the transfer fails or the wait is interrupted.
		try {
			// Wait for result!
			this.finalisationFuture.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException("Error during cryptshare finalisation", e);
		}
	}

	@Override
	public void shutdown() throws IOException {
		LOG.info("Shutting down cryptshare export service");
		// Shutdown logs and then does exactly what close() does.
		this.close();
	}

}
