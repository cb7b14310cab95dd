/*
 * Verifies a downloaded file against its JWS signature and the values seen during the download.
 * The JWS must have a payload and a non-empty signature list. JwsUtil then checks it against the
 * configured trust anchors at the download time. Its payload is decoded as a JSON manifest whose
 * did must equal the CN of the leaf certificate. Finally the manifest's size, SHA-256 hex digest,
 * did and filename are compared with the download's own values. Each check throws the private
 * VerificationException with a SignatureVerificationResultType, and verifySignature turns the
 * first one thrown into a failed result.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureJws;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleContextLogger;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.Gson;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;

/**
 * Responsible for verifying the digital signature of a downloaded file.
 * The verifier verifies the digital signature of a JWS object obtained as part of the file download.
 * Generally this will be the root JWS object used to sign a video file.
 * The digital signature will correspond to a valid Certificate Chain trusted by a Trust Anchor (root CA)
 * in the provided CA certificates. The JWS payload will be a valid JSON-encoded video signature
 * manifest for the file.
 */
public class DownloadSignatureVerifier {
    private static final Log LOG = Log.makeLog();

    /**
     * Root CAs that the signing certificate chain must lead to; kept as the set passed to the
     * constructor.
     */
    private final Set<TrustAnchor> trustAnchors;

    /**
     * Decodes the verified JWS payload into an ExternalAgentFileSignatureAdto manifest.
     */
    private final Gson gson = MetadataGsonBuilder.createSimpleGson();

    public DownloadSignatureVerifier(Set<TrustAnchor> trustAnchors) {
        this.trustAnchors = trustAnchors;
    }

    /**
     * Returns success only when every check passes. Signature and certificate checks run before
     * any manifest field is compared with the download, so an untrusted or malformed signature is
     * reported even if the size or digest would also mismatch.
     */
    public SignatureVerificationResult verifySignature(ExternalAgentFileSignatureJws jws, long fileSize, String fileName,
            byte[] calculatedMdatDigest, String deviceDid, Date downloadTime) {
        try {
            ExternalAgentFileSignatureAdto manifest = verifyJwsAndExtractManifest(jws, fileName, downloadTime);
            verifyManifest(manifest, fileSize, fileName, calculatedMdatDigest, deviceDid);
            return SignatureVerificationResult.success();
        }
        catch (VerificationException e) {
            // The cause is null for exceptions built by the constructors that take no Throwable.
            return SignatureVerificationResult.fail(e.resultType, e.getMessage(), e.getCause());
        }
    }

    private void verifyManifest(ExternalAgentFileSignatureAdto manifest, long fileSize, String fileName,
            byte[] calculatedMdatDigest, String deviceDid) throws VerificationException {
        // The manifest time is not checked
        if (manifest.size != fileSize) {
            // Size is compared first, so a truncated download reports FAIL_BAD_SIZE rather than a
            // digest mismatch.
            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_SIZE,
                    "Download size was %s; size in manifest is %s", fileSize, manifest.size);
        }

        // A missing digest means nothing was computed, so it is reported as a verification error
        // rather than as a failed check.
        if (calculatedMdatDigest == null) {
            throw new VerificationException(SignatureVerificationResultType.VERIFICATION_ERROR,
                    "Cannot verify digest: No digest was computed during file download");
        }

        // Hex.encodeHex gives two lowercase hex characters per byte, for example bytes 0x0A, 0xFF
        // become "0aff"; the manifest's sha256 string is compared against this form.
        String calculatedMdatDigestString = new String(Hex.encodeHex(calculatedMdatDigest));
        if (!StringUtil.areEqual(manifest.sha256, calculatedMdatDigestString)) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_DIGEST,
                    "Calculated SHA-256 %s; SHA-256 in manifest is %s", calculatedMdatDigestString, manifest.sha256);
        }

        // Binds the signed manifest to the device the file actually came from.
        if (!StringUtil.areEqual(manifest.did, deviceDid)) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_DID_AGENT_MISMATCH,
                    "File was downloaded from %s but was signed by %s", deviceDid, manifest.did);
        }

        if (!StringUtil.areEqual(manifest.filename, fileName)) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_NAME,
                    "Download filename was %s but was signed by %s", fileName, manifest.filename);
        }
    }

    private ExternalAgentFileSignatureAdto verifyJwsAndExtractManifest(ExternalAgentFileSignatureJws jws,
            String fileName, Date downloadTime) throws VerificationException {
        // A missing JWS gets its own NO_SIGNATURE type, kept apart from a JWS that is present but
        // malformed.
        if (jws == null) {
            throw new VerificationException(SignatureVerificationResultType.NO_SIGNATURE, "Signature was not found");
        }

        if (jws.payload == null) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_MALFORMED,
                    "Signature structure contains no payload");
        }

        // At least one signature entry is required before JwsUtil is called.
        if (jws.signatures == null || jws.signatures.isEmpty()) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_MALFORMED,
                    "Signature structure contains no signature");
        }

        return extractSignatureFromJws(jws, fileName, downloadTime);
    }

    private ExternalAgentFileSignatureAdto extractSignatureFromJws(ExternalAgentFileSignatureJws jws, String fileName,
            Date downloadTime) throws VerificationException {

        SimpleContextLogger log = new SimpleContextLogger(LOG);
        // The context tag includes the file name so log lines from verifying different files can
        // be told apart.
        log.setContext("verify-video-signature-" + fileName);

        JwsUtil.CertificateVerificationResult result = JwsUtil.verify(jws, trustAnchors, log, downloadTime);
        log.close();

        // A null payload means verification failed. The branches classify why. With no extracted
        // chain the JWS could not be parsed (FAIL_MALFORMED). With a chain but no trusted root it
        // is FAIL_UNTRUSTED. Otherwise the chain itself was rejected (FAIL_BAD_CERTS). noTrustRoot
        // is only consulted once a chain exists.
        if (result.payload == null) {
            if (result.certificateChain == null && result.message != null) {
                throw new VerificationException(SignatureVerificationResultType.FAIL_MALFORMED, result.exception,
                        "Failed to verify signature: %s", result.message);
            }
            else if (result.certificateChain == null) {
                throw new VerificationException(SignatureVerificationResultType.FAIL_MALFORMED, result.exception,
                        "Failed to verify signature");
            }
            else if (result.noTrustRoot) {
                throw new VerificationException(SignatureVerificationResultType.FAIL_UNTRUSTED, result.exception,
                        "The root certificate is untrusted");
            }
            else if (result.message != null) {
                throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_CERTS, result.exception,
                        "Invalid certificate chain for signature: %s", result.message);
            }

            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_CERTS, result.exception,
                    "Invalid certificate chain for signature");
        }

        ExternalAgentFileSignatureAdto manifest;
        try {
            // Any error while decoding, not only syntax errors, becomes FAIL_BAD_MANIFEST; the
            // error is logged but not attached as the cause.
            manifest = gson.fromJson(result.payload, ExternalAgentFileSignatureAdto.class);
        }
        catch (Throwable t) {
            LOG.error(t, "Error in manifest JSON decode");
            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_MANIFEST,
                    "Signature manifest is an invalid JSON object");
        }

        // Gson returns null rather than throwing when the payload is empty.
        if (manifest == null) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_MANIFEST,
                    "Signature manifest is an empty string");
        }

        // did is required here because it is compared with the certificate's CN just below; other
        // manifest fields are only compared later.
        if (manifest.did == null) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_BAD_MANIFEST,
                    "Signature manifest does not contain did");
        }

        // The leaf CN must equal the manifest's did, which ties the manifest's claims to the
        // certificate that signed it.
        String cn = extractLeafCnFromCertificateChain(result.certificateChain);
        if (!StringUtil.areEqual(cn, manifest.did)) {
            throw new VerificationException(SignatureVerificationResultType.FAIL_DID_CERT_MISMATCH,
                    "File was signed by %s but manifest is for %s", cn, manifest.did);
        }

        return manifest;
    }

    private String extractLeafCnFromCertificateChain(List<X509Certificate> certificateChain)
            throws VerificationException {

        if (certificateChain == null || certificateChain.isEmpty()) {
            throw new VerificationException(SignatureVerificationResultType.VERIFICATION_ERROR,
                    "Certificates were not extracted from the signature");
        }

        try {
            // Index 0 is taken as the leaf, relying on JwsUtil returning the chain leaf-first.
            X509Certificate leafCert = certificateChain.get(0);
            X500Name subject = JcaX500NameUtil.getSubject(leafCert);
            return CertificateUtil.getX500NameString(subject, BCStyle.CN);
        }
        catch (Throwable t) {
            LOG.error(t, "Error extracting CN from signature certificate chain");
            throw new VerificationException(SignatureVerificationResultType.VERIFICATION_ERROR,
                    "Error decoding X.509 certificate", t);
        }
    }

    /**
     * Carries the SignatureVerificationResultType that verifySignature copies into the failed
     * result, together with the message and optional cause.
     */
    private static class VerificationException extends Exception {
        private static final long serialVersionUID = 6064604183413672624L;
        SignatureVerificationResultType resultType;

        public VerificationException(SignatureVerificationResultType resultType, String message) {
            super(message);
            this.resultType = resultType;
        }

        /**
         * When no args are given, Java picks the plain-message constructor above, so such messages
         * are never run through String.format and a literal % in them is kept as is.
         */
        public VerificationException(SignatureVerificationResultType resultType, String format, Object... args) {
            super(String.format(format, args));
            this.resultType = resultType;
        }

        public VerificationException(SignatureVerificationResultType resultType, Throwable cause, String message) {
            super(message, cause);
            this.resultType = resultType;
        }

        public VerificationException(SignatureVerificationResultType resultType, Throwable cause, String format,
                Object... args) {

            super(String.format(format, args), cause);
            this.resultType = resultType;
        }

    }
}
