package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.webserver.auth.PssVisit;

/**
 * Encodes the actions a visit may take on trusted timestamp certificates as a letter string; "d"
 * marks delete.
 */
public class TrustedTimestampCertAllowedActions {
    /**
     * Declared with the wider permission-provider type; only hasPermission is used.
     */
    UserPermissionProvider visit;

    public TrustedTimestampCertAllowedActions(final PssVisit visit) {
        this.visit = visit;
    }

    private boolean canDelete() {
        return visit.hasPermission(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT);
    }

    public String asString() {
        final var sb = new StringBuilder();

        // Example: with TRUSTED_TIMESTAMP_CA_POLICY_EDIT the result is "d", without it an empty
        // string.
        if (canDelete()) {
            sb.append("d");
        }

        return sb.toString();
    }
}
