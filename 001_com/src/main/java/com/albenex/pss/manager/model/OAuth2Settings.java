/*
 * Holds the OAuth 2.0 client settings stored as JSON through the nested user type. They cover the
 * issuer, the client credentials, which claims identify a user, how groups map to roles, and
 * auto-provisioning options. Every setting is a public field. equals compares them field by field,
 * and isValidResponseType checks a response type against the two constants.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuth2Settings implements Serializable
{
    public static class OAuth2SettingsUserType extends JsonUserType<OAuth2Settings>
    {
        public OAuth2SettingsUserType()
        {
            super(OAuth2Settings.class);
        }
    }

    private static final long         serialVersionUID = 1L;

    @Deprecated
    public String                     endpointAuthorizeUrl;
    @Deprecated
    public String                     endpointTokenUrl;
    @Deprecated
    public String                     endpointKeysUrl;
    public String                     issuerUrl;
    public String                     clientId;
    @Deprecated
    public String                     appIdClaim;
    /**
     * The two response_type values that isValidResponseType accepts. Matching is exact and
     * case-sensitive.
     */
    public static final String        RT_IDTOKEN_TOKEN = "id_token token";
    public static final String        RT_CODE          = "code";
    public String                     userClaim;
    public static enum UserClaimMapping
    {
        USERNAME, EMAIL, AUTHENTICATION_ID
    };
    /**
     * Objects built by the constructor start with USERNAME. The nested enum also offers EMAIL and
     * AUTHENTICATION_ID.
     */
    public UserClaimMapping           userClaimMapping = UserClaimMapping.USERNAME;
    public String                     nameClaim;

    /**
     * defaultRoles and groupMappings start null, while autoProvisioningGroupMappings and
     * extraScopes start as empty collections.
     */
    @AuditField(ignore = true)
    public List<Long>                 defaultRoles;
    @AuditField(ignore = true)
    public Map<String, OAuth2MappedGroups> groupMappings;
    public boolean                    legacyProvisioning;
    @JsonRedact
    public String                     clientSecret;
    public String                     responseType;
    public String                     loginPrompt;
    public boolean                    logoutOAuth2;

    public boolean                    autoProvisioningEnabled;
    public String                     groupClaim;
    public Map<String, List<String>>  autoProvisioningGroupMappings    =  new HashMap<>();
    public List<String>               extraScopes                      = new ArrayList<>();

    /**
     * The value for one key in groupMappings: a supervisor flag and a list of role ids. Two are
     * equal when the flags match and ObjectUtil.areEqual accepts the role lists.
     */
    public static class OAuth2MappedGroups implements Serializable
    {
        private static final long serialVersionUID = -2444911889028446706L;
        
        public boolean supervisor;
        public List<Long> roles;
        
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OAuth2MappedGroups other = (OAuth2MappedGroups) obj;
            return this.supervisor == other.supervisor && ObjectUtil.areEqual(roles, other.roles);
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OAuth2Settings other = (OAuth2Settings) obj;
        // The three deprecated endpoint URLs are left out, so objects that differ only there
        // compare equal, but the deprecated appIdClaim is included. Strings go through
        // StringUtil.areEqual, collections through ObjectUtil.areEqual, and booleans and the enum
        // through ==.
        return StringUtil.areEqual(issuerUrl, other.issuerUrl) && StringUtil.areEqual(clientId, other.clientId) && StringUtil.areEqual(appIdClaim, other.appIdClaim) && StringUtil.areEqual(userClaim, other.userClaim)
                && StringUtil.areEqual(nameClaim, other.nameClaim) && ObjectUtil.areEqual(defaultRoles, other.defaultRoles) && ObjectUtil.areEqual(groupMappings, other.groupMappings)
                && legacyProvisioning == other.legacyProvisioning
                && StringUtil.areEqual(clientSecret, other.clientSecret) && StringUtil.areEqual(responseType, other.responseType)
                && StringUtil.areEqual(loginPrompt, other.loginPrompt) && userClaimMapping == other.userClaimMapping && logoutOAuth2 == other.logoutOAuth2 && autoProvisioningEnabled == other.autoProvisioningEnabled
                && StringUtil.areEqual(groupClaim, other.groupClaim) && ObjectUtil.areEqual(autoProvisioningGroupMappings, other.autoProvisioningGroupMappings)
                && ObjectUtil.areEqual(extraScopes, other.extraScopes);
    }

    public static boolean isValidResponseType(String responseType)
    {
        // True only for exactly "id_token token" or "code". A null gives false because
        // String.equals(null) is false, and "token id_token" or "CODE" are rejected.
        return RT_IDTOKEN_TOKEN.equals(responseType) || RT_CODE.equals(responseType);
    }
    
}
