/*
 * Builds a ZIP archive of signature evidence for one video and streams it to a caller-supplied
 * output. writeZip rechecks the video's signature and parses the stored JWS wrapper. It then
 * writes a text report, the trusted timestamp responses, the JWS, its payload, the certificate
 * chain, the last certificate of that chain and, for multi-file videos, two asset digest lists.
 * The video, the optional original file and the logic facade are fixed at construction and shared
 * by every writer method. Failures are logged rather than thrown, so the caller may receive an
 * archive holding only the entries written before the error.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.VideoJwsSignatureWrapper;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.StringBuilderWriter;
import org.bouncycastle.util.encoders.Hex;
import org.hibernate.Hibernate;

public class SecurityZipGenerator {

	/**
	 * Entry names inside the archive; TRUSTED_TIMESTAMP_FILENAME takes a zero-based index, giving
	 * trusted-timestamp-0.tsr, trusted-timestamp-1.tsr and so on.
	 */
	public static final String REPORT_FILENAME = "signature-info.txt";
	public static final String JWS_FILENAME = "signature.jws";
	public static final String PAYLOAD_FILENAME = "signed-payload.txt";
	public static final String CERT_CHAIN_FILENAME = "certificate-chain.pem";
	public static final String TRUST_ROOT_FILENAME = "trust-root.pem";
	public static final String TRUSTED_TIMESTAMP_FILENAME = "trusted-timestamp-%d.tsr";
	/**
	 * Report text templates: the first %s is a timestamp entry name and the second is the hex
	 * SHA-256 digest the timestamp should cover.
	 */
	public static final String TRUSTED_TIMESTAMP_OPENSSL_VERIFY = "\\OpenSSL\\openssl ts -verify  -CAfile \\OpenSSLCrt\\timestamp-certificate-chain.pem -in %s -digest %s\n";
	public static final String TRUSTED_TIMESTAMP_OPENSSL_DETAILS = "\\OpenSSL\\openssl ts -reply -in %s -text";

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final VideoFile vf;
	private final OriginalFile originalFile;

	public SecurityZipGenerator(Logic logic, VideoFile vf, OriginalFile originalFile) {
		this.logic = logic;
		this.vf = vf;
		this.originalFile = originalFile;

		// Hibernate.initialize loads these lazy collections now, so writeZip can read the digests,
		// asset files, timestamps and each asset file's digests without lazy loading them later.
		Hibernate.initialize(vf.getDigests());
		Hibernate.initialize(vf.getFiles());
		Hibernate.initialize(vf.getTrustedTimestamps());
		vf.getFiles().forEach(af -> Hibernate.initialize(af.getDigests()));
	}

	public void writeZip(final OutputStream output) {
		// Closing the ZipOutputStream in try-with-resources writes the archive's central directory
		// and also closes the caller's output stream.
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(output)) {

			// The recheck result is only reported in the text report; it does not decide which
			// entries get written.
			SignatureVerificationResult reverifyResult = logic.videoLogic().reverifyVideoSignature(vf);

			// Extract JWS wrapper from video's JWS_WRAPPER digest
			FileDigest jwsDigest = vf.findVideoFileDigest(Digest.DigestType.JWS_WRAPPER,
				FileDigest.WhenCreated.DOWNLOAD_SIGNATURE);
			// Stays null when the digest is absent or its bytes are not valid wrapper JSON; every
			// later step checks for null, so the report is still written without the download and
			// certificate details.
			VideoJwsSignatureWrapper jwsWrapper = null;
			if (jwsDigest != null) {
				String jwsJson = new String(jwsDigest.getDigestBytes(), StandardCharsets.UTF_8);
				try {
					jwsWrapper = MetadataGsonBuilder.createSimpleGson()
						.fromJson(jwsJson, VideoJwsSignatureWrapper.class);
				} catch (Throwable t) {
					LOG.error(t, "Cannot parse JWS wrapper");
				}
			}

			// Write signature report
			writeSignatureReportEntry(zipOutputStream, reverifyResult, jwsWrapper);

			// Write JWS signature
			if (jwsWrapper != null && jwsWrapper.jws != null) {
				writeSignatureEntry(zipOutputStream, jwsWrapper);

				// Write parsed payload
				writeJwsPayloadEntry(zipOutputStream, jwsWrapper);

				// Write certificate chain files
				List<X509Certificate> certs = JwsUtil.extractUnverifiedCertChain(jwsWrapper.jws);
				// The certificate entries are skipped when the JWS header yields no chain, which
				// also keeps writeTrustRootEntry from reading an empty list.
				if (certs != null && !certs.isEmpty()) {
					writeCertChainEntry(zipOutputStream, certs);
					writeTrustRootEntry(zipOutputStream, certs);
				}
			}

			// Write asset files digests
			writeAssetFilesEntries(zipOutputStream);

		}catch (EOFException | SocketTimeoutException e) { // Client can kill connection, and this error is normal
			// Only logged, because the client closing the download early is an expected way for
			// this method to end.
			LOG.error("Client disconnected during download");
		} catch (Exception exception) {
			// Any other failure is swallowed after logging, so the caller cannot tell a complete
			// archive from a partial one.
			LOG.error(exception, "Error generating log file");
		}
	}

	private void writeSignatureReportEntry(ZipOutputStream zipOutputStream, SignatureVerificationResult reverifyResult, VideoJwsSignatureWrapper jwsWrapper)
		throws IOException {

		zipOutputStream.putNextEntry(new ZipEntry(REPORT_FILENAME));
		// The report entry is not closed explicitly here, because putNextEntry on the next
		// timestamp closes it; the closeEntry after the loop closes whichever entry came last.
		zipOutputStream.write(createSignatureReport(jwsWrapper, vf, originalFile, reverifyResult).getBytes(StandardCharsets.UTF_8));
		// The index starts at 0, matching the trusted-timestamp-0.tsr name that
		// writeTrustedTimestampSection quotes in its commands.
		int i = 0;
		for (VideoFileTrustedTimestamp ts : vf.getTrustedTimestamps()) {
			String tsrName = String.format(TRUSTED_TIMESTAMP_FILENAME, i++);
			zipOutputStream.putNextEntry(new ZipEntry(tsrName));
			zipOutputStream.write(ts.getTrustedTimestampResponse());
		}
		zipOutputStream.closeEntry();
	}

	/**
	 * Builds the five report sections in a fixed order into one buffer and returns the buffer's
	 * text.
	 */
	private String createSignatureReport(final VideoJwsSignatureWrapper jwsWrapper, final VideoFile vf, final OriginalFile originalFile, final SignatureVerificationResult reverifyResult) {
		StringBuilder sb = new StringBuilder();

		try {
			// The stored digest is the SHA-256 taken at download, or the one taken from the
			// original file when an original exists. It may be null, and each section handles that
			// differently.
			Digest vfDigest = originalFile == null
				? vf.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD)
				: vf.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);

			writeDownloadSignatureCheckSection(sb, jwsWrapper, vf, vfDigest);
			writeStoredFileInformationSection(sb, jwsWrapper, vf, originalFile, vfDigest);
			writeReverifySection(sb, reverifyResult);
			writeCertChainSection(sb, jwsWrapper);
			writeTrustedTimestampSection(sb, vfDigest);

		} catch (Throwable t) {
			LOG.error(t, "Error creating signature report");
			// Text appended before the failure is kept, so the report ends with this line after
			// whatever sections finished.
			sb.append("Error creating report\n");
		}

		return sb.toString();
		}

	private void writeDownloadSignatureCheckSection(StringBuilder sb, final VideoJwsSignatureWrapper jwsWrapper, final VideoFile vf, final Digest vfDigest) {
		sb.append("[Download Signature Check]\n");
		if( jwsWrapper != null ) {
			if( vf.getDownloadTimeStamp() != null )
				sb.append(String.format("Download time: %s\n", logic.getServerBundle().formatLongDateTimeSecs(vf.getDownloadTimeStamp())));

			if( jwsWrapper.downloadDid != null )
				sb.append(String.format("Download device: %s\n", jwsWrapper.downloadDid));

			if( jwsWrapper.deviceFileName != null )
				sb.append(String.format("Download file name: %s\n", jwsWrapper.deviceFileName));

			// The digest computed by the device is preferred. With MDAT mapping the stored digest
			// is not shown as the download digest, since the stored section then reports the
			// original's offset and size inside the stored file.
			if( jwsWrapper.computedDigest != null )
				sb.append(String.format("Download %s: %s\n", jwsWrapper.computedDigestType.getDefaultName(), Hex.toHexString(jwsWrapper.computedDigest)));
			else if( jwsWrapper.digestMapping != DownloadedToStoredFileMapping.MDAT && vfDigest != null )
				sb.append(String.format("Download %s: %s\n", vfDigest.type.getDefaultName(), Hex.toHexString(vfDigest.digest)));

			sb.append(String.format("Download file size: %s\n", jwsWrapper.size));

			if( jwsWrapper.jws != null ) {
				// The payload is read without checking the signature and is parsed as an external
				// agent manifest; parse errors are ignored, so only the lines before the manifest
				// are missing.
				String payload = JwsUtil.extractUnverifiedPayload(jwsWrapper.jws);
				if( payload != null ) {
					try {
						ExternalAgentFileSignatureAdto manifest = MetadataGsonBuilder.createSimpleGson()
							.fromJson(payload, ExternalAgentFileSignatureAdto.class);
						if( manifest != null ) {
							if( manifest.did != null )
								sb.append(String.format("Signature device: %s\n", manifest.did));
							if( manifest.filename != null )
								sb.append(String.format("Signature file name: %s\n", manifest.filename));
							if( manifest.sha256 != null )
								sb.append(String.format("Signature SHA-256: %s\n", manifest.sha256));
							// A size of zero or less is treated as not provided and is not
							// printed.
							if( manifest.size > 0 )
								sb.append(String.format("Signature file size: %s\n", manifest.size));
						}
					} catch( Throwable ignored ) {
					}
				}
			}
		}
		// Printed even when there is no JWS wrapper, so this section always ends with the stored
		// verification result.
		sb.append(String.format("Signature check result: %s\n\n", vf.getSignatureVerifyResult()));
	}

	private void writeStoredFileInformationSection(StringBuilder sb, final VideoJwsSignatureWrapper jwsWrapper, final VideoFile vf, final OriginalFile originalFile, final Digest vfDigest) {
		sb.append("[Stored File Information]\n");
		sb.append(String.format("Stored file name: %s\n", vf.getOriginalName()));
		sb.append(String.format("Stored device: %s\n", vf.getDevice().getLongId()));

		if( vfDigest != null )
			sb.append(String.format("Stored %s: %s\n", vfDigest.type.getDefaultName(), Hex.toHexString(vfDigest.digest)));
		// The size comes from the original file when one exists, matching the choice of digest
		// made in createSignatureReport.
		sb.append(String.format("Stored file size: %s\n", originalFile != null ? originalFile.safeGetSize(): vf.safeGetSize()));

		if( jwsWrapper != null && jwsWrapper.digestMapping == DownloadedToStoredFileMapping.MDAT
			&& jwsWrapper.originalOffset != null ) {
			sb.append(String.format("Original file offset in stored: %s\n", jwsWrapper.originalOffset));
			sb.append(String.format("Original file size in stored: %s\n", jwsWrapper.size));
		}
		sb.append("\n");
	}

	private void writeReverifySection(StringBuilder sb, final SignatureVerificationResult reverifyResult) {
		// A missing result or one still NOT_VERIFIED leaves the section out entirely.
		if( reverifyResult != null && reverifyResult.getResult() != SignatureVerificationResultType.NOT_VERIFIED ) {
			sb.append("[Signature Recheck]\n");
			sb.append(String.format("Signature recheck result: %s\n", reverifyResult.getResult()));
			if( !StringUtil.isEmpty(reverifyResult.getMessage()) )
				sb.append(String.format("Signature recheck message: %s\n", reverifyResult.getMessage()));
			if( reverifyResult.getException() != null ) {
				sb.append("Signature recheck trace:\n");
				// The exception trace is shortened by trimStackTrace so the report keeps only the
				// frames leading into com.albenex code.
				sb.append(trimStackTrace(reverifyResult.getException()));
			}
			sb.append("\n");
		}
	}

	private void writeCertChainSection(StringBuilder sb, final VideoJwsSignatureWrapper jwsWrapper) {
		if( jwsWrapper != null && jwsWrapper.jws != null ) {
			// The chain is extracted again here, separately from writeZip, and without checking
			// it.
			List<X509Certificate> certs = JwsUtil.extractUnverifiedCertChain(jwsWrapper.jws);
			if( certs != null && !certs.isEmpty() ) {
				// No newline after the header, because each certificate block starts with one.
				sb.append("[Signature Certificate Chain]");
				for( X509Certificate cert : certs ) {
					sb.append("\n");
					sb.append(String.format("Certificate #%s:\n", cert.getSerialNumber()));
					sb.append(String.format("Subject: %s\n", cert.getSubjectX500Principal()));
					sb.append(String.format("Issuer: %s\n", cert.getIssuerX500Principal()));
					sb.append(String.format("Valid from: %s\n", cert.getNotBefore()));
					sb.append(String.format("Valid until: %s\n", cert.getNotAfter()));
				}
			}
		}
	}

	private void writeTrustedTimestampSection(StringBuilder sb, final Digest vfDigest) {
		// Requires a non-null stored digest: its bytes are printed as the digest to verify, and a
		// null digest throws here, which createSignatureReport turns into its error line.
		if (vf.getTrustedTimestamps().size() > 0) {

			sb.append("\n");
			sb.append("[Trusted Timestamp]\n");
			sb.append("Verification prerequisites on windows\n");
			sb.append("Openssl placed in: c:\\OpenSSL\\openssl  \n");
			sb.append("Timestamping certificate chain saved as: c:\\OpenSSLCrt\\timestamp-certificate-chain.pem  \n\n");

			// Only the first timestamp response is named in the commands, even when the archive
			// holds several.
			String timestampName = String.format(TRUSTED_TIMESTAMP_FILENAME, 0);
			sb.append("Openssl timestamp verification command\n");
			sb.append(String.format(TRUSTED_TIMESTAMP_OPENSSL_VERIFY, timestampName, Hex.toHexString(vfDigest.digest)));
			sb.append("\n");
			sb.append("Openssl timestamp read command\n");
			sb.append(String.format(TRUSTED_TIMESTAMP_OPENSSL_DETAILS, timestampName));
		}
	}

	private void writeSignatureEntry(ZipOutputStream zipOutputStream, VideoJwsSignatureWrapper jwsWrapper) throws IOException {
		zipOutputStream.putNextEntry(new ZipEntry(JWS_FILENAME));
		// The JWS is serialized through the pretty web API Gson instead of being written as raw
		// bytes.
		zipOutputStream.write(MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(jwsWrapper.jws).getBytes(StandardCharsets.UTF_8));
		zipOutputStream.closeEntry();
	}

	private void writeJwsPayloadEntry(ZipOutputStream zipOutputStream, VideoJwsSignatureWrapper jwsWrapper) throws IOException {
		String payload = JwsUtil.extractUnverifiedPayload(jwsWrapper.jws);
		// A null or empty payload leaves this entry out of the archive.
		if( !StringUtil.isEmpty(payload) ) {
			zipOutputStream.putNextEntry(new ZipEntry(PAYLOAD_FILENAME));
			zipOutputStream.write(payload.getBytes(StandardCharsets.UTF_8));
			zipOutputStream.closeEntry();
		}
	}

	private void writeCertChainEntry(ZipOutputStream zipOutputStream, List<X509Certificate> certs) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The certificates are concatenated as PEM blocks in the order the JWS header lists them.
		for( X509Certificate cert : certs )
			sb.append(CertificateUtil.certToPem(cert));

		zipOutputStream.putNextEntry(new ZipEntry(CERT_CHAIN_FILENAME));
		zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		zipOutputStream.closeEntry();
	}

	private void writeTrustRootEntry(ZipOutputStream zipOutputStream, List<X509Certificate> certs) throws IOException {
		// The last certificate in the chain is treated as the root; for a three-certificate chain
		// that is index 2. The caller guarantees the list is not empty.
		X509Certificate trustRoot = certs.get(certs.size() - 1);
		zipOutputStream.putNextEntry(new ZipEntry(TRUST_ROOT_FILENAME));
		zipOutputStream.write(CertificateUtil.certToPem(trustRoot).getBytes(StandardCharsets.UTF_8));
		zipOutputStream.closeEntry();
	}

	private void writeAssetFilesEntries(ZipOutputStream zipOutputStream) throws IOException {
		// Single-file videos get no asset entries. For multi-file videos both builders are filled
		// in the same loop, so the two files list the assets in the same order.
		if( vf.isMultiFile() ) {
			StringBuilder calculatedDigestsFile = new StringBuilder(vf.getName()).append(": calculated asset file digests\n\n");
			StringBuilder providedDigestsFile = new StringBuilder(vf.getName()).append(": device provided asset file digests\n\n");

			for( AssetFile af : vf.getFiles() ) {
				writeAssetEntry(calculatedDigestsFile, af, FileDigest.WhenCreated.DOWNLOAD);
				writeAssetEntry(providedDigestsFile, af, FileDigest.WhenCreated.FROM_DEVICE);
			}

			putAssetEntry(zipOutputStream,"asset-files-calculated-digests.txt", calculatedDigestsFile.toString().getBytes(StandardCharsets.UTF_8));
			putAssetEntry(zipOutputStream,"asset-files-device-provided-digests.txt", providedDigestsFile.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void putAssetEntry(ZipOutputStream zos, String entryName, byte[] content) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		zos.write(content);
		zos.closeEntry();
	}

	/**
	 * Appends one line per asset, such as "name: SHA256 <hex>", or "name: missing" when no SHA-256
	 * digest of the requested kind exists.
	 */
	private static void writeAssetEntry(StringBuilder sb, AssetFile af, FileDigest.WhenCreated digestType) {
		sb.append(af.getName()).append(": ");
		Digest digest = af.findDigest(Digest.DigestType.SHA_256, digestType);
		if( digest != null && digest.digest != null )
			sb.append("SHA256 ").append(StringUtil.toHex(digest.digest));
		else
			sb.append("missing");
		sb.append('\n');
	}

	/**
	 * Keeps each stack trace section only up to its first com.albenex frame. A tab-indented frame
	 * line is dropped if it names com.albenex or follows a dropped frame. Any other line, such as
	 * "Caused by:", is kept and resets the state, so every cause prints its own leading frames.
	 */
	private String trimStackTrace(Throwable exception) {
		StringBuilder sb = new StringBuilder();

		try (PrintWriter pw = new PrintWriter(new StringBuilderWriter(sb)) {
			boolean stopped = false;

			// Worked case: for frames "\tat java.X", "\tat com.albenex.A", "\tat com.albenex.B"
			// and "\tat java.Y", only the java.X frame is printed.
			@Override
			public void println(Object o) {
				String s = o.toString();
				if( s.startsWith("\t") && (stopped || o.toString().contains("com.albenex")) )
					stopped = true;
				else {
					super.println(o);
					stopped = false;
				}
			}
		}) {
			// printStackTrace sends each trace line through println(Object), which is why
			// overriding that single method is enough to filter the trace.
			exception.printStackTrace(pw);
		}

		// The writer is already closed here, so all filtered text has reached the builder.
		return sb.toString();
	}

	private String getBaseName(String fileName) {
		// Removes the last extension: "clip.mp4" gives "clip", "a.tar.gz" gives "a.tar", a name
		// without a dot is unchanged, and ".hidden" becomes an empty string.
		return fileName.replaceFirst("\\.[^\\.]+$", "");
	}
}
