/*
 * Serves the REST endpoints that read, check and change the authentication realm settings. Every
 * write path (full PUT, per-realm upsert, per-realm delete) first loads the current settings as
 * DTOs through getAuthenticationSettings. It then edits the realm list and turns the whole list
 * back into model objects through sanitizeRealmsSettingsFromDtos, so every realm is checked again
 * on each save. Conversion rejects bad input with PssWebApplicationException message keys, keeps a
 * stored OAuth2 client secret when the client sends the no-change marker, and builds client CA
 * certificate lists. A certificate marked NEW must already sit in the HTTP session under
 * "client-cert-<uploadId>" before the save, and those session attributes are cleared once all
 * realms convert successfully.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.api.dto.AuthenticationSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateDetailsAdto;
import com.albenex.pss.manager.webserver.api.dto.ListenAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.OAuth2SettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.api.dto.RealmSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.RealmsSettingsSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Settings controller.
 */
@PssPermissionRequired(PssPermission.AUTHENTICATION_SETTINGS_VIEW)
public class AuthenticationSettingsResource extends PssSubResource {

    private static final Log LOG = Log.makeLog();

    /**
     * Used as the log text for every certificate decode failure in this class, not only for old
     * certificates.
     */
    private static final String ERROR_DECODING_OLD_SSL_CERT = "Error decoding old SSL certificate";

    /**
     * Used with find(), so one disallowed character anywhere in the identifier is enough to reject
     * it.
     */
    private static final Pattern INVALID_IDENTIFIER_PATTERN = Pattern.compile("[^a-zA-Z0-9-_]");

    protected AuthenticationSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }


    /**
     * Builds the response from the current settings plus a role lookup table keyed by role id;
     * used as the return value of every write endpoint so clients always get the stored state
     * back.
     */
    @GET
    public AuthenticationSettingsAdto getAuthenticationSettings() {
        Map<Long, PssRole> roles = new HashMap<>();
        // The try-with-resources closes the read-only database context before
        // SettingsResource.withLocked is called.
        try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()){
            ctxt.db.pssRoles.getPssRoles().forEach(g -> roles.put(g.getId(), g));
        }

        // Users without edit permission get the same data flagged read-only rather than an error,
        // since the class-level annotation already requires view permission.
        boolean readOnly = !hasPermission(PssPermission.AUTHENTICATION_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new AuthenticationSettingsAdto(s, getLogic().getInitSettings(),
                                                                                     readOnly, roles,
                                                                                     OsUtil.isWaffleAuthSupported()));
    }


    /**
     * Replaces the whole realm configuration with the posted one; realms absent from the payload
     * are dropped.
     */
    @PUT
    @PssPermissionRequired(PssPermission.AUTHENTICATION_SETTINGS_EDIT)
    public AuthenticationSettingsAdto updateAuthenticationSettings(AuthenticationSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }

        // Any validation error from the conversion is thrown before updateSettings applies the
        // change.
        SettingsResource.updateSettings(this, adto, settings -> settings.updateAuthenticationSettings(
                sanitizeRealmsSettingsFromDtos(adto.realmSettings)));
        return getAuthenticationSettings();
    }

    /**
     * Runs the OAuth2 configuration check on a realm without saving it; the realm is still fully
     * validated first, so missing required fields are reported as errors rather than in the
     * result.
     */
    @POST
    @Path("/check-oauth-config")
    @PssPermissionRequired(PssPermission.AUTHENTICATION_SETTINGS_EDIT)
    public CheckOAuthConfigResponseAdto checkOAuth2Configuration(RealmSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }

        // No HTTP session is passed here, so only the validation and OAuth2 parts of the
        // conversion are expected to run.
        RealmSettings settings = sanitizeRealmSettingsFromDtos(adto, null);
        if (settings.oAuth2Settings == null) {
            throw badRequest("No OAuth2 settings provided");
        }

        String message = "";
        // Any throwable from the check becomes the result text; an empty result means the check
        // threw nothing.
        try {
            getLogic().oAuth2Logic().checkConfiguration(settings.oAuth2Settings);
        }
        catch (Throwable e) {
            message = e.getMessage();
        }

        return new CheckOAuthConfigResponseAdto(message);
    }

    /**
     * Input for validateLoginMatcher: the regex, the username replacement template, and a sample
     * login name in testWaffle to try them against.
     */
    public static class ValidateLoginMatcherRequestAdto {
        String passthroughLoginMatcher;
        String passthroughLoginUsername;
        String testWaffle;
    }

    /**
     * Carries the username that the template produced for the sample login.
     */
    public static class ValidateLoginMatcherResponseAdto {
        public String username;

        ValidateLoginMatcherResponseAdto(String username) {
            this.username = username;
        }
    }

    /**
     * Carries the OAuth2 check outcome text, empty when the check passed.
     */
    public static class CheckOAuthConfigResponseAdto {
        public String result;

        CheckOAuthConfigResponseAdto(String result) {
            this.result = result;
        }
    }


    /**
     * Upserts a single realm: it replaces the entry with the same identifier or appends a new one,
     * then saves all realms together.
     */
    @PUT
    @Path("/realm")
    @PssPermissionRequired(PssPermission.AUTHENTICATION_SETTINGS_EDIT)
    public AuthenticationSettingsAdto createAuthRealm(RealmSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        try {
            // Compiling the regex up front turns a bad pattern into a specific error before
            // anything is saved.
            if (adto.usePassthroughLoginMatcher && !StringUtil.isEmpty(adto.passthroughLoginMatcher)) {
                Pattern.compile(adto.passthroughLoginMatcher);
            }
            String identifier = adto.identifier;
            // On a rename the old identifier locates the entry; for example previousIdentifier
            // "corp" and identifier "corp-eu" replace the "corp" entry with the posted realm,
            // which carries "corp-eu", instead of adding a second realm.
            if (adto.previousIdentifier != null && !StringUtil.areEqual(adto.previousIdentifier, adto.identifier)) {
                identifier = adto.previousIdentifier;
            }
            AuthenticationSettingsAdto currentAuthSettings = getAuthenticationSettings();
            List<RealmSettingsAdto> realms = currentAuthSettings.realmSettings.realmSettings;
            boolean found = false;
            for (int i = 0; i < realms.size(); ++i) {
                if (StringUtil.areEqual(realms.get(i).identifier, identifier)) {
                    realms.set(i, adto);
                    found = true;
                    break;
                }
            }
            // If a realm with the identifier does not exist, we need to add it
            if (!found) {
                realms.add(adto);
            }

            // All realms are reconverted, not just the edited one, so an invalid existing realm
            // also blocks this save.
            SettingsResource.updateSettings(this, currentAuthSettings,
                                            settings -> settings.updateAuthenticationSettings(
                                                    sanitizeRealmsSettingsFromDtos(currentAuthSettings.realmSettings)));
            return getAuthenticationSettings();
        } catch (PatternSyntaxException e) {
            throw new PssWebApplicationException("errorValidateLoginMatcherInvalidRegex");
        }
    }

    /**
     * Removes every realm whose identifier equals realmId; an unknown id leaves the list unchanged
     * but the settings are still written back.
     */
    @DELETE
    @Path("/realm/{realmId}")
    @PssPermissionRequired(PssPermission.AUTHENTICATION_SETTINGS_EDIT)
    public AuthenticationSettingsAdto deleteAuthRealm(@PathParam("realmId") String realmId) {
        if (StringUtil.isEmpty(realmId)) {
            throw noData();
        }
        AuthenticationSettingsAdto currentAuthSettings = getAuthenticationSettings();
        currentAuthSettings.realmSettings.realmSettings.removeIf(rs -> StringUtil.areEqual(rs.identifier, realmId));

        SettingsResource.updateSettings(this, currentAuthSettings,
                                        settings -> settings.updateAuthenticationSettings(
                                                sanitizeRealmsSettingsFromDtos(currentAuthSettings.realmSettings)));

        return getAuthenticationSettings();
    }

    /**
     * Lets a user test a passthrough login matcher: the regex must match the entire sample login,
     * and the username template is expanded with its capture groups.
     */
    @POST
    @Path("/validate-login-matcher")
    public ValidateLoginMatcherResponseAdto validateLoginMatcher(ValidateLoginMatcherRequestAdto request) {
        if (request == null) {
            throw noData();
        }
        try {
            Pattern passthroughFqnMatcher = Pattern.compile(request.passthroughLoginMatcher);
            Matcher matcher = passthroughFqnMatcher.matcher(request.testWaffle);
            // matches() needs the whole input to match, not a substring, so a partial match is
            // reported as no match.
            if (!matcher.matches()) {
                throw new PssWebApplicationException("errorValidateLoginMatcherNoMatch");
            }
            StringBuilder pssUsernameBuilder = new StringBuilder();
            // Since the match covers the whole input, only the expanded template is appended; for
            // example pattern "(.+)@realm", sample "user1@realm" and template "$1" give "user1".
            matcher.appendReplacement(pssUsernameBuilder, request.passthroughLoginUsername);
            return new ValidateLoginMatcherResponseAdto(pssUsernameBuilder.toString());
        } catch (PatternSyntaxException e) {
            throw new PssWebApplicationException("errorValidateLoginMatcherInvalidRegex");
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new PssWebApplicationException("errorValidateLoginMatcherMissingCaptureGroup");
        }
    }

    /**
     * Keeps a null list as null rather than empty; otherwise returns the role ids in their given
     * order.
     */
    private static List<Long> rolesToRoleIds(List<PssRoleSummaryAdto> roles) {
        return roles == null ? null : roles.stream()
                .map(role -> role.id)
                .toList();
    }

    /**
     * Converts the posted realm configuration into a fresh RealmsSettings; a null input yields the
     * empty settings unchanged.
     */
    RealmsSettings sanitizeRealmsSettingsFromDtos(RealmsSettingsSettingsAdto adto) {
        RealmsSettings realmsSettings = RealmsSettings.getEmpty();
        if (adto != null) {
            HttpSession session = getResourceContext().getHttpRequest().getSession();
            realmsSettings.allRealmsHiddenMessage = adto.allRealmsHiddenMessage;
            realmsSettings.autoProvisioningSettings.autoProvisioningPollerEnabled = adto.autoProvisioningSettings.autoProvisioningPollerEnabled;
            // The stored duration is computed from the numeric amount and the unit name, and the
            // unit string is also kept so it can be shown back as entered.
            realmsSettings.autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUser = DateUtil.getExactDuration(
                    adto.autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUser,
                    DateUtil.getChronoUnitsFromString(adto.autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUserUnit));
            realmsSettings.autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUserUnit = adto.autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUserUnit;
            // Each realm is converted in list order and the first invalid one throws, so the
            // session cleanup below only runs when every realm converts.
            adto.realmSettings.forEach(rs ->
               {
                   RealmSettings realmSettings = sanitizeRealmSettingsFromDtos(rs, session);
                   realmsSettings.realmsSettings.add(realmSettings);
               }
            );
            // All certificates will now be in RealmSettingsAdto, so remove all
            // the upload attributes
            Enumeration<String> attrs = session.getAttributeNames();
            if (attrs != null) {
                while(attrs.hasMoreElements()) {
                    String attr = attrs.nextElement();
                    // This prefix covers the "client-cert-<uploadId>" keys that
                    // processCertificates reads uploaded certificate bytes from.
                    if (attr.startsWith("client-cert")) {
                        session.removeAttribute(attr);
                    }
                }
            }
        }
        return realmsSettings;
    }

    /**
     * Checks one realm DTO and copies it into a new RealmSettings. The checks run in a fixed order
     * and the first failure decides the error key.
     */
    private RealmSettings sanitizeRealmSettingsFromDtos(RealmSettingsAdto rs, HttpSession session) {
        String identifier = rs.identifier;
        // The previous identifier is used to find the stored realm, so a renamed OAuth2 realm can
        // still keep its stored client secret.
        if (rs.previousIdentifier != null && !StringUtil.areEqual(rs.previousIdentifier, rs.identifier)) {
            identifier = rs.previousIdentifier;
        }
        RealmSettings previousSettings = getLogic().getVdsAuthenticationManagerLogic().getRealmSettings(identifier);
        if (rs.authType == null) {
            throw new PssWebApplicationException("settingsRealmsAuthTypeRequired");
        } else if (rs.visibilityType == null) {
            throw new PssWebApplicationException("settingsRealmsVisibilityTypeRequired");
        } else if (StringUtil.isEmpty(rs.identifier)) {
            throw new PssWebApplicationException("settingsRealmsIdentifierRequired");
        } else if (INVALID_IDENTIFIER_PATTERN.matcher(rs.identifier).find()) {
            throw new PssWebApplicationException("authRealmsIdentifierValidationCharacters");
        } else if (rs.identifier.length() > 128) {
            throw new PssWebApplicationException("errorAuthRealmsIdentifierNameTooLong");
        } else if (StringUtil.isEmpty(rs.name)) {
            throw new PssWebApplicationException("settingsRealmsNameRequired");
        } else if (rs.authType == RealmSettings.RealmAuthType.OAUTH2 && rs.oAuth2Settings == null) {
            throw new PssWebApplicationException("settingsRealmsOAuth2SettingsRequired");
        } else if (rs.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER && !rs.enabled) {
            throw new PssWebApplicationException("settingsRealmsCannotDisableNormalLogin");
        } else if (rs.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH && (CollectionUtil.isEmpty(
                rs.certificateDetails) || rs.certificateDetails.stream().allMatch(
                cd -> cd.clientCertificateStatus == ListenAddressConfigAdto.CertificateStatus.REMOVED))) {
            throw new PssWebApplicationException("settingsRealmsNoCertificates");
        }

        if (rs.usePassthroughLoginMatcher) {
            if (StringUtil.isEmpty(rs.passthroughLoginMatcher)) {
                throw new PssWebApplicationException("settingsRealmsPassthroughLoginMatcherRequired");
            } else if (StringUtil.isEmpty(rs.passthroughLoginUsername)) {
                throw new PssWebApplicationException("settingsRealmsPassthroughLoginUsernameRequired");
            }
        }

        RealmSettings realmSettings = new RealmSettings();
        realmSettings.authType = rs.authType;
        realmSettings.visibilityType = rs.visibilityType;
        realmSettings.identifier = rs.identifier;
        realmSettings.name = rs.name;
        realmSettings.enabled = rs.enabled;
        realmSettings.autoSetGroupMembership = rs.autoSetGroupMembership;
        realmSettings.usePassthroughLoginMatcher = rs.usePassthroughLoginMatcher;
        realmSettings.passthroughLoginMatcher = rs.passthroughLoginMatcher;
        realmSettings.passthroughLoginUsername = rs.passthroughLoginUsername;
        realmSettings.useLocalAuth = rs.useLocalAuth;
        // Site identifiers are stored only when the realm does not use local authentication.
        realmSettings.siteIdentifiers = rs.useLocalAuth ? null : rs.siteIdentifiers;
        // OAuth2 settings are kept only for OAUTH2 realms; for any other auth type posted OAuth2
        // data is dropped.
        realmSettings.oAuth2Settings = rs.oAuth2Settings != null && rs.authType == RealmSettings.RealmAuthType.OAUTH2 ?
                sanitizeOAuthSettingsFromDto(rs.oAuth2Settings, previousSettings != null ? previousSettings.oAuth2Settings : null) : null;
        // Realms with no certificate details get an empty list, so processCertificates only runs
        // when details exist.
        realmSettings.caCertificates = CollectionUtil.isEmpty(rs.certificateDetails) ? new ArrayList<>()
                : processCertificates(rs, session);
        realmSettings.caCertificateErrorMsg = rs.caCertificateErrorMsg;
        return realmSettings;
    }

    /**
     * Validates posted OAuth2 settings and builds the model object; previousSettings is the stored
     * OAuth2 configuration of the same realm, or null, and supplies the client secret when it is
     * not being changed.
     */
    OAuth2Settings sanitizeOAuthSettingsFromDto(OAuth2SettingsAdto oAuth2SettingsAdto, OAuth2Settings previousSettings) {
        if (StringUtil.isEmpty(oAuth2SettingsAdto.issuerUrl)) {
            throw new PssWebApplicationException("settingsOAuthIssuerUrlRequired");
        } else if (StringUtil.isEmpty(oAuth2SettingsAdto.clientId)) {
            throw new PssWebApplicationException("settingsOAuthClientIdRequired");
        } else if (StringUtil.isEmpty(oAuth2SettingsAdto.userClaim)) {
            throw new PssWebApplicationException("settingsOAuthUserClaimRequired");
        } else if (!OAuth2Settings.isValidResponseType(oAuth2SettingsAdto.responseType)) {
            throw new PssWebApplicationException("settingsOAuthResponseTypeInvalid");
        }

        // Auto-provisioning needs both a group claim and at least one group mapping.
        if (oAuth2SettingsAdto.autoProvisioningEnabled) {
            if (StringUtil.isEmpty(oAuth2SettingsAdto.groupClaim)) {
                throw new PssWebApplicationException("settingsOAuthGroupClaimRequired");
            } else if (CollectionUtil.isEmpty(oAuth2SettingsAdto.autoProvisioningGroupMappings)) {
                throw new PssWebApplicationException("settingsOAuthGroupNamesRequired");
            }
        }
        OAuth2Settings oAuth2Settings = new OAuth2Settings();
        oAuth2Settings.issuerUrl = oAuth2SettingsAdto.issuerUrl;
        oAuth2Settings.clientId = oAuth2SettingsAdto.clientId;
        oAuth2Settings.userClaim = oAuth2SettingsAdto.userClaim;
        oAuth2Settings.userClaimMapping = oAuth2SettingsAdto.userClaimMapping;
        oAuth2Settings.legacyProvisioning = oAuth2SettingsAdto.legacyProvisioning;
        oAuth2Settings.nameClaim = oAuth2SettingsAdto.nameClaim;
        oAuth2Settings.defaultRoles = rolesToRoleIds(oAuth2SettingsAdto.defaultRoles);
        oAuth2Settings.responseType = oAuth2SettingsAdto.responseType;
        oAuth2Settings.loginPrompt = oAuth2SettingsAdto.loginPrompt;
        oAuth2Settings.logoutOAuth2 = oAuth2SettingsAdto.logoutOAuth2;
        oAuth2Settings.autoProvisioningEnabled = oAuth2SettingsAdto.autoProvisioningEnabled;
        oAuth2Settings.groupClaim = oAuth2SettingsAdto.groupClaim;
        // A missing extraScopes list is stored as empty rather than null.
        oAuth2Settings.extraScopes = oAuth2SettingsAdto.extraScopes == null ? new ArrayList<>() : oAuth2SettingsAdto.extraScopes;
        oAuth2Settings.autoProvisioningGroupMappings = createAutoProvisioningGroupMap(oAuth2SettingsAdto);
        if (oAuth2SettingsAdto.groupMappings != null) {
            oAuth2Settings.groupMappings = new HashMap<>();
            // computeIfAbsent keys entries by group identifier, so a repeated identifier reuses
            // one entry and the later mapping's supervisor flag and roles win.
            oAuth2SettingsAdto.groupMappings.forEach(gm -> {
               OAuth2Settings.OAuth2MappedGroups mappedGroups = oAuth2Settings.groupMappings
                       .computeIfAbsent(gm.groupIdentifier, s -> new OAuth2Settings.OAuth2MappedGroups());
               mappedGroups.supervisor = gm.supervisor;
               mappedGroups.roles = rolesToRoleIds(gm.roles);
            });
        }
        // This marker means the client is not changing the secret: the stored encrypted secret is
        // carried over, and without a stored one the "code" response type fails while other types
        // are left with no secret.
        if ("-(noChange)-".equals(oAuth2SettingsAdto.clientSecret)) {
            if (previousSettings != null) {
                oAuth2Settings.clientSecret = previousSettings.clientSecret;
            } else if ("code".equals(oAuth2SettingsAdto.responseType)) {
                throw new PssWebApplicationException("settingsOAuthPreviousConfigurationExpected");
            }
        } else {
            // Outside the marker case, "code" needs a non-empty secret; other response types with
            // an empty secret are stored with no secret.
            if (StringUtil.isEmpty(oAuth2SettingsAdto.clientSecret) && "code".equals(oAuth2SettingsAdto.responseType)) {
                throw new PssWebApplicationException("settingsOAuthClientSecretRequired");
            }
            try {
                if (!StringUtil.isEmpty(oAuth2SettingsAdto.clientSecret)) {
                    // The secret is stored encrypted; encryption failures are logged and answered
                    // with HTTP 500 instead of a validation key.
                    oAuth2Settings.clientSecret = getLogic().certificateLogic().getEncryptor().encrypt(oAuth2SettingsAdto.clientSecret);
                }
            } catch (Throwable e) {
                LOG.error(e, "Failed to encrypt client secret");
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        return oAuth2Settings;
    }

    /**
     * Maps each external group identifier to its list of local group identifiers; a null mapping
     * list gives an empty map, and a repeated group identifier keeps the last entry.
     */
    private Map<String, List<String>> createAutoProvisioningGroupMap(OAuth2SettingsAdto oAuth2SettingsAdto) {
        if (oAuth2SettingsAdto.autoProvisioningGroupMappings == null) {
            return new HashMap<>();
        }
        return oAuth2SettingsAdto.autoProvisioningGroupMappings.stream().collect(
                HashMap::new,
                (map, entry) -> map.put(entry.groupIdentifier, entry.vmexGroupIdentifiers),
                HashMap::putAll
        );
    }

    /**
     * Builds the stored PEM certificate list for a client-certificate realm from the
     * per-certificate statuses. Stored certificates are matched to posted entries by comparing
     * their parsed details.
     */
    private List<String> processCertificates(RealmSettingsAdto realmSettingsAdto,
                                             HttpSession session) {
        List<String> processedCertificates = new ArrayList<>();
        List<String> currentCertificates = new ArrayList<>();
        RealmsSettings realmsSettings = getLogic().getSettings().get().getRealmsSettings();
        // The stored realm is looked up only for CLIENT_CERT_AUTH realms and only by
        // previousIdentifier; a null previousIdentifier never matches, so UNCHANGED entries then
        // have no stored certificate and are rejected.
        RealmSettings previousRealm = realmsSettings.realmsSettings.stream().filter(la -> la.identifier.equals(
                realmSettingsAdto.previousIdentifier) && realmSettingsAdto.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH).findFirst().orElse(null);

        if (previousRealm != null) {
            // When nothing changed the stored list is returned as it stands, skipping matching and
            // auditing.
            if (realmSettingsAdto.certificateDetails.stream()
                    .allMatch(cd ->  cd.clientCertificateStatus == ListenAddressConfigAdto.CertificateStatus.UNCHANGED)) {
                return previousRealm.caCertificates;
            }
            currentCertificates = CollectionUtil.isEmpty(previousRealm.caCertificates) ? new ArrayList<>() : previousRealm.caCertificates;
        }
        AuditSession auditSession = getAuditSession();
        // Example: stored [A, B] with entries A UNCHANGED, B REMOVED and C NEW gives [A, C],
        // audits B as removed and C as added; REMOVED works by leaving the certificate out of the
        // result.
        for (CertificateDetailsAdto cd : realmSettingsAdto.certificateDetails) {
            String caCertificate;

            // The empty string marks a removal, null marks UNCHANGED, and a PEM string is a new
            // upload; later steps rely on these three values.
            if (ListenAddressConfigAdto.CertificateStatus.REMOVED == cd.clientCertificateStatus) {
                caCertificate = "";
            } else if (ListenAddressConfigAdto.CertificateStatus.NEW == cd.clientCertificateStatus) {
                // Converts the uploaded bytes held in the session for this upload id into PEM.
                caCertificate = CertificateUtil.certToPem((byte[]) session.getAttribute("client-cert-" + cd.clientCertificateDetails.uploadId));
            } else {
                caCertificate = null;
            }

            // Stored certificates that fail to parse are logged and treated as non-matching, so
            // they are not carried forward.
            String currentCertificate = currentCertificates.stream().filter(cc -> {
                try {
                    return ObjectUtil.areEqual(SSLUtil.getCertificateDetails(CertificateUtil.parseCaCertificate(cc)),
                            cd.clientCertificateDetails);
                } catch (GeneralSecurityException e) {
                    LOG.error(e, ERROR_DECODING_OLD_SSL_CERT);
                    return false;
                }
            }).findFirst().orElse("");
            // Checked before auditing, so an UNCHANGED entry with no stored match fails the
            // request instead of being dropped.
            ensureValidCertificate(caCertificate, currentCertificate);

            // UNCHANGED entries (null) are never audited; a removal or a new certificate that
            // differs from its match is.
            if (caCertificate != null && !StringUtil.areEqual(caCertificate, currentCertificate)) {
                auditCertificateChange(currentCertificate, caCertificate, auditSession);
            }

            if (cd.clientCertificateStatus == ListenAddressConfigAdto.CertificateStatus.UNCHANGED && !StringUtil.isEmpty(currentCertificate)) {
                processedCertificates.add(currentCertificate);
            } else if (!StringUtil.isEmpty(caCertificate)) {
                processedCertificates.add(caCertificate);
            }
        }
        return processedCertificates;
    }

    /**
     * An UNCHANGED entry (null) must have a stored match or the request fails with 400; removing a
     * certificate that is not stored is only logged.
     */
    private void ensureValidCertificate(String uploadedCertificate, String currentCertificate) {
        if (uploadedCertificate == null) {
            if (StringUtil.isEmpty(currentCertificate)) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST,
                        "settingsGroupWebServerConfigureErrorNoCertificateStoredInSession");
            }
        } else if (StringUtil.isEmpty(uploadedCertificate) && StringUtil.isEmpty(currentCertificate)) {
            LOG.error("Unable to delete a certificate that does not exist");
        }
    }

    /**
     * Log the certificate change.
     *
     * @param oldCertificate old certificate.
     * @param newCertificate new certificate.
     * @param auditSession audit session for request.
     */
    private void auditCertificateChange(String oldCertificate, String newCertificate,
                                        AuditSession auditSession) {
        // Every failure here is logged and swallowed, so auditing never aborts the settings save.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Client SSL certificate ");
            if (StringUtil.isEmpty(newCertificate)) {
                sb.append("removed");
            } else {
                X509Certificate previousX509 = null;
                // An empty old certificate means no stored match existed, so the change is
                // recorded as an addition.
                if (oldCertificate.isEmpty()) {
                    sb.append("added: ");
                } else {
                    sb.append("updated: ");
                    // If the old certificate cannot be decoded, previousX509 stays null and the
                    // message is still built from the new certificate.
                    try {
                        previousX509 = CertificateUtil.decodeCert(CertificateUtil.decodePem(oldCertificate));
                    } catch (GeneralSecurityException e) {
                        LOG.error(e, ERROR_DECODING_OLD_SSL_CERT);
                    }
                }

                try {
                    if (StringUtil.isEmpty(newCertificate)) {
                        sb.append("unknown, no known certificates");
                    } else {
                        X509Certificate newX509 = CertificateUtil.decodeCert(CertificateUtil.decodePem(newCertificate));
                        sb.append(SSLUtil.createAuditMessageFromCertificateUpdates(getDefaultUiBundle(),
                                previousX509, newX509));
                    }
                } catch (GeneralSecurityException e) {
                    LOG.error(e, ERROR_DECODING_OLD_SSL_CERT);
                    // The exception text is kept in the audit message so the entry still records
                    // that an update happened.
                    sb.append("unknown, failed to decode pkcs12 [").append(e.getMessage()).append("]");
                }
            }
            // Certificate changes are recorded under the WEB_SERVER_UPDATED event type with the
            // built text.
            getLogic().log(AuditLog.event(auditSession, AuditEntry.EventType.WEB_SERVER_UPDATED, sb.toString()));
        } catch (Throwable t) {
            LOG.error(t, "Uncaught failure while auditing certificate update");
        }
    }

}
