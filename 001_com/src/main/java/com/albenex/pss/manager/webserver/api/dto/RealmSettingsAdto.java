/*
 * Converts one authentication realm's settings into a transfer object. The summary form carries
 * only the identity, type, visibility, enabled flag, CA error message and OAuth2 settings. The
 * full form adds the passthrough, local auth, site and group settings, plus one details entry for
 * each parsed CA certificate.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealmSettingsAdto
{
    private static final Log LOG = Log.makeLog();

    public RealmSettingsAdto(RealmSettings realm, Map<Long, PssRole> roles, boolean summaryOnly)
    {
        this.authType = realm.authType;
        this.visibilityType = realm.visibilityType;
        this.identifier = realm.identifier;
        // Both fields start as the realm identifier. A later difference between them can only come
        // from a change to identifier after this object is built.
        this.previousIdentifier = realm.identifier;
        this.name = realm.name;
        this.enabled = realm.enabled;
        this.caCertificateErrorMsg = realm.caCertificateErrorMsg;

        // OAuth2 settings are converted in both forms, and the role map is handed on to resolve
        // roles. A realm without them leaves the field null.
        if (realm.oAuth2Settings != null)
            this.oAuth2Settings = new OAuth2SettingsAdto(realm.oAuth2Settings, roles);

        // A summary stops here, so every field below keeps its default. For example,
        // usePassthroughLoginMatcher stays false and certificateDetails stays null.
        if (summaryOnly)
            return;

        this.passthroughLoginMatcher = realm.passthroughLoginMatcher;
        this.passthroughLoginUsername = realm.passthroughLoginUsername;
        this.useLocalAuth = realm.useLocalAuth;
        this.siteIdentifiers = realm.siteIdentifiers;
        this.usePassthroughLoginMatcher = realm.usePassthroughLoginMatcher;
        this.autoSetGroupMembership = realm.autoSetGroupMembership;

        // With no stored CA certificates, certificateDetails stays null rather than becoming an
        // empty list.
        if (!CollectionUtil.isEmpty(realm.caCertificates))
        {
            try
            {
                // The list is created before parsing. If a later certificate fails, the entries
                // already added stay, and the exception is logged rather than thrown, so the
                // conversion still succeeds.
                this.certificateDetails = new ArrayList<>();

                for (X509Certificate ca : realm.parseCaCertificates())
                {
                    CertificateDetailsAdto certificateDetailsAdto = new CertificateDetailsAdto();

                    // Certificates read from stored settings are marked UNCHANGED, since this
                    // object reports what is already saved.
                    certificateDetailsAdto.clientCertificateStatus = ListenAddressConfigAdto.CertificateStatus.UNCHANGED;
                    certificateDetailsAdto.clientCertificateDetails = SSLUtil.getCertificateDetails(ca);

                    certificateDetails.add(certificateDetailsAdto);
                }
            }
            catch (GeneralSecurityException e)
            {
                LOG.error(e, "There was an error getting the certificate details of %s", realm.identifier);
            }
        }

    }

    public RealmSettings.RealmAuthType authType;

    public RealmSettings.RealmVisibilityType visibilityType;

    public String identifier;

    public String name;

    public Boolean enabled;

    public Boolean autoSetGroupMembership;

    public String passthroughLoginMatcher;

    public String passthroughLoginUsername;

    public Boolean useLocalAuth;

    public List<String> siteIdentifiers;

    public OAuth2SettingsAdto oAuth2Settings;

    /**
     * A primitive boolean, so it reads false rather than null whenever a summary skips it.
     */
    public boolean usePassthroughLoginMatcher;

    public List<CertificateDetailsAdto> certificateDetails;

    public String caCertificateErrorMsg;

    public String previousIdentifier;

}
