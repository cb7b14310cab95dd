/*
 * Turns stored certificate records into API transfer objects, and checks certificate-authority
 * creation requests. The two conversion methods decode the stored certificate bytes to read the
 * subject and issuer names. When decoding fails they log the error and still return an object
 * without those names, so one bad record does not fail the whole response. The builder methods
 * join a CertificateAuthorityManagementService to either the VMA or the footage-signing CA type,
 * together with that type's certificate logic.
 */
package com.albenex.pss.manager.logic.certificates.common;

import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.TrustedTimestampCertAllowedActions;
import com.albenex.pss.manager.logic.certificates.VmCertAllowedActions;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementService;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssDatabaseProviderImpl;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.api.dto.TrustedTimestampCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaCreateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateWebRequestHelper {

	private static final Log LOG = Log.makeLog();

	/**
	 * Self-signed is decided by comparing the parsed subject and issuer names. issuerId comes from
	 * the record's issuer link, not from the parsed certificate, so it is null when no issuer is
	 * linked.
	 */
	public VmCertificateAdto createCertificateAdtoFromStoredCertificate(PssVisit visit, StoredCertificate sc, CertActiveState activeState, List<VmCertificateAdto> chain, StoredCertificateType storedCertificateType) {
		// Built before decoding, so both the normal result and the fallback result carry these
		// allowed actions.
		var allowedActions = new VmCertAllowedActions(visit, activeState);
		try {
			var parsedCert = CertificateUtil.decodeCert(sc.getCertificate());
			var subject = new JcaX509CertificateHolder(parsedCert).getSubject();
			var subjectAdto = CertificateUtil.convertX500NameToSubjectAdto(subject);
			Long issuerId = (sc.getIssuer() == null ? null : sc.getIssuer().getId());
			var issuer = new JcaX509CertificateHolder(parsedCert).getIssuer();
			VmCertificateDistinguishedNameAdto issuerAdto = null;
			if (issuer != null) {
				issuerAdto = CertificateUtil.convertX500NameToSubjectAdto(issuer);
			}
			return new VmCertificateAdto(sc, subjectAdto, issuerId, issuerAdto, ObjectUtil.areEqual(subject, issuer), activeState, allowedActions.asString(), chain, storedCertificateType);
		} catch (GeneralSecurityException e) {
			LOG.error(e, "Unable to parse stored certificate bytes for certificate %s [%s]", sc.getThumbprint(), sc.getId());
			// Fallback: subject, issuer, issuerId and chain are null and selfSigned is false. The
			// record's own fields, the active state and the type are still reported.
			return new VmCertificateAdto(sc, null, null, null, false, activeState, allowedActions.asString(), null, storedCertificateType);
		}
	}

	/**
	 * The type is always TRUSTED_TIMESTAMP_CA, whatever the record holds. Record fields are read
	 * before decoding, so they are still reported if parsing fails.
	 */
	public TrustedTimestampCertificateAdto createTrustedTimestampCertificateAdtoFromStoredCertificate(PssVisit visit, StoredCertificate storedCertificate) {
		Long id = storedCertificate.getId();
		StoredCertificateType type = StoredCertificateType.TRUSTED_TIMESTAMP_CA;
		String thumbprint = storedCertificate.getThumbprint();
		Instant creationTime = storedCertificate.getRecordCreatedDate();
		Instant validFrom = storedCertificate.getCreatedDate();
		Instant validTo = storedCertificate.getExpiryDate();
		// An expiry equal to the current millisecond counts as not expired, since isBefore is
		// strict.
		boolean expired = validTo.isBefore(DateUtil.getInstantMs());
		VmCertificateDistinguishedNameAdto subject = null;
		VmCertificateDistinguishedNameAdto issuer = null;
		boolean selfSigned = false;
		var allowedActions = new TrustedTimestampCertAllowedActions(visit);
		try {
			var httpsCert = new JcaX509CertificateHolder(CertificateUtil.decodeCert(storedCertificate.getCertificate()));
			subject = CertificateUtil.convertX500NameToSubjectAdto(httpsCert.getSubject());
			issuer = CertificateUtil.convertX500NameToSubjectAdto(httpsCert.getIssuer());
			selfSigned = ObjectUtil.areEqual(subject, issuer);
		} catch (GeneralSecurityException e) {
			// The error is only logged. subject and issuer stay null, selfSigned stays false, and
			// the object is still returned.
			LOG.error(e, "Failed to parse stored certificate bytes for TrustedTimestamp certificate with thumbprint %s and ID %s", storedCertificate.getThumbprint(), storedCertificate.getId());
		}
		return new TrustedTimestampCertificateAdto(
				id,
				type,
				thumbprint,
				creationTime,
				validFrom,
				validTo,
				expired,
				selfSigned,
				subject,
				issuer,
				allowedActions.asString());
	}

	/**
	 * Normalises the request in place, so the caller goes on to use the trimmed values. Each
	 * failed check throws the bad-request exception built by PssResource.
	 */
	public void sanitiseAndVerifyCreateAdto(VmCaCreateAdto createAdto) {

		if (createAdto.subject == null) {
			throw PssResource.badRequest("Request requires a subject");
		}

		// trimToNull turns "  Acme  " into "Acme" and "   " into null, so a blank common name is
		// rejected below. org and orgUnit may stay null.
		createAdto.subject.commonName = StringUtil.trimToNull(createAdto.subject.commonName);
		createAdto.subject.org = StringUtil.trimToNull(createAdto.subject.org);
		createAdto.subject.orgUnit = StringUtil.trimToNull(createAdto.subject.orgUnit);

		if (createAdto.subject.commonName == null) {
			throw PssResource.badRequest("Request subject requires a common name");
		}
		if (createAdto.expiryDate == null) {
			throw PssResource.badRequest("Request requires an expiry date");
		}

		// An expiry exactly at the current millisecond passes.
		if (createAdto.expiryDate.isBefore(DateUtil.getInstantMs())) {
			throw PssResource.badRequest("Request expiry date is in the past");
		}
	}

	/**
	 * Each call creates a new service and a new database provider bound to logic.
	 */
	public CertificateAuthorityManagementService buildManagementServiceForVma(Logic logic) {
		return new CertificateAuthorityManagementService(
				StoredCertificateType.VMA_CA,
				new PssDatabaseProviderImpl(logic),
				logic.certificateLogic().vmaCertLogic());
	}

	public CertificateAuthorityManagementService buildManagementServiceForFootageSigning(Logic logic) {
		return new CertificateAuthorityManagementService(
				StoredCertificateType.FOOTAGE_SIGNING_CA,
				new PssDatabaseProviderImpl(logic),
				logic.certificateLogic().footageSigningCertLogic());
	}
}
