/*
 * Holds the configuration of one login realm as public fields, with value equality, a factory that
 * fills most fields in one call, and a helper that turns the stored CA certificate strings into
 * X509Certificate objects. The nested RealmSettingsUserType passes RealmSettings.class to
 * JsonUserType so the persistence layer can map this class through it. equals and hashCode are
 * written over the field values, so two separately built settings objects with the same values
 * compare equal.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.CollectionUtil;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmSettings implements Serializable {
    private static final long serialVersionUID = -2413576473755879116L;

    public enum RealmAuthType {
        VIDEO_MANAGER, WINDOWS_AUTH, OAUTH2, CLIENT_CERT_AUTH
    }

    public enum RealmVisibilityType {
        STANDARD, ADVANCED, HIDDEN
    }

    public static class RealmSettingsUserType extends JsonUserType<RealmSettings> {
        @SuppressWarnings("unchecked")
        public RealmSettingsUserType() {
            super(RealmSettings.class);
        }
    }

    public RealmAuthType authType;
    public RealmVisibilityType visibilityType;

    @AuditIdentifier
    public String identifier;

    public String name;
    public boolean enabled;
    public boolean autoSetGroupMembership;
    public boolean usePassthroughLoginMatcher;
    public String passthroughLoginMatcher;
    public String passthroughLoginUsername;
    public boolean useLocalAuth;
    public List<String> caCertificates;
    public String caCertificateErrorMsg;
    public List<String> siteIdentifiers;
    public OAuth2Settings oAuth2Settings;

    public String caCertificate;

    /**
     * Decodes each entry of caCertificates in list order, first from PEM text to bytes and then to
     * a certificate, so the result holds one certificate per entry at the same index. An exception
     * from either decode step ends the loop, and no partial list is returned.
     */
    public List<X509Certificate> parseCaCertificates() throws GeneralSecurityException {
        // An empty list yields a fresh, modifiable empty list rather than an exception, so callers
        // can iterate or add to the result without a check.
        if (CollectionUtil.isEmpty(this.caCertificates)) {
            return new ArrayList<>();
        }

        List<X509Certificate> parsedCertificates = new ArrayList<>();

        for (String cc : this.caCertificates) {
            byte[] pem = CertificateUtil.decodePem(cc);
            X509Certificate cert = CertificateUtil.decodeCert(pem);

            parsedCertificates.add(cert);
        }

        return parsedCertificates;
    }

    public RealmSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        RealmSettings that = (RealmSettings) o;

        // Primitive and enum fields are compared with ==, and the rest with Objects.equals, which
        // treats two nulls as equal. The single caCertificate string is not part of the
        // comparison, so two objects that differ only there are equal.
        return this.enabled == that.enabled
                && this.useLocalAuth == that.useLocalAuth
                && this.authType == that.authType
                && this.visibilityType == that.visibilityType
                && this.usePassthroughLoginMatcher == that.usePassthroughLoginMatcher
                && this.autoSetGroupMembership == that.autoSetGroupMembership
                && Objects.equals(this.identifier, that.identifier)
                && Objects.equals(this.name, that.name)
                && Objects.equals(this.passthroughLoginMatcher, that.passthroughLoginMatcher)
                && Objects.equals(this.passthroughLoginUsername, that.passthroughLoginUsername)
                && Objects.equals(this.caCertificates, that.caCertificates)
                && Objects.equals(this.caCertificateErrorMsg, that.caCertificateErrorMsg)
                && Objects.equals(this.siteIdentifiers, that.siteIdentifiers)
                && Objects.equals(this.oAuth2Settings, that.oAuth2Settings);
    }

    @Override
    public int hashCode() {
        // autoSetGroupMembership is compared in equals but left out of the hash. Equal objects
        // still get equal hashes, because every field hashed here is also compared in equals.
        return Objects.hash(
                authType,
                visibilityType,
                identifier,
                name,
                enabled,
                passthroughLoginMatcher,
                passthroughLoginUsername,
                useLocalAuth,
                siteIdentifiers,
                oAuth2Settings,
                usePassthroughLoginMatcher,
                caCertificates,
                caCertificateErrorMsg);
    }

    /**
     * Builds a settings object from the arguments. The caCertificate list is stored as the
     * caCertificates field itself, not copied, so later changes to the caller's list show through.
     * siteIdentifiers and the single caCertificate string are not set here and stay null.
     */
    public static RealmSettings create(
            RealmAuthType type,
            RealmVisibilityType visibility,
            String identifier,
            String name,
            String passthroughLoginMatcher,
            String passthroughLoginUsername,
            boolean usePassthroughLoginMatcher,
            boolean useLocalAuth,
            OAuth2Settings oAuth2Settings,
            List<String> caCertificate,
            String caCertificateErrorMsg,
            boolean enabled,
            boolean autoSetGroupMembership) {
        RealmSettings rs = new RealmSettings();
        rs.authType = type;
        rs.visibilityType = visibility;
        rs.identifier = identifier;
        rs.name = name;
        rs.passthroughLoginMatcher = passthroughLoginMatcher;
        rs.passthroughLoginUsername = passthroughLoginUsername;
        rs.usePassthroughLoginMatcher = usePassthroughLoginMatcher;
        rs.enabled = enabled;
        rs.useLocalAuth = useLocalAuth;
        rs.oAuth2Settings = oAuth2Settings;
        rs.caCertificates = caCertificate;
        rs.caCertificateErrorMsg = caCertificateErrorMsg;
        rs.autoSetGroupMembership = autoSetGroupMembership;

        return rs;
    }

}
