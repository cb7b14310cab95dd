/*
 * Builds and emits one WEB_SERVER_UPDATED audit entry describing a change of the web server SSL
 * certificate. audit composes the message and passes the entry to the supplied consumer. The
 * message says removed when the new certificate is empty, added when only the old one is empty,
 * and updated otherwise. For added or updated, each PKCS#12 store is decoded with its passphrase,
 * and the first certificate of each goes to SSLUtil to describe the change. Security errors during
 * decoding are logged and turned into message text or a null previous certificate instead of being
 * thrown.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.certificates.CertificateChainWithKey;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

public class VdsCertificateChangeAuditHandler {

    private static final Log LOG = Log.makeLog();
    /**
     * Receives the built entry; this handler does not store it itself.
     */
    private final Consumer<AuditEntry> auditEntryConsumer;
    private final UiBundle.Accessor uiBundle;
    private final VdsCertificate oldCertificate;
    private final VdsCertificate newCertificate;
    private final AuditSession auditSession;

    public VdsCertificateChangeAuditHandler(Consumer<AuditEntry> auditEntryConsumer,
                                            UiBundle.Accessor uiBundle,
                                            VdsCertificate oldCertificate,
                                            VdsCertificate newCertificate,
                                            AuditSession auditSession) {
        this.auditEntryConsumer = auditEntryConsumer;
        this.uiBundle = uiBundle;
        this.oldCertificate = oldCertificate;
        this.newCertificate = newCertificate;
        this.auditSession = auditSession;
    }

    /**
     * Each call decodes the certificates again and emits a new entry.
     */
    public void audit() {
        var message = createAuditMessage();
        var auditEntry = AuditLog.event(auditSession,
                AuditEntry.EventType.WEB_SERVER_UPDATED,
                message);

        auditEntryConsumer.accept(auditEntry);
    }

    private String createAuditMessage() {
        var stringBuilder = new StringBuilder("Web server SSL certificate ");

        // An empty new certificate is reported without decoding anything, giving "Web server SSL
        // certificate removed".
        if (newCertificate.isEmpty()) {
            stringBuilder.append("removed");
        } else {
            stringBuilder.append(createMessageForUpdatedCertificate());
        }

        return stringBuilder.toString();
    }

    private String createMessageForUpdatedCertificate() {
        String verb;
        X509Certificate previousX509 = null;

        //there was no certificate previously so we're adding our first certificate
        if (oldCertificate.isEmpty()) {
            verb = "added: ";
        } else {
            verb = "updated: ";
            // previousX509 stays null when adding, and also when the old store is empty or fails
            // to decode, so SSLUtil then receives null as the previous certificate.
            previousX509 = extractPreviousX509();
        }

        return verb + createDescriptionOfNewCertificate(previousX509);
    }

    private String createDescriptionOfNewCertificate(X509Certificate previousX509) {
        try {
            // The passphrase bytes are read as UTF-8 text to form the password for decoding.
            CertificateChainWithKey pfx = CertificateUtil.decodeP12(newCertificate.getCertificate(),
                    new String(newCertificate.getPassphrase(), StandardCharsets.UTF_8).toCharArray());

            if (pfx.certificates.isEmpty()) {
                // Becomes, for example, "Web server SSL certificate added: unknown, no
                // certificates in file".
                return "unknown, no certificates in file";
            }

            // Only the first certificate of the decoded chain is described.
            X509Certificate newX509 = pfx.certificates.get(0);
            return SSLUtil.createAuditMessageFromCertificateUpdates(uiBundle, previousX509, newX509);


        } catch (GeneralSecurityException e) {
            LOG.error(e, "Error decoding old SSL certificate");
            // The exception text is embedded in the audit message, so an entry is still emitted.
            return "unknown, failed to decode pkcs12 [" + e.getMessage() + "]";
        }
    }

    /**
     * Returns null for an empty store or a decode failure; the caller passes that null on
     * unchanged.
     */
    private X509Certificate extractPreviousX509() {
        try {
            CertificateChainWithKey pfx = CertificateUtil.decodeP12(oldCertificate.getCertificate(),
                    new String(oldCertificate.getPassphrase(), StandardCharsets.UTF_8).toCharArray());

            if (pfx.certificates.isEmpty()) {
                LOG.warn("Auditing: no certificates found in old SSL certificate pfx file");
                return null;
            }

            return pfx.certificates.get(0);

        } catch (GeneralSecurityException e) {
            LOG.error(e, "Error decoding old SSL certificate");
        }
        return null;
    }
}
