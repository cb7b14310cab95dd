/*
 * Settings for a vault connection: on/off switches, endpoints, client credentials and the user
 * identity that commits are made under. The class is Serializable, and its nested subclass of
 * JsonUserType binds that generic type to this class. isIncidentCommitEnabled requires both
 * switches to be on, and equals compares every field.
 */
package com.albenex.pss.manager.logic.ccvault2;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CCVaultV2Config implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum VaultCommitUserType {
        NONE,
        MANUAL,
        USER,
        /**
         * Gson reads and writes this constant as OPERATOR; the other constants keep their own
         * names.
         */
        @SerializedName("OPERATOR")
        OPERATOR_USERNAME,
        OPERATOR_EMAIL,
        OPERATOR_AUTH_ID
    }
    
    public static class CCVaultV2ConfigUserType extends JsonUserType<CCVaultV2Config> {
        public CCVaultV2ConfigUserType() {
            super(CCVaultV2Config.class);
        }
    }
    

    public boolean enabled;
    
    public boolean incidentCommitEnabled;
    
    public String authEndpoint;
    
    public String vaultHost;

    public String clientId;

    public String agencyId;

    /**
     * The secret takes part in equals like the other fields, so two configs with different secrets
     * are never equal.
     */
    @JsonRedact
    public String clientSecret;
    
    /**
     * Starts as NONE for new instances; equals compares it with ==, which is enough for enum
     * constants.
     */
    public VaultCommitUserType vaultUserType = VaultCommitUserType.NONE;
    
    public String vaultUser;

    /**
     * Incident commits count as enabled only while the whole integration is enabled too; for
     * example, enabled false with incidentCommitEnabled true gives false.
     */
    public boolean isIncidentCommitEnabled() {
        return this.enabled && this.incidentCommitEnabled;
    }
    
    /**
     * Requires an exact class match, so an instance of a subclass never equals an instance of this
     * class. Strings are compared through StringUtil.areEqual, and the flags and the enum are
     * compared with ==.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CCVaultV2Config other = (CCVaultV2Config) obj;
        return this.enabled == other.enabled &&
                StringUtil.areEqual(this.agencyId, other.agencyId) &&
                StringUtil.areEqual(this.authEndpoint, other.authEndpoint) &&
                StringUtil.areEqual(this.vaultHost, other.vaultHost) &&
                StringUtil.areEqual(this.clientId, other.clientId) &&
                StringUtil.areEqual(this.clientSecret, other.clientSecret) &&
                this.vaultUserType == other.vaultUserType &&
                StringUtil.areEqual(this.vaultUser, other.vaultUser) &&
                this.incidentCommitEnabled == other.incidentCommitEnabled;
    }
}
