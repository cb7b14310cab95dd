/*
 * Decides whether the user may see and change a TV wall by combining two wall permissions with the
 * wall's session flag, and encodes the result as flags.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;

public class TvmWallAllowedActions {
    TvmWall wall;
    UserPermissionProvider visit;

    boolean visible;

    public TvmWallAllowedActions(TvmWall wall, UserPermissionProvider visit) {
        this.wall = wall;
        this.visit = visit;
        // Fixed at construction, so later permission changes are not seen by this instance.
        this.visible = visit.hasPermission(PssPermission.TVM_WALL_VIEW) || visit.hasPermission(PssPermission.TVM_WALL_UPDATE);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean canUpdate() {
        // A session wall can be updated by anyone who can see it. With only TVM_WALL_VIEW, a
        // session wall gives true and a non-session wall gives false.
        return visible && (wall.isSessionWall() || visit.hasPermission(PssPermission.TVM_WALL_UPDATE));
    }

    public boolean canAddLiveView() {
        return canUpdate();
    }

    public boolean canReset() {
        return canUpdate();
    }

    public String asString() {
        // Live-view and reset both follow canUpdate, so the result is always either "uLR" or
        // empty.
        StringBuilder sb = new StringBuilder(4);
        if (canUpdate())
            sb.append("u");
        if (canAddLiveView())
            sb.append("L");
        if (canReset())
            sb.append("R");
        return sb.toString();
    }

}
