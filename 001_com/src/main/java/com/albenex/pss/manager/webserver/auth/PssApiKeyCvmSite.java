/*
 * Builds a flat snapshot of an API key with public fields: the key string, audit-user metadata, an
 * admin flag and, for non-admin keys only, the database ordinals of its permissions.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;

import java.util.HashSet;
import java.util.Set;

public class PssApiKeyCvmSite
{
    public String key;
    public boolean isAdmin;
    /**
     * Stays null whenever isAdmin is true, because only the non-admin branches fill it.
     */
    public Set<Integer> idPermissions;
    public AuditUserMetadata auditUserMetadata;

    public static PssApiKeyCvmSite convertToCvmSiteApiKey(Logic logic, ApiKey apiKey, AuditUser auditUser)
    {
        PssApiKeyCvmSite pssApiKeyCvmSite = new PssApiKeyCvmSite();
        pssApiKeyCvmSite.key = apiKey.getKey();
        pssApiKeyCvmSite.auditUserMetadata = new AuditUserMetadata(auditUser);
        // A key with a role takes its admin flag and permissions from that role through role
        // logic; otherwise the key's own key role supplies both.
        if (apiKey.getRole() != null)
        {
            pssApiKeyCvmSite.isAdmin = apiKey.getRole().isAdmin();
            if (!pssApiKeyCvmSite.isAdmin)
            {
                pssApiKeyCvmSite.idPermissions = getDbOrdinalsFromPermissions(logic.roleLogic().getPermissionsForRole(apiKey.getRole()));
            }
        }
        else
        {
            pssApiKeyCvmSite.isAdmin = apiKey.getKeyRole().isAdmin();
            if (!pssApiKeyCvmSite.isAdmin)
            {
                pssApiKeyCvmSite.idPermissions = getDbOrdinalsFromPermissions(apiKey.getKeyRole().getPermissions());
            }
        }

        return pssApiKeyCvmSite;
    }

    /**
     * Maps each permission to its dbOrdinal; the HashSet merges repeated ordinals, and an empty
     * input gives an empty set.
     */
    private static Set<Integer> getDbOrdinalsFromPermissions(Set<PssPermission> permissions)
    {
        Set<Integer> dbOrdinals = new HashSet<>();
        permissions.forEach(p -> dbOrdinals.add(p.dbOrdinal));
        return dbOrdinals;
    }
}
