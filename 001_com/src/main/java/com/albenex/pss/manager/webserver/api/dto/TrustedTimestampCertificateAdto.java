/*
 * Describes one stored trusted-timestamp certificate for the API. It holds the id, type,
 * thumbprint, creation time, validity window, subject and issuer names, and the allowed actions as
 * a string. The constructor copies every value as given and derives nothing itself.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Instant;

public class TrustedTimestampCertificateAdto {
    public Long id;
    public StoredCertificateType type;
    public String thumbprint;
    public Instant creationTime;
    public Instant validFrom;
    public Instant validTo;
    /**
     * Taken from the caller rather than computed from validTo, so this class does not keep the two
     * in step.
     */
    public boolean expired;
    /**
     * The constructor always overwrites this initial value with its argument.
     */
    public boolean selfSigned = false;
    public VmCertificateDistinguishedNameAdto subject;
    public VmCertificateDistinguishedNameAdto issuer;
    public String allowedActions;

    public TrustedTimestampCertificateAdto(Long id, StoredCertificateType type, String thumbprint, Instant creationTime, Instant validFrom,
                                           Instant validTo, boolean expired, boolean selfSigned, VmCertificateDistinguishedNameAdto subject, VmCertificateDistinguishedNameAdto issuer,
                                           String allowedActions) {
        this.id = id;
        this.type = type;
        this.thumbprint = thumbprint;
        this.creationTime = creationTime;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.expired = expired;
        this.selfSigned = selfSigned;
        this.subject = subject;
        this.issuer = issuer;
        this.allowedActions = allowedActions;
    }
}
