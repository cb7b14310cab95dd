package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.Silo;

/**
 * Provides permission decisions for the current user.
 */
public interface UserPermissionProvider {
    public boolean hasPermission(PssPermission permission);

    public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType,
                                         long objectId,
                                         SpecificActionPermission.ActionType actionType);

	/**
	 * May be null if not logged in.
	 */
    public PssLoggedInUser getLoggedInUser();
    
    /**
     * @return the logged-in user's silo, or null if not logged in
     */
    public default Silo getSilo() {
    	PssLoggedInUser user = getLoggedInUser();
    	return user == null ? null : user.getSilo();
    }
    /**
     * The silo passed in may be null and so may the user's silo when nobody is logged in; both
     * cases go to Silo.isSiloVisible.
     */
    public default boolean isSiloVisible(Silo silo) {
        return Silo.isSiloVisible(silo, getSilo());
    }

    /**
     * Providers that do not override this never report passthrough authentication.
     */
    public default boolean isCvmPassthroughAuth() { return false; }

	/**
	 * By default the limit is the maximum assignment tier defined by PssRole.
	 */
	public default int getLowestAssignableRoleTier() { return PssRole.MAX_ASSIGNMENT_TIER; }
}
