/*
 * Answers permission questions for a request made on behalf of a user or group, which is wrapped
 * as a logged-in user. Without a user every general permission is granted, and with a user the
 * check goes to logic. Object-specific permissions are always refused.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class OnvifUserPermissionProvider implements UserPermissionProvider {

    private Logic logic;
    private PssLoggedInUser user;
    
    public OnvifUserPermissionProvider(Logic logic, PssUserOrGroup user) {
        this.logic = logic;
        if (user != null) {
            this.user = new PssLoggedInUser(logic, user, false);
        }
    }

    @Override
    public boolean hasPermission(PssPermission permission) {
        // A null user grants every permission, even when logic is null.
        return user == null || (logic != null && logic.havePermission(user.getSubject(), permission));
    }

    @Override
    public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id,
            SpecificActionPermission.ActionType action) {
        return false;
    }

    @Override
    public PssLoggedInUser getLoggedInUser() {
        return user;
    }

    public PssSubject getSubject() {
        // Requires a provider built with a non-null user, since user is dereferenced here.
        return user.getSubject();
    }

}
