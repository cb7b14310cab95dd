/*
 * Streams an export directory as a zip that keeps folder paths. Every byte sent to the client also
 * passes through a digester, and once the archive is finished an audit record stores that hash
 * against the export job. The info entry it supplies names the file, the export signature, the
 * session and the current time.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;

import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.Date;
import java.util.Optional;

/**
 * Streams an export directory as a zip and audits the digest of the written
 * data.
 */
public class DirectoryStreamingExportZipOutput extends DirectoryStreamingZipOutput {
	private final ExportJob exportJob;
	private final Logic logic;
	private final AuditSession auditSession;
	private final String fileName;

	public DirectoryStreamingExportZipOutput(final ExportJob exportJob, final Logic logic,
			final AuditSession auditSession, final LockedFileStoreDir dir, final String fileName,
			final String password) {
		// True means entries are named by their path relative to the directory, not by the bare
		// file name.
		super(dir, password, true);
		this.exportJob = exportJob;
		this.logic = logic;
		this.auditSession = auditSession;
		this.fileName = fileName;
	}

	@Override
	public void write(final OutputStream output) throws IOException, WebApplicationException {
		final var digestType = DigestController.DEFAULT_DIGEST_TYPE;
		// The digester sees each byte on its way out, so the hash matches the zip the client
		// receives.
		try (final var dos = new DigestOutputStream(output, DigestController.createDigester(digestType))) {
			super.write(dos);
			// Read only after super.write returns, once the zip stream has been closed and its
			// trailing central directory written, so those bytes are part of the hash.
			final var digest = new Digest(digestType, dos.getMessageDigest().digest());
			// Reached only when super.write returns without throwing; a thrown IOException skips
			// the audit.
			logic.auditLogic().logAudit(
					AuditEntryBuilder.create(auditSession).withAffectedExportJob(exportJob).withDigest(digest),
					AuditTemplateType.EXPORT_DOWNLOAD_DIGEST, fileName, digest);
		}
	}

	@Override
	protected Optional<String> getDownloadInfo() {
		// The time is taken when the parent writes this entry, which is after all files have been
		// streamed.
		return Optional.of(String.format("File: %s\nExport: %s\nDownloaded by: %s\nDownload time: %s\n", fileName,
				exportJob.getSignature(), auditSession, new Date()));
	}

}
