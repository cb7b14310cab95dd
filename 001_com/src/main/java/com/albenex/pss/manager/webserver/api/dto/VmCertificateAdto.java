/*
 * Carries one stored certificate to the web API. The constructor copies identity, thumbprint and
 * dates from the stored record, and the caller supplies the parsed subject and issuer names, the
 * active state, the allowed actions and the chain. The expiry flag and the private-key flag are
 * derived once, at construction. Instances sort by subject name, so a list of them orders by
 * common name.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.List;

@SuppressWarnings("unused")
public class VmCertificateAdto implements Comparable<VmCertificateAdto> {
    public Long id;
    public StoredCertificateType type;
    public VmCertificateDistinguishedNameAdto subject;
    public Long issuerId;
    public VmCertificateDistinguishedNameAdto issuer;
    public boolean selfSigned;
    public String thumbprint;
    public Instant creationTime;
    public Instant validFrom;
    public Instant validTo;
    public boolean expired;
    public boolean hasPrivateKey;
    public CertActiveState activeState;
    public String allowedActions;
    public List<VmCertificateAdto> chain;

    public VmCertificateAdto(StoredCertificate storedCertificate, VmCertificateDistinguishedNameAdto subject,
                             Long issuerId, VmCertificateDistinguishedNameAdto issuer, boolean selfSigned,
                             CertActiveState activeState, String allowedActions, List<VmCertificateAdto> chain,
                             StoredCertificateType storedCertificateType) {
        this.id = storedCertificate.getId();
        this.type = storedCertificateType;
        this.subject = subject;
        this.issuerId = issuerId;
        this.issuer = issuer;
        this.selfSigned = selfSigned;
        this.thumbprint = storedCertificate.getThumbprint();
        // The record's creation time is taken from getRecordCreatedDate, while validFrom below is
        // taken from getCreatedDate; the two are different sources.
        this.creationTime = storedCertificate.getRecordCreatedDate();
        this.validFrom = storedCertificate.getCreatedDate();
        this.validTo = storedCertificate.getExpiryDate();
        // A snapshot taken now: true only when validTo is strictly before the current instant, and
        // never updated afterwards. The stored certificate must have an expiry date, or this line
        // fails.
        this.expired = validTo.isBefore(DateUtil.getInstantMs());
        // Only the presence of a private key is exposed, not the key.
        this.hasPrivateKey = storedCertificate.getPrivateKey() != null;
        this.activeState = activeState;
        this.allowedActions = allowedActions;
        this.chain = chain;
    }

	public int compareTo(VmCertificateAdto other) {
        // A null other sorts after this one. Entries without a subject sort last, and two
        // subject-less entries compare equal. For example, this.subject null and other.subject set
        // gives 1, so this one comes after.
        if (other == null){
            return -1;
        } else if (other.subject == null){
            return (subject == null ? 0 : -1);
        } else if (subject == null){
            return 1;
        } else {
            return subject.compareTo(other.subject);
        }
    }
}
