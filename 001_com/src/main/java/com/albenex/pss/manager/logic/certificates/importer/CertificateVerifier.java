/*
 * Checks certificates and keys offered for import against the rules for the import type.
 * verifyCertificate requires a CA, then either enough remaining validity for an active CA or a
 * self-issued name for a trust root. verifyPrivateKey requires a key algorithm with a known
 * signature algorithm. fixupAndVerifyChain validates a chain up to its last element and may append
 * the anchor that completed it.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import static com.albenex.pss.manager.logic.certificates.CertificateUtil.findMatchingTrustAnchorsFromDefaultTrustStore;
import static com.albenex.pss.util.DateUtil.getInstantMs;
import static com.albenex.pss.util.Log.makeLog;
import static com.albenex.pss.util.ObjectUtil.areEqual;
import static com.albenex.pss.util.jose.JwsUtil.verifyX509CertificateChain;
import static java.security.cert.PKIXReason.NO_TRUST_ANCHOR;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException.CertificateImportExceptionReason;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CertificateVerifier {

	private static final Log LOG = makeLog();

	private final String description;
	/**
	 * Minimum remaining validity required for an ACTIVE_CA import.
	 */
	private final Duration requiredDuration;
	/**
	 * Added to every chain validation whose last certificate is not self-issued; a chain anchored
	 * in one of these gets nothing appended.
	 */
	private final Set<TrustAnchor> vmexTrustAnchors;

	public CertificateVerifier(String description, Duration requiredDuration, Set<TrustAnchor> vmexTrustAnchors) {
		this.description = description;
		this.requiredDuration = requiredDuration;
		this.vmexTrustAnchors = vmexTrustAnchors;
	}

	public void verifyCertificate(X509Certificate certificate, ImportType importType) throws CertificateImportException {
		var now = getInstantMs();
		// getBasicConstraints returns -1 for a non-CA certificate, so end-entity certificates are
		// rejected for both import types.
		if (certificate.getBasicConstraints() == -1) {
			throw new CertificateImportException(CertificateImportExceptionReason.NOT_CA, "Certificate is not a certificate authority");
		}
		switch (importType) {
		case ACTIVE_CA:
			var certExpiry = certificate.getNotAfter().toInstant();
			if (certExpiry.isBefore(now)) {
				throw new CertificateImportException(CertificateImportExceptionReason.EXPIRED, "Certificate has already expired");
			}
			// Example: with a 30-day requirement, a certificate expiring in 20 days is not yet
			// expired, but expiry minus 30 days is before now, so EXPIRES_SOON.
			if (certExpiry.minus(requiredDuration).isBefore(now)) {
				throw new CertificateImportException(CertificateImportExceptionReason.EXPIRES_SOON, "Certificate expires within " + requiredDuration.toDays() + " days");
			}
			break;
		case TRUST_ROOT:
			if (!areEqual(certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal())) {
				throw new CertificateImportException(CertificateImportExceptionReason.NOT_ROOT, "Certificate is not trust root");
			}
			break;
		default:
			throw new Error("Invalid " + description + " import type: " + importType);
		}

	}

	public void verifyPrivateKey(PrivateKey privateKey) throws CertificateImportException {
		try {
			// Only the thrown exception matters here; the returned algorithm is discarded.
			CertificateUtil.getSignatureAlgorithmForKey(privateKey.getAlgorithm());
		} catch (InvalidKeyException e) {
			throw new CertificateImportException(CertificateImportExceptionReason.UNSUPPORTED_KEY,"Private key algorithm unsupported for signing", e);
		}
	}

	/**
	 * The chain is taken as leaf first, root last, and must be mutable, since the anchor may be
	 * appended to it. An empty chain passes without checks.
	 */
	public void fixupAndVerifyChain(List<X509Certificate> chain) throws CertificateImportException, GeneralSecurityException {
		if (chain.isEmpty()) return;
		X509Certificate root = chain.get(chain.size() - 1);
		Set<TrustAnchor> trustRoots = pickTrustRootsForChain(root);
		try {
			PKIXCertPathValidatorResult result = verifyX509CertificateChain(chain, trustRoots, new Date());
			// The anchor is appended only when it is neither one of the custom anchors nor already
			// the last certificate, so a self-issued root is not added twice.
			if (!vmexTrustAnchors.contains(result.getTrustAnchor()) && !areEqual(result.getTrustAnchor().getTrustedCert(), root)) {
				chain.add(result.getTrustAnchor().getTrustedCert());
			}
		} catch (CertPathValidatorException e) {
			LOG.error(e, "Failed to verify trust chain for imported certificate");
			// A missing anchor becomes UNTRUSTED_CHAIN; any other path failure becomes
			// INVALID_CHAIN.
			if (e.getReason() == NO_TRUST_ANCHOR) {
				throw new CertificateImportException(CertificateImportExceptionReason.UNTRUSTED_CHAIN, "No trust anchor", e);
			} else {
				throw new CertificateImportException(CertificateImportExceptionReason.INVALID_CHAIN, "Invalid trust chain", e);
			}
		} catch (CertificateException e) {
			LOG.error(e, "Invalid certificate chain");
			throw new CertificateImportException(CertificateImportExceptionReason.INVALID_CHAIN, "Invalid certificate chain", e);
		}
	}

	private Set<TrustAnchor> pickTrustRootsForChain(X509Certificate root) throws GeneralSecurityException {
		if (areEqual(root.getSubjectX500Principal(), root.getIssuerX500Principal())) {
			// Self-signed root is also the trust anchor:
			return Set.of(new TrustAnchor(root, null));
		}
		// Otherwise, default trust store anchors matching the last certificate are merged with the
		// custom anchors into one set.
		return Stream.concat(
				findMatchingTrustAnchorsFromDefaultTrustStore(root).stream(),
				vmexTrustAnchors.stream())
			.collect(Collectors.toSet());
	}

}
