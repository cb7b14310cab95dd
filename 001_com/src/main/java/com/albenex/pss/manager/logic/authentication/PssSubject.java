/*
 * Authorisation subject built either from a user's roles or from API key permissions.
 * isPermissionGranted checks the admin flags first, then any fixed permissions, then whether one
 * of the subject's role ids is among the role ids granted the permission. Three shared constants
 * cover the empty, admin user and admin key cases.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a subject for authorisation purposes.
 */
public class PssSubject {
    
    public static final PssSubject EMPTY = new PssSubject(false, null, false, null, false);
    /**
     * The admin user constant also demands the alternate password.
     */
    public static final PssSubject ADMIN_USER = new PssSubject(true, null, false, null, true);
    public static final PssSubject ADMIN_KEY = new PssSubject(false, null, true, null, false);
    
    private final boolean adminUser;
    private final EntityIdList roleIds;
    private final boolean adminKey;
    private final Set<PssPermission> fixedPermissions;
    private final boolean requiresAlternatePassword;
    
    private PssSubject(
            boolean adminUser, Collection<Long> roleIds, boolean adminKey, 
            Set<PssPermission> fixedPermissions, boolean requiresAlternatePassword) {
        this.adminUser = adminUser;
        this.roleIds = new EntityIdList(roleIds);
        this.adminKey = adminKey;
        this.fixedPermissions = fixedPermissions;
        this.requiresAlternatePassword = requiresAlternatePassword;
    }
    
    /**
     * Only available roles contribute ids and flags; one available admin role makes the subject
     * admin. Example: an available role with id 5 plus an unavailable admin role give roleIds {5}
     * and admin false. Null roles give a subject with no roles and both flags false.
     */
    public static PssSubject fromRoles(Collection<PssRole> roles) {
        HashSet<Long> roleIds = new HashSet<>(roles == null ? 1 : roles.size());
        boolean admin = false;
        boolean requiresAlternatePassword = false;
        
        if (roles != null)
            for (PssRole r : roles) {
                if (r.isAvailable()) {
                    roleIds.add(r.getId());
                    if (r.isAdmin())
                        admin = true;
                    if (r.getRequiresAlternatePassword())
                        requiresAlternatePassword = true;
                }
            }
        return new PssSubject(admin, roleIds, false, null, requiresAlternatePassword);
    }
    
    /**
     * An admin key ignores the permission set and returns the shared constant.
     */
    public static PssSubject fromApiKeyPermissions(Set<PssPermission> permissions, boolean isAdmin) {
        if (isAdmin)
            return ADMIN_KEY;
        else
            return new PssSubject(false, null, false, permissions, false);
    }

    public EntityIdList getRoleIds() {
        return roleIds;
    }

    public boolean isAdmin() {
        return adminUser || adminKey;
    }
    
    public boolean requiresAlternatePassword() {
        return requiresAlternatePassword;
    }

    /**
     * An admin key passes every check, while an admin user passes only where the caller allows
     * admin; otherwise fixed permissions or one shared role id must grant it.
     */
    public boolean isPermissionGranted(
            PssPermission permission, 
            boolean adminAllowed, 
            long[] sortedRoleIdsGrantedPermission
            ) {
        if (adminKey)
            return true;
        else if (adminUser && adminAllowed)
            return true;

        if (fixedPermissions != null)
            if (fixedPermissions.contains(permission))
                return true;

        if (roleIds != null)
            if (roleIds.intersects(sortedRoleIdsGrantedPermission))
                return true;

        return false;
    }

}
