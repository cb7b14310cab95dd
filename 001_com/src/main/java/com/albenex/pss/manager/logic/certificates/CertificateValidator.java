package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;

/**
 * Basic validation of a certificate chain for a user or group
 */
public class CertificateValidator {

    private CertificateValidator() {
        // Instantiation not allowed
    }

    /**
     * Validate a certificate chain and it's leaf certificate
     *
     * @param cert Certificate, may be null
     * @param type Type of certificate we expect
     * @param operator User or group owning the certificate
     * @param expiryThreshold ADT of when must still be valid - an expiry before this time is a validation failure
     * @param allowEmpty If true, permit absence of a certificate
     * @return true if certificate is OK, false if not
     */
    public static boolean isCertValid(StoredCertificateChain cert, StoredCertificateType type, PssUserOrGroup operator,
            Instant expiryThreshold, boolean allowEmpty) {
        // A null chain is the only case decided by allowEmpty; a present chain is always checked
        // in full.
        if (cert == null) {
            return allowEmpty;
        }

        StoredCertificate leaf = cert.getLeafCert();

        // All four must hold: matching type, same owner, expiry strictly after the threshold
        // (equal counts as expired), and never withdrawn.
        return leaf.isType(type) && ObjectUtil.areEqual(leaf.getUser(), operator)
                && leaf.getExpiryDate().isAfter(expiryThreshold) && leaf.getWithdrawnDate() == null;
    }

}
