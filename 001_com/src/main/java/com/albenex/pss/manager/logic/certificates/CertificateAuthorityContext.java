/*
 * Bundles the fixed settings of one kind of certificate authority: its CA certificate type, a
 * description, root and minimum certificate lifetimes, the certificate types in its tree, and the
 * audit events for manual creation, automatic creation and import. The two factories build the VM
 * and VMA variants, reading both lifetimes as day counts from InitSettings.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Duration;
import java.util.Set;

/**
 * Parameters for a certificate authority
 */
public record CertificateAuthorityContext(
    StoredCertificateType type,
    String description,
    Duration rootDuration,
    Duration minimumDuration,
    Set<StoredCertificateType> typesInTree,
    EventType manualCreateEvent,
    EventType autoCreateEvent,
    EventType importEvent
) {

    public static CertificateAuthorityContext forVmCa(InitSettings initSettings) {
        // Lifetimes are whole days, e.g. a setting of 365 gives Duration.ofDays(365) for
        // rootDuration.
        return new CertificateAuthorityContext(
            StoredCertificateType.VM_CA,
            "VMCA",
            Duration.ofDays(initSettings.getVMCaCertificateLengthDays()),
            Duration.ofDays(initSettings.getVMCaMinimumCertificateLengthDays()),
            StoredCertificateType.VM_CERT_TYPES,
            EventType.VM_CERT_CREATED_MANUAL,
            EventType.VM_CERT_CREATED_AUTO,
            EventType.VM_CERT_IMPORTED);
    }

    public static CertificateAuthorityContext forVmaCa(InitSettings initSettings) {
        return new CertificateAuthorityContext(
            StoredCertificateType.VMA_CA,
            "VMA CA",
            Duration.ofDays(initSettings.getVmaCaCertificateLengthDays()),
            Duration.ofDays(initSettings.getVmaCaMinimumCertificateLengthDays()),
            StoredCertificateType.VMA_CERT_TYPES,
            EventType.VMA_CERT_CREATED_MANUAL,
            EventType.VMA_CERT_CREATED_AUTO,
            EventType.VMA_CERT_IMPORTED);
    }

}
