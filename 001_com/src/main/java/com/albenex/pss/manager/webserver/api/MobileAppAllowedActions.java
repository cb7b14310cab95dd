/*
 * Decides which mobile app actions an operator may perform by checking the permissions of the
 * operator's subject. Every check goes through hasPermission. It rejects a permission that is
 * disabled system-wide before asking logic. The companion app and streaming checks also require
 * the companion app optional feature. asString folds the results into a short code string.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class MobileAppAllowedActions {
    private Logic logic;
    private PssSubject subject;

    /**
     * Resolves the operator to a subject through user and group logic before any check runs.
     */
    public static MobileAppAllowedActions of(Logic logic, PssUserOrGroup operator) {
        return new MobileAppAllowedActions(logic, logic.userAndGroupLogic().getSubject(operator));
    }

    public MobileAppAllowedActions(Logic logic, PssSubject subject) {
        this.logic = logic;
        this.subject = subject;
    }

    public boolean canUseMobileApp() {
        return hasPermission(PssPermission.MOBILE_APP_ALLOWED);
    }

    public boolean canUseCompanionApp() {
        return PssOptionalFeature.hasCompanionApp() && hasPermission(PssPermission.MOBILE_APP_ALLOWED);
    }

    public boolean canViewSystem() {
        return hasPermission(PssPermission.MOBILE_APP_SYSTEM_VIEW);
    }

    public boolean canUseViewFinder() {
        return hasPermission(PssPermission.MOBILE_APP_VIEW_FINDER);
    }

    public boolean canPlayVideos() {
        return hasPermission(PssPermission.MOBILE_APP_PLAY_VIDEOS);
    }

    public boolean canViewEditMetadata() {
        return hasPermission(PssPermission.MOBILE_APP_METADATA_VIEW_EDIT);
    }

    public boolean canUseAllowStreaming() {
        return PssOptionalFeature.hasCompanionApp() && hasPermission(PssPermission.MOBILE_APP_ALLOW_STREAMING);
    }

    /**
     * Return a concise String representation of allowed mobile app actions
     * [a] - access to the mobile app
     * then follow with any combination of:
     * [s] - can view the system
     * [l] - can use the view finder
     * [v] - can play videos
     * [e] - can view and edit metadata
     * [t] - can allow streaming
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();

        // Sub-actions are reported only after 'a', so an operator without MOBILE_APP_ALLOWED gets
        // "" even when holding the other permissions. Example: app access plus video playback
        // alone gives "av".
        if (canUseMobileApp()) {
            sb.append("a");
            if (canViewSystem()) {
                sb.append("s");
            }
            if (canUseViewFinder()) {
                sb.append("l");
            }
            if (canPlayVideos()) {
                sb.append("v");
            }
            if (canViewEditMetadata()) {
                sb.append("e");
            }
            if (canUseAllowStreaming()) {
                sb.append("t");
            }
        }

        return sb.toString();
    }

    private boolean hasPermission(PssPermission permission) {
        // The disabled check runs first and short-circuits, so logic is never consulted for a
        // disabled permission.
        return !PssPermissions.isDisabled(permission) && logic.havePermission(subject, permission);
    }
}
