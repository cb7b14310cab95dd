package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DecryptionFailureException;
import com.albenex.pss.util.EncryptionFailureException;
import com.albenex.pss.util.EncryptionKeyException;
import com.albenex.pss.util.KeyInvalidException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ScrambleKeyMissingException;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Implements functionality common to all certificate authorities
 */
public abstract class BaseCertificateAuthorityLogic extends BaseCertLogic {

	private static final Log LOG = Log.makeLog();

	private final CertificateAuthorityContext context;

	/**
	 * cached live root certificate
	 */
	private CachedCert cachedRoot;

	/**
	 * cached set of trust anchors
	 */
	private Set<TrustAnchor> cachedTrustAnchors;

	protected BaseCertificateAuthorityLogic(
			Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor, CertificateAuthorityContext context) {
		super(logic, listeners, keyEncryptor);
		this.context = context;
	}

	@Override
	protected void addNewCertificateTransactionEvents(PssHibernateThreadContext ctxt, StoredCertificate sc) {
		// Only a certificate of this authority's own type replaces the active root. The change
		// event waits for commit so listeners read committed data.
		if (sc.getType() == context.type()) {
			replaceActiveTrustRoot(sc);
			ctxt.onCommit(this::fireTrustAnchorsChanged);
		}
	}

	/**
	 * @return list of all trust roots in database
	 */
	public List<StoredCertificate> getTrustRoots() {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.certificates.findAllRoot(context.type(), false);
		}
	}

	/**
	 * @return list of all trust roots in database, mapped to TrustAnchor objects, or null if one cannot be parsed
	 */
	public synchronized Set<TrustAnchor> getTrustAnchors() {
		// Once built, the set is reused until clearCachedTrustAnchors resets it. A parse failure
		// returns null but leaves a partly filled set cached, so later calls return that partial
		// set.
		if (cachedTrustAnchors == null) {
			cachedTrustAnchors = new HashSet<>();

			for (StoredCertificate storedCertificate : getTrustRoots()) {
				try {
					X509Certificate cert = CertificateUtil.decodeCert(storedCertificate.getCertificate());
					cachedTrustAnchors.add(new TrustAnchor(cert, null));
				} catch (Throwable t) {
					LOG.error(t, "Failed to parse stored trust anchor %s", storedCertificate.getId());
					return null;
				}
			}
		}

		return cachedTrustAnchors;
	}

	/**
	 * reset the cached trust anchors, forcing reload from DB
	 */
	protected synchronized void clearCachedTrustAnchors() {
		cachedTrustAnchors = null;
		fireTrustAnchorsChanged();
	}

	public StoredCertificateChain unitTest_ensureRootCertificateCreated() throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
		VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
		subject.commonName = "UnitTest auto CA";

		return StoredCertificateChain.from(createReplacementTrustAnchor(subject, DateUtil.getInstantMs().plus(365, ChronoUnit.DAYS), AuditSession.SYSTEM));
	}

	private String getX500Organisation() {
		String parentOrganisation = getCachedX500Property(BCStyle.O);
		// Without a cached root, the organisation falls back to the public web URI, or if that is
		// not set to a name built from the local base station UUID.
		return Objects.requireNonNullElseGet(parentOrganisation, this::getDefaultX500Organisation);
	}

	private String getDefaultX500Organisation() {
		return logic.getSettings().getPublicWebUri().orElse("VideoManager " + Basestation.LOCAL.getUuid());
	}

	private String getX500OrganisationalUnit() {
		return getCachedX500Property(BCStyle.OU);
	}

	private String getCachedX500Property(ASN1ObjectIdentifier oid) {
		// The field is read once into a local so that a concurrent reset between the null check
		// and the use cannot cause a null dereference.
		CachedCert cached = cachedRoot;
		return cached != null && cached.x509 != null
				? CertificateUtil.getX500NameString(cached.x509.getSubject(), oid)
				: null;
	}

	public synchronized boolean canSignCertificatesRightNow() {
		if (!keyEncryptor.isKeyOk()) {
			return false;
		}

		return findLiveRootCert() != null;
	}

	/**
	 * import a supplied trust root and add it to the database
	 *
	 * @param dryRun           if set, just parse the file and discard the data rather than saving in the DB
	 * @param certificateBytes the byte array of the supplied file data, either a single certificate or a p12 file
	 * @param password         the p12 password
	 * @param auditSession     the requestor of the import operation for use in audit logging
	 * @return database record of imported certificate
	 * @throws GeneralSecurityException          the certificate had some error during import
	 * @throws ScrambleKeyMissingException       thrown while storing the private key of a p12 import
	 * @throws CertificateImportException        if input was not a valid chain or failed an import criteria (trust chain etc)
	 */
	public synchronized StoredCertificate importTrustRoot(boolean dryRun, byte[] certificateBytes, String password, AuditSession auditSession) throws GeneralSecurityException, ScrambleKeyMissingException, CertificateImportException {
		StoredCertificate sc;

		// try this as a simple DER/Base64 certificate
		if ((sc = tryImportTrustRootAsSingleCert(dryRun, certificateBytes, auditSession)) != null) {
			return sc;
		}

		// try this as a pkcs12 file (certificate chain + private key)
		if ((sc = tryImportTrustRootAsPkcs12(dryRun, certificateBytes, password, auditSession)) != null) {
			return sc;
		}

		// Reached only when the bytes are neither a single certificate nor any kind of p12.
		throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.FILE_PARSE_FAIL, "Unrecognised certificate file type");
	}

	private enum ImportType { TRUST_ROOT, ACTIVE_CA }

	/**
	 * try to import the supplied file data as a single self-signed CA certificate.
	 *
	 * @param dryRun           if set, just parse the file and discard the data rather than saving in the DB
	 * @param certificateBytes the byte array of the supplied file data, in DER/Base64 format
	 * @param auditSession     the requestor of the import operation for use in audit logging
	 * @return                 the imported/duplicated StoredCertificate, or null if the data is not a single certificate
	 * @throws GeneralSecurityException   the certificate could not be stored
	 * @throws CertificateImportException if the certificate is not a trust root CA or has already been imported
	 */
	private StoredCertificate tryImportTrustRootAsSingleCert(boolean dryRun, byte[] certificateBytes, AuditSession auditSession) throws GeneralSecurityException, CertificateImportException {
		X509Certificate certificate;
		try {
			certificate = CertificateUtil.decodeCert(certificateBytes);
		}
		catch (GeneralSecurityException e) {
			return null;
		}

		verifyCertificateSuitableForTrustRoot(certificate, ImportType.TRUST_ROOT);

		StoredCertificate sc = verifyAndHandleImportDuplicate(new StoredCertificate(context.type(), null, certificate, null, null), ImportType.TRUST_ROOT, dryRun);

		if (!dryRun) {
			try (PssHibernateThreadContext ctxt = getContext()) {
				if (sc.isTransient()) {
					ctxt.db.certificates.save(sc);
				}
				else {
					ctxt.db.certificates.update(sc);
				}
				ctxt.onCommit(this::clearCachedTrustAnchors);
				ctxt.commit();
			}

			logic.log(AuditLog.event(auditSession, context.importEvent(), "Imported " + context.description() + " trust root " + certificate.getSubjectX500Principal()));
		}

		return sc;
	}

	/**
	 * try to import the supplied file data as a .p12 file.
	 *
	 * @param dryRun           if set, just parse the file and discard the data rather than saving in the DB
	 * @param certificateBytes the byte array of the supplied file data, PKCS#12 encoded
	 * @param password         the p12 password
	 * @param auditSession     the requestor of the import operation for use in audit logging
	 * @return                 the imported/duplicated StoredCertificate, or null if the file is not a valid p12 file
	 * @throws GeneralSecurityException   the certificate is invalid
	 * @throws CertificateImportException if the file has an invalid certificate chain, or files does not contain any certificates
	 * @throws ScrambleKeyMissingException thrown while storing the private key
	 */
	private StoredCertificate tryImportTrustRootAsPkcs12(boolean dryRun, byte[] certificateBytes, String password, AuditSession auditSession) throws CertificateImportException, GeneralSecurityException, ScrambleKeyMissingException {
		CertificateChainWithKey p12;

		try {
			// Only a parse failure that still looks like a real p12, such as a wrong password, is
			// rethrown. Any other failure returns null, so the caller can report the file as an
			// unrecognised type.
			p12 = CertificateUtil.decodeP12(certificateBytes, password.toCharArray());
		}
		catch (CertificateUtil.DecodeP12Exception p12e) {
			if (p12e.isValidP12()) {
				throw p12e;
			}

			// this is not a valid p12 file - fall through and return null to caller
			return null;
		}

		// The first certificate is treated as the leaf whose key is held, so an empty chain cannot
		// be imported.
		if (p12.certificates == null || p12.certificates.isEmpty()) {
			throw new CertificateImportException(CertificateImportException.CertificateImportExceptionReason.NO_CERTIFICATES, "No certificates were found in the imported p12");
		}

		// fixup and verify the chain of certificates included in the p12
		fixupAndVerifyCertificateChain(p12);

		try {
			StoredPrivateKey spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, p12.privateKey);
			// This store type follows the context type, as importChain and the
			// single-certificate import do.
			StoredCertificate sc = verifyAndHandleImportDuplicate(new StoredCertificate(context.type(), null, p12.certificates.get(0), spk, null), ImportType.ACTIVE_CA, dryRun);

			if (!dryRun) {
				try (PssHibernateThreadContext ctxt = getContext()) {
					// The key is attached even to an existing duplicate; that duplicate is the
					// keyless root case allowed by verifyAndHandleImportDuplicate.
					sc.setPrivateKey(spk);

					ctxt.db.privateKeys.save(spk);

					if (sc.isTransient()) {
						ctxt.db.certificates.save(sc);
					}
					else {
						ctxt.db.certificates.update(sc);
					}

					importChain(ctxt, sc, p12.certificates);

					ctxt.onCommit(this::clearCachedTrustAnchors);
					// The old live roots lose their private keys in a separate context here, so
					// only the newest root can sign.
					replaceActiveTrustRoot(sc);
					ctxt.commit();
				}

				StringBuilder auditMessage = new StringBuilder("Imported " + context.description() + " with private key ");
				int chainLength = p12.certificates.size();
				if (chainLength > 1) {
					auditMessage.append("and ").append(chainLength - 1).append(" chained certificates ");
				}
				auditMessage.append(p12.certificates.get(0).getSubjectX500Principal());

				logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VM_CERT_IMPORTED, auditMessage.toString()));
			}

			return sc;
		}
		catch (EncryptionKeyException | EncryptionFailureException e) {
			throw new GeneralSecurityException("Error during encryption of the private key", e);
		}
	}

	/**
	 * check the newly created certificate to see if it is already in the DB, and update things accordingly
	 * @param sc         the new StoredCertificate decoded from the import file
	 * @param importType the kind of import being performed
	 * @param dryRun     if set, a withdrawn duplicate is not restored
	 * @return           the existing duplicate if there is one, otherwise the supplied certificate
	 * @throws CertificateImportException if the certificate has already been imported
	 */
	private StoredCertificate verifyAndHandleImportDuplicate(StoredCertificate sc, ImportType importType, boolean dryRun) throws CertificateImportException {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			StoredCertificate duplicate = ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
			if (duplicate != null) {
				// A withdrawn duplicate is restored instead of being rejected, so re-importing a
				// deleted certificate brings back the same row. On a dry run the withdrawn date is
				// left as it is, but the duplicate is still returned.
				if (duplicate.getWithdrawnDate() != null) {
					if (!dryRun) {
						LOG.info("Certificate was withdrawn on %s, restoring certificate", duplicate.getWithdrawnDate());
						duplicate.setWithdrawnDate(null);
					}
				}
				else if (ImportType.ACTIVE_CA != importType || duplicate.getPrivateKey() != null) {
					throw new CertificateImportException(CertificateImportException.CertificateImportExceptionReason.DUPLICATE, "This certificate has already been imported");
				}

				sc = duplicate;
			}

			// The commit here persists the cleared withdrawn date. Nothing is written when there
			// is no duplicate or on a dry run.
			ctxt.commit();

			return sc;
		}
	}

	/**
	 * import a series of X509 certificates as the chain of a stored certificate
	 * this will add the child-parent relationships within the DB as required
	 * the caller is responsible for the database commit/rollback
	 *
	 * @param ctxt                 the DB context
	 * @param leaf                 the leaf of the certificate
	 * @param chain                the certificate chain, in signing order
	 */
	protected void importChain(PssHibernateThreadContext ctxt, StoredCertificate leaf, List<X509Certificate> chain) throws GeneralSecurityException {
		StoredCertificate sc;

		if (chain.size() > 1) {
			StoredCertificate last = leaf;
			// Index 0 is the leaf, which the caller has already saved, so the walk starts at its
			// issuer. Each certificate becomes the issuer of the one before it.
			for (int i = 1; i < chain.size(); ++i) {
				X509Certificate certificate = chain.get(i);
				sc = new StoredCertificate(context.type(), null, certificate, null, null);
				boolean rootReinstated = false;

				StoredCertificate existing = ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
				// A chain certificate that is already stored is reused and reinstated rather than
				// duplicated, and the child is linked to the existing row.
				if (existing != null) {
					sc = existing;
					rootReinstated = sc.getWithdrawnDate() != null;
					sc.setWithdrawnDate(null);
					last.setIssuer(sc);
				}
				else {
					last.setIssuer(sc);
					last = sc;
				}

				// Listeners are told about the new or reinstated anchors only after commit, so
				// they never observe a rolled-back state.
				if (last.isTransient() || rootReinstated) {
					ctxt.onCommit(this::fireTrustAnchorsChanged);
				}

				if (last.isTransient()) {
					ctxt.db.certificates.save(last);
				}

				last = sc;
			}
		}
	}

public static class CertificateImportException extends Exception {

	private static final long serialVersionUID = 5021031768618892828L;

	public enum CertificateImportExceptionReason {
		FILE_PARSE_FAIL, DUPLICATE, EXPIRED, NOT_CA, NO_ROOT, UNTRUSTED_CHAIN, INVALID_CHAIN, NO_CERTIFICATES, NOT_ROOT, EXPIRES_SOON, UNSUPPORTED_KEY
	}

	public CertificateImportExceptionReason reason;

	public CertificateImportException(CertificateImportExceptionReason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public CertificateImportException(CertificateImportExceptionReason reason, String message) {
		this(reason, message, null);
	}

	public CertificateImportExceptionReason getReason() {
		return reason;
	}
}

	private void fixupAndVerifyCertificateChain(CertificateChainWithKey chain) throws CertificateImportException, GeneralSecurityException {
		verifyPrivateKey(chain.privateKey);
		X509Certificate leaf = chain.certificates.get(0);

		verifyCertificateSuitableForTrustRoot(leaf, ImportType.ACTIVE_CA);

		fixupAndVerifyTrustRoot(chain.certificates);
	}

	private void verifyCertificateSuitableForTrustRoot(X509Certificate certificate, ImportType importType) throws CertificateImportException {
		Instant now = DateUtil.getInstantMs();

		// getBasicConstraints returns -1 when the certificate is not a CA, so such a certificate
		// is refused for both import types.
		if (certificate.getBasicConstraints() == -1) {
			throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.NOT_CA, "Certificate is not a certificate authority");
		}

		switch (importType) {
			case ACTIVE_CA:
				Instant certExpiry = certificate.getNotAfter().toInstant();
				if (certExpiry.isBefore(now)) {
					throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.EXPIRED, "Certificate has already expired");
				}
				else if (certExpiry.minus(context.rootDuration()).isBefore(now)) {
					throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.EXPIRES_SOON, "Certificate expires within " + context.rootDuration().toDays() + " days");
				}
				break;
			case TRUST_ROOT:
				// A standalone trust root has to be self-issued. The comparison is by name only
				// and does not check the signature.
				if (!ObjectUtil.areEqual(certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal())) {
					throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.NOT_ROOT, "Certificate is not trust root");
				}
				break;
			default:
				throw new Error("Invalid " + context.description() + " import type: " + importType);
		}
	}

	private void fixupAndVerifyTrustRoot(List<X509Certificate> chain) throws GeneralSecurityException, CertificateImportException {
		if (chain.isEmpty()) {
			return;
		}

		// This can be null when a stored trust root fails to parse; the contains check below then
		// throws instead of treating the set as empty.
		Set<TrustAnchor> localAnchors = getTrustAnchors();
		Set<TrustAnchor> trustRootsForChain = new HashSet<>();
		X509Certificate root = chain.get(chain.size() - 1);

		// a self-signed end of chain is its own anchor; otherwise look for the
		// anchor among the local trust roots and the default trust store
		if (ObjectUtil.areEqual(root.getSubjectX500Principal(), root.getIssuerX500Principal())) {
			trustRootsForChain.add(new TrustAnchor(root, null));
		}
		else {
			trustRootsForChain.addAll(localAnchors);
			trustRootsForChain.addAll(CertificateUtil.findMatchingTrustAnchorsFromDefaultTrustStore(root));
		}

		try {
			// The validator is given the current wall-clock date, so a chain element that has
			// lapsed or is not yet valid fails here as INVALID_CHAIN rather than passing.
			PKIXCertPathValidatorResult result = JwsUtil.verifyX509CertificateChain(chain, trustRootsForChain, new Date());

			// When the chain was anchored by something other than a local trust root or its own
			// last element, that anchor certificate is appended, so the stored chain ends at the
			// root that vouched for it. An anchor already held locally is not appended, so it is
			// not stored twice.
			if (!localAnchors.contains(result.getTrustAnchor()) && !ObjectUtil.areEqual(result.getTrustAnchor().getTrustedCert(), root)) {
				chain.add(result.getTrustAnchor().getTrustedCert());
			}
		}
		catch (CertPathValidatorException e) {
			LOG.error(e, "Failed to verify trust chain for imported certificate");

			if (e.getReason() == PKIXReason.NO_TRUST_ANCHOR) {
				throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.UNTRUSTED_CHAIN, "No trust anchor", e);
			}
			else {
				throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.INVALID_CHAIN, "Invalid trust chain", e);
			}
		}
		catch (CertificateException e) {
			LOG.error(e, "Invalid certificate chain");
			throw new BaseCertificateAuthorityLogic.CertificateImportException(BaseCertificateAuthorityLogic.CertificateImportException.CertificateImportExceptionReason.INVALID_CHAIN, "Invalid certificate chain", e);
		}
	}

	private void verifyPrivateKey(PrivateKey privateKey) throws CertificateImportException {
		try {
			CertificateUtil.getSignatureAlgorithmForKey(privateKey.getAlgorithm());
		}
		catch (InvalidKeyException e) {
			throw new CertificateImportException(CertificateImportException.CertificateImportExceptionReason.UNSUPPORTED_KEY, "Private key algorithm unsupported for signing", e);
		}
	}

	/**
	 * replace the active trust root that is signing certificates
	 * this will clear the key material from the previous active root (or roots) and set the live root to the specified certificate
	 */
	protected void replaceActiveTrustRoot(StoredCertificate newCert) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			List<StoredCertificate> oldTrustRoot = ctxt.db.certificates.findOldLiveTrustRoot(newCert, context.type());

			for (StoredCertificate sc : oldTrustRoot) {
				// Deleting an old root's key together with the link to it leaves the certificate
				// stored for trust purposes but no longer able to sign.
				StoredPrivateKey spk = sc.getPrivateKey();
				ctxt.db.privateKeys.delete(spk);
				sc.setPrivateKey(null);
				ctxt.db.certificates.update(sc);
			}

			ctxt.onCommit(() -> {
				cachedRoot = null;
				fireActiveTrustRootChanged();
			});

			ctxt.commit();
		}
	}

	/**
	 * clear cache if the certs that it contains are expired or near-expiry
	 */
	synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
		// The cache is dropped once the live root expires before the threshold, so the next lookup
		// goes back to the database.
		if (cachedRoot != null && cachedRoot.chain != null && cachedRoot.chain.getLeafCert().getExpiryDate().isBefore(expiryThreshold)) {
			cachedRoot = null;
		}
	}

	/**
	 * sign a CSR using the active root cert
	 * @param csrPem                 PEM encoded CSR payload
	 * @param originalKeySpec        the KeySpec that was created for this CSR request
	 * @param validityDays           number of days which the granted certificate is valid for
	 * @param certType               type of the certificate to store
	 * @param auditEntryBuilder      buildable entry for audits relating to this CSR
	 * @param auditTemplateType      audit template used for the signing audit entry
	 * @param siteName               Name of DM site for this CSR, if there is one (null if not applicable)
	 */
	protected StoredCertificateChain signCertRequest(String csrPem, GenerateKeySpecAdto originalKeySpec, int validityDays, StoredCertificateType certType, AuditEntryBuilder auditEntryBuilder, AuditTemplateType auditTemplateType, String siteName) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
		StoredCertificateChain chain;

		if (StringUtil.isEmpty(csrPem)) {
			throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
		}

		if (!canSignCertificatesRightNow()) {
			throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
		}

		PKCS10CertificationRequest csr;
		try {
			csr = CertificateUtil.decodeCsr(csrPem);
		}
		catch (IOException e) {
			LOG.error(e, "Failed to decode CSR file");
			throw new CertificateLogic.CertificateSigningException("Failed to decode CSR file", e);
		}

		verifyX500Name(csr.getSubject(), originalKeySpec);
		verifyExtensions(csr, originalKeySpec);

		// canSignCertificatesRightNow was checked above, but the root is looked up again here. An
		// expiry between the two calls could make this lookup return null.
		StoredCertificate issuingCert = findLiveRootCert().getLeafCert();

		X509Certificate cax509 = CertificateUtil.decodeCert(issuingCert.getCertificate());
		StoredPrivateKey spk = issuingCert.getPrivateKey();
		PrivateKey privateKey = CertificateUtil.decodePrivateKey(keyEncryptor.decryptBytes(spk.getKeyId(), spk.getScrambledPrivateKey()), spk.getPrivateKeyAlgorithm());

		X509Certificate x509;
		try {
			x509 = CertificateUtil.signCsr(csr, cax509, privateKey, DateUtil.getInstant(), DateUtil.getInstant().plus(validityDays, ChronoUnit.DAYS));
		}
		catch (IOException | OperatorCreationException e) {
			LOG.error(e, "Failed to sign CSR file");
			throw new CertificateLogic.CertificateSigningException("Failed to sign CSR file", e);
		}

		try (PssHibernateThreadContext ctxt = getContext()) {
			StoredCertificate sc = new StoredCertificate(certType, null, x509, null, issuingCert);
			chain = StoredCertificateChain.from(sc);

			ctxt.db.certificates.save(chain.getLeafCert());
			// The site variant of the audit is used only for a non-empty site name.
			if (siteName != null && !siteName.isEmpty()) {
				logic.auditLogic().logAudit(auditEntryBuilder, auditTemplateType,
						x509.getSerialNumber(), siteName,
						x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
			} else {
				logic.auditLogic().logAudit(auditEntryBuilder, auditTemplateType, x509.getSerialNumber(), x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
			}
			ctxt.commit();
		}

		return chain;
	}

	private void verifyX500Name(X500Name x500Name, GenerateKeySpecAdto keySpec) throws CertificateLogic.CertificateSigningException {
		HashSet<ASN1ObjectIdentifier> expectedIds = new HashSet<>();

		// Every name attribute in the key spec must be present in the CSR with exactly the
		// expected value. An attribute that is absent is compared as null and so fails.
		for (Map.Entry<String, String> entry : keySpec.x500NameMap.entrySet()) {
			try {
				ASN1ObjectIdentifier identifier = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
				String value = CertificateUtil.getX500NameString(x500Name, identifier);

				if (!StringUtil.areEqual(entry.getValue(), value)) {
					throw new CertificateLogic.CertificateSigningException("Value for " + entry.getKey() + " in certificate request subject name is invalid. Expected " + entry.getValue() + " but got " + value);
				}

				expectedIds.add(identifier);
			}
			catch (IllegalArgumentException e) {
				throw new CertificateLogic.CertificateSigningException("Unexpected identifier in subject name: " + entry.getKey(), e);
			}
		}

		// The reverse check rejects any extra RDN type that the spec did not ask for. Every
		// attribute of a multi-valued RDN is examined.
		for (RDN rdn : x500Name.getRDNs()) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				ASN1ObjectIdentifier type = atv.getType();
				if (!expectedIds.contains(type)) {
					throw new CertificateLogic.CertificateSigningException("Certificate signing request contains unexpected RDN of type " + type.getId() + " [ " + x500Name + " ]");
				}
			}
		}
	}

	private void verifyExtensions(PKCS10CertificationRequest csr, GenerateKeySpecAdto keySpec) throws CertificateLogic.CertificateSigningException {
		// With no extensions map in the spec, the CSR's extensions are not checked at all.
		if (keySpec.extensionsMap != null) {
			try {
				Extensions extensions = CertificateUtil.getExtensionsFromCsr(csr);

				if (extensions == null) {
					throw new CertificateLogic.CertificateSigningException("No extensions found in CSR");
				}

				// check each of our expected extensions are present and are identical to what we
				// serialised for verification
				for (Map.Entry<String, String> entry : keySpec.extensionsMap.entrySet()) {
					ASN1ObjectIdentifier keyIdentifier = new ASN1ObjectIdentifier(entry.getKey());
					Extension extension = extensions.getExtension(keyIdentifier);
					if (extension == null) {
						throw new CertificateLogic.CertificateSigningException("Extension missing from certificate: " + entry.getKey());
					}

					// The DER encoding is compared as lowercase hex, matching the form written by
					// getDeviceKeySpecExtensionMap.
					String actualValue = Hex.toHexString(extension.getParsedValue().toASN1Primitive().getEncoded("DER"));
					String expectedValue = entry.getValue();

					if (!ObjectUtil.areEqual(actualValue, expectedValue)) {
						throw new CertificateLogic.CertificateSigningException("Invalid extension " + keyIdentifier.getId() + ": expected " + expectedValue + " and got " + actualValue);
					}
				}
			}
			catch (GeneralSecurityException | IOException e) {
				LOG.error(e, "Failed to extract extensions from CSR");
				throw new CertificateLogic.CertificateSigningException("Failed to read extensions from CSR");
			}
		}
	}

	/**
	 * whether a certificate is an active certificate, i.e. one that is the issuer of new certificates
	 * @param sc the StoredCertificate
	 * @return   an enum containing the relationship of this certificate to the live root certificate chain
	 */
	public CertActiveState getActiveState(StoredCertificate sc) {
		StoredCertificateChain active = findLiveRootCert();

		if (active == null) {
			return CertActiveState.INACTIVE;
		}

		if (ObjectUtil.areEqual(sc, active.getLeafCert())) {
			return CertActiveState.ACTIVE;
		}

		if (active.certs.stream().anyMatch(c -> ObjectUtil.areEqual(c, sc))) {
			return CertActiveState.ACTIVE_PARENT;
		}

		return CertActiveState.INACTIVE;
	}

	public enum CertActiveState {/** certificate is the live root that new certificates are signed with  */ACTIVE, /** certificate is in the chain of the live root that new certificates are signed with */ACTIVE_PARENT, /** certificate is not currently in use */INACTIVE}

	/**
	 * callback used to send a CSR
	 */
	public interface SendCsrFunc {
		VdsResponse sendCsr(VdsSiteCsrAdto csrAdto) throws InterruptedException;
	}

	public synchronized StoredCertificateChain findLiveRootCert() {
		return findCert(DateUtil.getInstantMs(), context.type(), context.minimumDuration(), cachedRoot, c -> cachedRoot = c);
	}

	protected StoredCertificateChain findCert(Instant now, StoredCertificateType type, Duration duration, CachedCert cachedCert, StoreCachedCertFun storeCachedCert) {
		Duration minimumDuration = duration;
		Instant expiryThreshold = now.plus(minimumDuration);

		// The cached chain is used only while it stays valid past now plus the minimum duration.
		// For example, with a 30 day minimum, a root expiring in 20 days misses the cache and
		// forces a database lookup for a longer-lived root.
		if (isCertValid(cachedCert, type, null, expiryThreshold, true)) {
			return cachedCert.chain;
		}

		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			StoredCertificate sc = ctxt.db.certificates.findLive(type, null, expiryThreshold, null);
			StoredCertificateChain chain;

			if (sc == null) {
				chain = null;
			}
			else {
				chain = StoredCertificateChain.from(sc);
			}

			// A null chain is cached too, so an absent root is remembered until the cache is
			// cleared or replaced.
			if (storeCachedCert != null) {
				storeCachedCert.storeCert(new CachedCert(chain));
			}

			return chain;
		}
	}

	public synchronized StoredCertificate createReplacementTrustAnchor(VmCertificateDistinguishedNameAdto subject, Instant expiryDate, AuditSession auditSession) throws GeneralSecurityException {
		StoredCertificate certificateToStoreInDb = createCertificateAnchorAndKeyPair(subject, expiryDate, auditSession);
		saveCertificateAndKeyPairInDb(certificateToStoreInDb);
		clearCachedTrustAnchors();

		return certificateToStoreInDb;
	}

	synchronized StoredCertificate createCertificateAnchorAndKeyPair(VmCertificateDistinguishedNameAdto subject, Instant expiryDate, AuditSession auditSession) throws GeneralSecurityException {
		X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);

		Instant start = DateUtil.getInstantMs();

		KeyPairWithCertificate keyPairWithCerts = generateKeyPairAndSelfSingedCertificate(x500Name, KeyPurposeId.anyExtendedKeyUsage, start, expiryDate);

		logic.log(AuditLog.event(auditSession, context.manualCreateEvent(), "Created " + context.description() + " certificate " + x500Name));

		StoredCertificate certificateToStoreInDb = getCertificateToStoreInDb(keyPairWithCerts, context.type(), null, null);
		LOG.info("Created %s certificate for %s; id %s; expires %s (%s)", context.type(), keyPairWithCerts.certificate().getSubjectX500Principal().getName(), certificateToStoreInDb.getId(), keyPairWithCerts.certificate().getNotAfter(), certificateToStoreInDb.getThumbprint());
		return certificateToStoreInDb;
	}

	public void deleteCertificate(StoredCertificate certificate, AuditSession auditSession) {
		if (certificate.getType() != context.type()) {
			throw new Error("Invalid type of certificate for deletion");
		}

		// The whole subtree of issued certificates is withdrawn, because certificates signed by a
		// deleted CA must go with it. Rows are marked withdrawn, not removed, which allows them to
		// be restored on re-import.
		Set<StoredCertificate> tree = getDescendants(certificate);

		try (PssHibernateThreadContext ctxt = getContext()) {
			for (StoredCertificate sc : tree) {
				String identifier;

				// fall back to the thumbprint if the certificate cannot be decoded
				try {
					X509Certificate x509 = CertificateUtil.decodeCert(sc.getCertificate());
					identifier = x509.getSubjectX500Principal().toString();
				}
				catch (GeneralSecurityException e) {
					identifier = sc.getThumbprint();
				}

				logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VM_CERT_DELETED, "Deleted " + context.description() + " certificate " + identifier));
				sc.setWithdrawnDate(DateUtil.getInstantMs());
				ctxt.db.certificates.update(sc);
			}

			ctxt.onCommit(() -> {
				// The commit callback can run outside this object's monitor, so the lock is taken
				// explicitly to reset both caches together.
				synchronized (this) {
					cachedRoot = null;
					clearCachedTrustAnchors();
				}
			});

			// Only deleting a root, one with no issuer, clears the replicated certificate
			// metadata.
			if (certificate.getIssuer() == null) {
				logic.certificateLogic().clearReplicatedCertificateMetadata();
			}

			ctxt.commit();
		}
	}

	/**
	 * @return the tree of certificates descending from the specified parent,
	 * including the parent
	 */
	public Set<StoredCertificate> getDescendants(StoredCertificate parent) {
		LinkedList<StoredCertificate> queue = new LinkedList<>();
		HashSet<StoredCertificate> certificates = new HashSet<>();

		certificates.add(parent);
		queue.add(parent);

		// breadth-first walk over the certificates issued by each visited certificate
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			StoredCertificate next;
			while ((next = queue.poll()) != null) {
				for (StoredCertificate sc : ctxt.db.certificates.getIssuedBy(next)) {
					// The visited set stops a certificate from being queued twice, so cycles in
					// the issuer links cannot loop forever.
					if (certificates.add(sc)) {
						queue.add(sc);
					}
				}
			}
		}

		return certificates;
	}

	synchronized void deleteAllPrivateKeys(boolean deleteCertificate) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			if (deleteCertificate) {
				ctxt.db.certificates.deleteAllOfType(context.typesInTree());
			}
			else {
				ctxt.db.certificates.deletePrivateKeysForTypes(context.typesInTree());
			}

			ctxt.onCommit(() -> {
				cachedRoot = null;
				clearCachedTrustAnchors();
			});

			ctxt.commit();
		}
	}

	protected abstract void fireTrustAnchorsChanged();
	protected abstract void fireActiveTrustRootChanged();

	public GenerateKeySpecAdto createDeviceCertCreationSpec(DeviceController dc) {
		// This call primes cachedRoot so that the O and OU fields below come from the live root's
		// subject.
		findLiveRootCert();

		GenerateKeySpecAdto keySpec = new GenerateKeySpecAdto();
		keySpec.algorithm = GenerateKeySpecAdto.KeyAlgorithm.EC_prime256v1;
		keySpec.x500NameMap = getDeviceKeySpecX500NameMap(dc);
		keySpec.extensionsMap = getDeviceKeySpecExtensionMap();
		return keySpec;
	}

	private Map<String, String> getDeviceKeySpecX500NameMap(DeviceController dc) {
		HashMap<String, String> x500Name = new HashMap<>();

		x500Name.put("CN", dc.getDid());
		addCommonX500NameFields(x500Name);
		// The UID value holds the device serial number.
		x500Name.put("UID", dc.getSerialNumber());

		return x500Name;
	}

	private Map<String, String> getDeviceKeySpecExtensionMap() {
		try {
			HashMap<String, String> extensions = new HashMap<>();
			extensions.put(
					Extension.basicConstraints.getId(),
					Hex.toHexString(new BasicConstraints(false).getEncoded("DER")));
			extensions.put(
					Extension.keyUsage.getId(),
					Hex.toHexString(new KeyUsage(KeyUsage.digitalSignature).getEncoded("DER")));
			return extensions;
		}
		catch (IOException e) {
			// Encoding these fixed extensions is not expected to fail, so an IOException is turned
			// into an Error.
			throw new Error(e);
		}
	}

	protected void addCommonX500NameFields(Map<String, String> x500Name) {
		String organisation = getX500Organisation();
		if (!StringUtil.isEmpty(organisation)) {
			x500Name.put("O", organisation);
		}

		String organisationalUnit = getX500OrganisationalUnit();
		if (!StringUtil.isEmpty(organisationalUnit)) {
			x500Name.put("OU", organisationalUnit);
		}
	}

	public VmCertificateDistinguishedNameAdto getSubjectTemplate() {
		VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
		String organisation = getX500Organisation();

		// For example, an organisation value "Acme" produces the common name "Acme root CA".
		subject.commonName = String.format("%s root CA", organisation);
		subject.org = organisation;
		subject.orgUnit = StringUtil.trimToNull(getX500OrganisationalUnit());

		return subject;
	}
}
