/*
 * Holds three endpoint URLs and a client id and secret as public fields, stored as JSON through
 * the nested user type. equals and hashCode cover all five fields. isConfigured and hasPendoConfig
 * check separately which values are present.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class MsiPortalSettings implements Serializable
{
    private static final long serialVersionUID = -271123216079064086L;
    
    public static class MsiPortalSettingsUserType extends JsonUserType<MsiPortalSettings>
    {
        public MsiPortalSettingsUserType()
        {
            super(MsiPortalSettings.class);
        }
    }
    
    public String  tokenEndpoint;
    public String  endpoint;
    public String  clientId;
    @JsonRedact
    public String  clientSecret;
    public String  pendoConfigEndpoint;
    
    public MsiPortalSettings()
    {
    }
    
    public MsiPortalSettings(String tokenEndpoint, String endpoint, String clientId, String clientSecret, String pendoConfigEndpoint)
    {
        this.tokenEndpoint = tokenEndpoint;
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.pendoConfigEndpoint = pendoConfigEndpoint;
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
        MsiPortalSettings other = (MsiPortalSettings) obj;
        // Compares all five fields with StringUtil.areEqual, the secret included, and hashCode
        // hashes the same five.
        return StringUtil.areEqual(tokenEndpoint, other.tokenEndpoint) && StringUtil.areEqual(endpoint, other.endpoint) && StringUtil.areEqual(clientId, other.clientId)
                && StringUtil.areEqual(clientSecret, other.clientSecret) && StringUtil.areEqual(pendoConfigEndpoint, other.pendoConfigEndpoint);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(tokenEndpoint, endpoint, clientId, clientSecret, pendoConfigEndpoint);
    }

    public boolean isConfigured()
    {
        // Needs tokenEndpoint, endpoint and clientId all non-empty. clientSecret and
        // pendoConfigEndpoint play no part, so settings with an empty secret still count as
        // configured.
        return !StringUtil.isEmpty(tokenEndpoint) && !StringUtil.isEmpty(endpoint) && !StringUtil.isEmpty(clientId);
    }
    
    public boolean hasPendoConfig()
    {
        // Independent of isConfigured: this is true whenever pendoConfigEndpoint is non-empty,
        // even if the other endpoints are not set.
        return !StringUtil.isEmpty(pendoConfigEndpoint);
    }
}
