/*
 * Converts an OAuth2Settings model into a flat transport form. Role id lists become lists of
 * PssRoleSummaryAdto, looked up in a supplied id-to-role map. The two group-mapping maps become
 * lists of OAuth2GroupMappingAdto, one entry per map key. The client secret is replaced by a
 * placeholder. The no-argument constructor leaves every field null or false.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OAuth2SettingsAdto {

    public String issuerUrl;

    public String clientId;

    public String userClaim;

    public String nameClaim;

    /**
     * Holds "-(noChange)-" when a secret is configured and null when none is, so the settings
     * constructor never copies the stored secret itself.
     */
    public String clientSecret;

    public String responseType;

    public String loginPrompt;

    public boolean logoutOAuth2;

    public boolean autoProvisioningEnabled;

    public String groupClaim;

    public OAuth2Settings.UserClaimMapping userClaimMapping;

    public List<String> extraScopes;

    public List<PssRoleSummaryAdto> defaultRoles;

    public List<OAuth2GroupMappingAdto> groupMappings;

    public List<OAuth2GroupMappingAdto> autoProvisioningGroupMappings;

    public boolean legacyProvisioning;

    /**
     * Shared by both mapping lists: role mappings fill supervisor and roles, while
     * auto-provisioning mappings fill vmexGroupIdentifiers.
     */
    public static class OAuth2GroupMappingAdto {

        public OAuth2GroupMappingAdto() {}

        /**
         * The roles map is read only when mapping is non-null. A null mapping gives supervisor
         * false and an empty roles list, so callers may pass a null roles map together with a null
         * mapping.
         */
        public OAuth2GroupMappingAdto(String groupIdentifier, List<String> vmexGroupIdentifiers, OAuth2Settings.OAuth2MappedGroups mapping, Map<Long, PssRole> roles) {
            this.groupIdentifier = groupIdentifier;
            this.vmexGroupIdentifiers = vmexGroupIdentifiers;
            if (mapping != null) {
                supervisor = mapping.supervisor;
                this.roles = roleIdsToRoles(mapping.roles, roles);
            } else {
                this.supervisor = false;
                this.roles = new ArrayList<>();
            }
        }

        public String groupIdentifier;

        public List<String> vmexGroupIdentifiers;

        public boolean supervisor;

        public List<PssRoleSummaryAdto> roles;

    }

    public OAuth2SettingsAdto() {

    }

    /**
     * A null settings leaves all fields at their defaults. Otherwise defaultRoles is always a
     * list, possibly empty. groupMappings and autoProvisioningGroupMappings stay null when the
     * matching source map is null.
     */
    public OAuth2SettingsAdto(OAuth2Settings settings, Map<Long, PssRole> roles) {
        if (settings != null) {
            this.issuerUrl = settings.issuerUrl;
            this.clientId = settings.clientId;
            this.userClaim = settings.userClaim;
            this.userClaimMapping = settings.userClaimMapping;
            this.nameClaim = settings.nameClaim;
            this.legacyProvisioning = settings.legacyProvisioning;
            // Masks the secret as a fixed marker, or null when no secret is set.
            this.clientSecret = (settings.clientSecret==null?null:"-(noChange)-");
            this.responseType = settings.responseType;
            this.loginPrompt = settings.loginPrompt;
            this.logoutOAuth2 = settings.logoutOAuth2;
            this.autoProvisioningEnabled = settings.autoProvisioningEnabled;
            this.groupClaim = settings.groupClaim;
            this.extraScopes = settings.extraScopes;
            this.defaultRoles = roleIdsToRoles(settings.defaultRoles, roles);
            if (settings.groupMappings != null) {
                this.groupMappings = new ArrayList<>();
                // Each role-mapping entry gets an empty vmexGroupIdentifiers list. Entries follow
                // the source map's iteration order.
                settings.groupMappings.forEach((groupIdentifier, mapping) -> this.groupMappings.add(new OAuth2GroupMappingAdto(groupIdentifier, new ArrayList<>(), mapping, roles)));
            }
            flattenAutoProvisioningGroupMappings(settings);
        }
    }

    /**
     * Each entry is built with a null mapping and null roles, so supervisor is false and roles is
     * an empty list; only the group identifiers carry data.
     */
    private void flattenAutoProvisioningGroupMappings(OAuth2Settings settings) {
        if (settings.autoProvisioningGroupMappings != null) {
            this.autoProvisioningGroupMappings = new ArrayList<>();
            settings.autoProvisioningGroupMappings.forEach((groupIdentifier, vmexGroupIdentifiers) -> this.autoProvisioningGroupMappings.add(new OAuth2GroupMappingAdto(groupIdentifier, vmexGroupIdentifiers, null, null)));
        }
    }

    /**
     * A null id list gives an empty list. Ids missing from the map are skipped without error,
     * order is kept, and repeated ids repeat their summaries. Example: ids [1, 7, 1] with only
     * role 1 in the map yields two summaries of role 1.
     */
    private static List<PssRoleSummaryAdto> roleIdsToRoles(List<Long> roleIds, Map<Long, PssRole> roles) {
        ArrayList<PssRoleSummaryAdto> result = new ArrayList<>();
        if (roleIds != null) {
            roleIds.forEach(roleId -> {
                PssRole role = roles.get(roleId);
                if (role != null) {
                    result.add(new PssRoleSummaryAdto(role));
                }
            });
        }
        return result;
    }
}
