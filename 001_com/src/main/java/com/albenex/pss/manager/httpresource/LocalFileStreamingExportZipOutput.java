/*
 * Sends one local file as a zip containing a single data entry followed by the info entry.
 * Settings arrive through a Parameters record built with its Builder. The entry is named by
 * filenameInZip, while attachmentName appears only in the info text. When deleteFileAfterDownload
 * is set, the file is deleted in close, which runs at the end of write.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

/**
 * Streams a local file as a zip, optionally deleting the file afterwards.
 */
public class LocalFileStreamingExportZipOutput extends AbstractStreamingZipOutput implements StreamingOutput, Closeable {
	private static final Log LOG = Log.makeLog();
	private final Path file;
	/**
	 * Used only in the download info text, not as the entry name.
	 */
	private final String attachmentName;
	private final String filenameInZip;
	private final String exportJobSignature;
	private final AuditSession auditSession;
	/**
	 * When true, close deletes the file; when false, close does nothing.
	 */
	private final boolean deleteFileAfterDownload;

	public LocalFileStreamingExportZipOutput(final Parameters parameters) {
		super(parameters.password);
		this.file = parameters.file;
		this.attachmentName = parameters.attachmentName;
		this.filenameInZip = parameters.filenameInZip;
		this.exportJobSignature = parameters.exportJobSignature;
		this.auditSession = parameters.auditSession;
		this.deleteFileAfterDownload = parameters.deleteFileAfterDownload;
	}

	@Override
	public void write(final OutputStream output) throws IOException {
		LOG.info("Writing file to zip for export: %s.", exportJobSignature);
		// Resources close in reverse order: the zip stream first, which finishes the archive, then
		// the input file. The file is therefore closed before the finally block deletes it.
		try (final var inputStream = Files.newInputStream(file);
				final var zipOutputStream = new ZipOutputStream(output, password, StandardCharsets.UTF_8)) {
			zipParameters.setFileNameInZip(filenameInZip);
			// The entry size is the file's size on disk at this moment.
			zipParameters.setEntrySize(Files.size(file));
			zipOutputStream.putNextEntry(zipParameters);
			IoUtil.copyInputStreamToOutputStream(inputStream, zipOutputStream, 4096);
			zipOutputStream.closeEntry();
			// The info entry is placed after the data entry.
			writeDownloadInfo(zipOutputStream);
		} finally {
			// Runs even when writing fails, so a file marked for deletion is removed after a
			// failed download too. If the delete throws, its RuntimeException replaces any
			// IOException from the try block.
			close();
		}
	}

	@Override
	public void close() {
		// With the flag false, close has no effect and can be called any number of times.
		if (deleteFileAfterDownload) {
			try {
				LOG.trace("Deleting tmp file: %s for export: %s", file, exportJobSignature);
				Files.delete(file);
			} catch (final IOException e) {
				// Wrapped because this close method declares no checked exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected Optional<String> getDownloadInfo() {
		// Uses attachmentName rather than the name of the entry inside the zip.
		return Optional.of(String.format("File: %s\nExport: %s\nDownloaded by: %s\nDownload time: %s\n", attachmentName,
				exportJobSignature, auditSession, new Date()));
	}

	/**
	 * Components match the Builder fields one for one. Anything not set on the builder arrives as
	 * null, or false for the flag.
	 */
	public static record Parameters(Path file, String attachmentName, String filenameInZip, String password,
			String exportJobSignature, AuditSession auditSession, boolean deleteFileAfterDownload) {

		/**
		 * Copies the builder's current values in the record's component order.
		 */
		public Parameters(final Builder builder) {
			this(builder.file, builder.attachmentName, builder.filenameInZip, builder.password,
					builder.exportJobSignature, builder.auditSession, builder.deleteFileAfterDownload);
		}

		/**
		 * A mutable builder whose setters return this for chaining. Each call to build takes the
		 * values as they are at that moment.
		 */
		public static class Builder {
			private Path file;
			private String attachmentName;
			private String filenameInZip;
			private String password;
			private String exportJobSignature;
			private AuditSession auditSession;
			private boolean deleteFileAfterDownload;

			public Builder file(final Path value) {
				file = value;
				return this;
			}

			public Builder attachmentName(final String value) {
				attachmentName = value;
				return this;
			}

			public Builder filenameInZip(final String value) {
				filenameInZip = value;
				return this;
			}

			public Builder password(final String value) {
				password = value;
				return this;
			}

			public Builder exportJobSignature(final String value) {
				exportJobSignature = value;
				return this;
			}

			public Builder auditSession(final AuditSession value) {
				auditSession = value;
				return this;
			}

			/**
			 * If never called, the flag stays false and the file is kept.
			 */
			public Builder deleteFileAfterDownload(final boolean value) {
				deleteFileAfterDownload = value;
				return this;
			}

			/**
			 * No value is checked here; a missing file path or name only shows up when write uses
			 * it.
			 */
			public Parameters build() {
				return new Parameters(this);
			}
		}
	}

}
