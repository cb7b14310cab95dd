package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;

/**
 * Immutable user permission provider that can check permissions regarding the
 * user's specified in the constructor for that provider. True if user has that
 * permission, false otherwise. Specific permissions are always {@code false}.
 */
public class PssImpersonateUserProvider implements UserPermissionProvider
{
    private Logic logic;
    private PssLoggedInUser pssUser;

    public PssImpersonateUserProvider(Logic logic, PssUserOrGroup pssImpersonateUser)
    {
        this.logic = logic;
        pssUser = new PssLoggedInUser(logic, pssImpersonateUser, false);
    }

    /**
     * False when the impersonated user has no subject; otherwise the permission must be both
     * possible and actually held.
     */
    @Override
    public boolean hasPermission(PssPermission permission)
    {
        PssSubject s = pssUser.getSubject();
        return s != null ? isPermissionPossible(permission) && logic.havePermission(s, permission) : false;
    }

    @Override
    public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id, SpecificActionPermission.ActionType action)
    {
        // impersonationware has no support for specific permissions
        return false;
    }

    @Override
    public PssLoggedInUser getLoggedInUser()
    {
        return pssUser;
    }

    /**
     * Return true if the permission is not disabled and possible to be granted to a user.
     */
    private boolean isPermissionPossible(PssPermission permission)
    {
        if (PssPermissions.isDisabled(permission))
        {
            return false;
        }

        // getSilo is not defined in this class, so its result comes from elsewhere.
        Silo silo = getSilo();
        if ((silo != null) && !PssPermissions.SILO_USER_PERMISSIONS.contains(permission))
        {
            return false;
        }

        return true;
    }
}
