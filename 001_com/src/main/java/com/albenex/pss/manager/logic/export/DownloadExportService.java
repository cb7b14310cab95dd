/*
 * Serves the download of an export job. It loads the job, checks that the visitor may download it,
 * writes an audit entry and confirms the output exists. It then returns a streaming body with an
 * attachment name. A password or a multi-file export yields a ZIP; otherwise the single file is
 * streamed as is. With steganography at download enabled, the single output file is copied to the
 * temp export dir, marked with the current user, then digested and audited, and the marked temp
 * file is deleted once streamed.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.httpresource.DirectoryStreamingExportZipOutput;
import com.albenex.pss.manager.httpresource.LocalFileStreamingExportZipOutput;
import com.albenex.pss.manager.httpresource.StreamingFileOutput;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.steganography.DefaultSteganographyMessageProvider;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class DownloadExportService {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;

	public DownloadExportService(Logic logic) {
		this.logic = logic;
	}

	/**
	 * The audit entry is written before the existence check, so a download attempt is logged even
	 * when the output file turns out to be missing.
	 */
	public DownloadExportResult execute(String password, long exportId, PssVisit visit, AuditSession auditSession) throws IOException {
		LOG.info("Download export with id %s", exportId);

		ExportJob exportJob = getExportJobAndValidatePermissions(password, exportId, visit);
		auditLogDownloadExport(auditSession, exportJob);
		validateExportExists(exportJob);

		StreamingOutput output;
		String attachmentName;
		// Only a null password on a single-file job streams the raw file; any password, or a
		// multi-file job, produces a ZIP whose name has its suffix changed to zip.
		if (isDownloadEncrypted(password) || !exportJob.producesSingleFile()) {
			attachmentName = FileUtil.changeFileSuffix(exportJob.getDownloadFilenameSafe(), "zip");
			output = createZipOutput(password, visit, exportJob, auditSession, attachmentName);
		} else {
			output = createOutputForSingleUnencryptedFile(visit, exportJob, auditSession);
			attachmentName = exportJob.getDownloadFilenameSafe();
		}

		return new DownloadExportResult(output, attachmentName);
	}

	private StreamingOutput createZipOutput(String password, PssVisit visit, ExportJob exportJob, AuditSession auditSession, String attachmentName) throws IOException {
		LOG.info("Preparing zipped export %s for download.", exportJob.getSignature());

		// Steganography works on one output file only, so a multi-file job fails here before any
		// temp file is created.
		if (isSteganographyAtDownloadEnabled()) {
			if (!exportJob.producesSingleFile()) {
				throw new IllegalArgumentException("Steganography is not supported for multi-file exports");
			}

			Path outputFile = createTmpFileWithSteganography(visit, exportJob);

			calculateDigestAndAuditLog(exportJob, auditSession, outputFile);

			var parameters = new LocalFileStreamingExportZipOutput.Parameters.Builder()
					.file(outputFile)
					.attachmentName(attachmentName)
					.filenameInZip(exportJob.getDownloadFilenameSafe())
					.password(password)
					.exportJobSignature(exportJob.getSignature())
					.auditSession(auditSession)
					.deleteFileAfterDownload(true)
					.build();
			return new LocalFileStreamingExportZipOutput(parameters);
		} else {
			// Without steganography the ZIP is built from the job's locked file store directory.
			return new DirectoryStreamingExportZipOutput(exportJob, logic, auditSession, logic.getLockedFileStoreDir(exportJob), attachmentName, password);
		}
	}

	private void calculateDigestAndAuditLog(ExportJob exportJob, AuditSession auditSession, Path outputFile) throws IOException {
		// Only the first digest in the list returned for the default digest type is audited.
		Digest videoDigest = DigestController.createDigestData(outputFile.toFile(), DigestController.DEFAULT_DIGEST_TYPE).get(0);
		auditLogDownloadExportDigest(auditSession, exportJob, videoDigest);
	}

	private StreamingOutput createOutputForSingleUnencryptedFile(PssVisit visit, ExportJob exportJob, AuditSession auditSession) throws IOException {
		if (isSteganographyAtDownloadEnabled()) {
			Path outputFile = null;
			try {
				outputFile = createTmpFileWithSteganography(visit, exportJob);
				calculateDigestAndAuditLog(exportJob, auditSession, outputFile);
				return createStreamingOutputFromTmpFile(outputFile);
			} catch (Exception e) {
				if (outputFile != null) {
					Files.delete(outputFile);
				}
				throw e;
			}

		} else {
			// Without steganography the locked export output file is streamed directly.
			return new StreamingFileOutput(logic.getLockedExportOutputFile(exportJob));
		}
	}

	private boolean isDownloadEncrypted(String password) {
		// Any non-null password, even an empty one, counts as an encrypted download.
		return password != null;
	}

	private boolean isSteganographyAtDownloadEnabled() {
		return logic.getInitSettings().getSteganographyDownload();
	}

	private Path createTmpFileWithSteganography(PssVisit visit, ExportJob exportJob) throws IOException {
		// Random UUID names keep concurrent downloads from colliding in the shared temp export
		// dir; the copy keeps the download file's extension.
		Path localFileCopy = Paths.get(logic.getTempExportDir().toString(), UUID.randomUUID() + "." + FilenameUtils.getExtension(exportJob.getDownloadFilenameSafe()));
		// Only a proposed path: the path returned by performSteganography replaces it.
		Path outputFile = Paths.get(logic.getTempExportDir().toString(), UUID.randomUUID().toString());

		try (LockedFileStoreFile lockedFile = logic.getLockedExportOutputFile(exportJob); var fileInputStream = lockedFile.read(); var localFileOutputStream = Files.newOutputStream(localFileCopy)) {
			// Copies the locked store file to the local copy in 4096-byte chunks before marking
			// it.
			IoUtil.copyInputStreamToOutputStream(fileInputStream, localFileOutputStream, 4096);
			String currentUser = visit.getUsername();
			outputFile = logic.steganographyLogic().performSteganography(exportJob.getSignature(), localFileCopy, outputFile, currentUser, new DefaultSteganographyMessageProvider(Clock.systemDefaultZone()));
		} finally {
			// The unmarked local copy is deleted whether marking succeeded or not; the marked
			// output is left for the caller.
			Files.delete(localFileCopy);
		}

		return outputFile;
	}

	private void auditLogDownloadExport(AuditSession auditSession, ExportJob exportJob) {
		logic.log(AuditLog.exportEvent(AuditEntry.EventType.EXPORT_DOWNLOAD, auditSession, exportJob, "Download export", null));
	}

	private void auditLogDownloadExportDigest(AuditSession auditSession, ExportJob exportJob, Digest digest) {
		String message = String.format("Download digest %s %s", exportJob.getDownloadFilenameSafe(), digest);
		AuditEntry event = AuditLog.exportEvent(AuditEntry.EventType.EXPORT_DOWNLOAD_DIGEST, auditSession, exportJob, message, digest);
		logic.log(event);
	}

	private StreamingOutput createStreamingOutputFromTmpFile(Path tmpStegFile) {
		// Runs when the response body is written; the finally deletes the temp file on success or
		// failure, and any copy error is logged and turned into a 500.
		return output -> {
			try (var fis = Files.newInputStream(tmpStegFile)) {
				IoUtil.copyInputStreamToOutputStream(fis, output, 4096);
			} catch (Exception e) {
				LOG.error(e, "Error downloading export");
				throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
			} finally {
				Files.delete(tmpStegFile);
			}
		};
	}

	private ExportJob getExportJobAndValidatePermissions(String password, long exportId, PssVisit visit) {
		ExportJob exportJob;

		// The read-only context is closed right after the lookup; a missing job becomes 404.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			exportJob = Optional.ofNullable(ctxt.db.exportJobs.findWithJoins(exportId)).orElseThrow(() -> new WebApplicationException(Response.Status.NOT_FOUND));
		}

		// A visitor without download permission gets 403.
		if (!new ExportAllowedActions(exportJob, visit).canDownload()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// An encrypted export downloaded without a password gets 400.
		if (exportJob.isEncryptedExport() && password == null) {
			LOG.error("Export job %s is encrypted and requires a password to be set before download", exportJob.getSignature());
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		return exportJob;
	}

	private void validateExportExists(ExportJob exportJob) {
		// Evidence exports skip this check; every other type needs its output file to exist, else
		// 400, and an unavailable or locked file store maps to the
		// errorExportDownloadFailedFileSpaceBroken error.
		if (exportJob.getProfileType() != ExportProfileType.EVIDENCE_EXPORT) {
			try (LockedFileStoreFile checkFile = logic.getLockedExportOutputFile(exportJob)) {
				if (!checkFile.exists()) {
					LOG.error("File %s for export job %s does not exist", checkFile, exportJob.getSignature());
					throw new WebApplicationException(Response.Status.BAD_REQUEST);
				}
			} catch (FileStoreUnavailableException | FileStoreLockException e) {
				LOG.error(e, "Cannot download export");
				throw new PssWebApplicationException("errorExportDownloadFailedFileSpaceBroken");
			}
		}
	}
}
