/*
 * Holds the zip settings that the streaming zip writers share. Entries are stored uncompressed,
 * and when a password is given they are AES-256 encrypted. Subclasses pass the same ZipParameters
 * object to every entry they write, setting its name and size just before each putNextEntry. They
 * can end the archive with an optional text entry by overriding getDownloadInfo.
 */
package com.albenex.pss.manager.httpresource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public abstract class AbstractStreamingZipOutput {
	/**
	 * One mutable instance is reused for every entry, so entries must be written one after
	 * another, each taking the name and size set just before it.
	 */
	protected final ZipParameters zipParameters;
	/**
	 * Null when no password was given, which tells zip4j to write an unencrypted archive.
	 */
	protected final char[] password;

	protected AbstractStreamingZipOutput(final String password) {
		this.password = password == null ? null : password.toCharArray();
		zipParameters = createZipParameters(password);
	}

	/**
	 * STORE copies bytes unchanged, and encryption is switched on only for a non-null password.
	 */
	private ZipParameters createZipParameters(final String password) {
		final var zipParametersTmp = new ZipParameters();
		zipParametersTmp.setCompressionMethod(CompressionMethod.STORE);
		if (password != null) {
			zipParametersTmp.setEncryptFiles(true);
			zipParametersTmp.setEncryptionMethod(EncryptionMethod.AES);
			zipParametersTmp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		}
		return zipParametersTmp;
	}

	/**
	 * Writes nothing when getDownloadInfo is empty. The entry size is the UTF-8 byte count, not
	 * the character count; for example, "é" counts as 2 bytes.
	 */
	protected void writeDownloadInfo(final ZipOutputStream zos) throws IOException {
		final var downloadInfo = getDownloadInfo();
		if (downloadInfo.isPresent()) {
			zipParameters.setFileNameInZip("downloadInfo.txt");
			final byte[] downloadInfoBytes = downloadInfo.get().getBytes(StandardCharsets.UTF_8);
			zipParameters.setEntrySize(downloadInfoBytes.length);
			zos.putNextEntry(zipParameters);
			zos.write(downloadInfoBytes);
			zos.closeEntry();
		}
	}

	/**
	 * Override to add downloadInfo.txt to the zip file
	 * 
	 * @return the contents of downloadInfo.txt
	 */
	protected Optional<String> getDownloadInfo() {
		// The default adds no info entry.
		return Optional.empty();
	}

}
