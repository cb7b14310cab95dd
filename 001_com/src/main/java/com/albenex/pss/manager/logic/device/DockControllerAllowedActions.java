/*
 * Works out what the current user may do with one dock controller by combining permission flags
 * read at construction with live checks on the controller. The allow methods answer from
 * permissions alone. The can methods also require the controller's connection, mode, locality or
 * feature support, so their answers can change while the object lives. asString packs the can
 * results into a letter code, and the custom field methods gate visibility on the view permission.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.CustomFieldHolderAllowedActions;

public class DockControllerAllowedActions implements CustomFieldHolderAllowedActions {
    /**
     * Permission snapshots taken in the constructor and never refreshed; some methods below call
     * hasPermission on the provider directly instead.
     */
    boolean visible, manage, upgrade, delete, isRestartSupported;
    DockControllerController dc;
    UserPermissionProvider visit;

    public DockControllerAllowedActions(DockControllerController dc, UserPermissionProvider visit) {
        this.dc = dc;
        this.visit = visit;

        this.visible = hasPerm(PssPermission.DOCK_CONTROLLERS_VIEW);
        this.manage = hasPerm(PssPermission.DOCK_CONTROLLERS_MANAGE);
        this.delete = hasPerm(PssPermission.DOCK_CONTROLLERS_DELETE);
        // Upgrade is gated by the recorder firmware upgrade permission, not by a dock controller
        // one.
        this.upgrade = hasPerm(PssPermission.RECORDER_UPGRADE_FIRMWARE);
    }

    private boolean hasPerm(PssPermission perm) {
        return PssPermissions.has(this.visit, perm);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean allowConfigure() {
        return manage;
    }

    public boolean canConfigure() {
        return allowConfigure() && dc.isConnected() && dc.isConfigureSupported();
    }

    public boolean allowRestart() {
        return manage;
    }

    public boolean canRestart() {
        return allowRestart() && dc.isConnected() && dc.isRestartSupported();
    }

    public boolean allowDownloadLogs() {
        return this.visible;
    }

    public boolean canDownloadLogs() {
        return allowDownloadLogs() && dc.isConnected() && dc.isUploadLogsSupported();
    }

    public boolean allowUpgrade() {
        return this.upgrade;
    }

    public boolean canUpgrade() {
        return allowUpgrade() && dc.isConnected() && dc.isUpgradeSupported();
    }

    public boolean allowDelete() {
        // Delete needs view permission as well as delete permission.
        return this.visible && delete;
    }

    public boolean canDelete() {
        // Deletion is refused only when the controller is both in OPEN mode and connected; a
        // disconnected OPEN controller, or one in any other mode, can be deleted.
        return allowDelete() && !(dc.getMode() == DockControllerController.Mode.OPEN && dc.isConnected());
    }

    public boolean allowManageBandwidthRule() {
        return this.manage && hasPerm(PssPermission.BANDWIDTH_RULES_VIEW);
    }

    public boolean canManageBandwidthRule() {
        return allowManageBandwidthRule() && dc.getMode() == DockControllerController.Mode.CONFIGURED
                && dc.isLocal();
    }

    /**
     * Needs view permission plus both site permissions, then a remote site controller whose
     * checkSynced returns true; a null site means not allowed.
     */
    public boolean canViewRemoteDevice() {
        if (!this.visible || //
                !this.visit.hasPermission(PssPermission.VDS_SITE_LIST) || //
                !this.visit.hasPermission(PssPermission.VDS_SITE_ACCESS)) {
            return false;
        }

        VdsSiteController site = dc.getRemoteSiteController();
        return site != null && site.checkSynced();
    }

    public boolean canManageTouchAssignReader() {
        return this.manage && dc.isLocal();
    }

    /**
     * Consults no permissions, only mode and locality.
     */
    public boolean canViewDevices() {
        return dc.getMode() != DockControllerController.Mode.OPEN && dc.isLocal();
    }

    public boolean canShowAutoUpgradeStatus() {
        // Passes true to getAutoUpgradeStatus and shows the status only when a local controller
        // returns a non-null one.
        return dc.isLocal() && dc.getAutoUpgradeStatus(true) != null;
    }

    public boolean canManageDeviceSettings() {
        return this.manage && hasPerm(PssPermission.DEVICE_SETTINGS_EDIT);
    }

    public boolean canShowBasSettings() {
        // V200 smart docks never show these settings; every other type depends on
        // PssOptionalFeature.hasBas.
        if (dc.getType() == DockControllerController.DockType.V200_SMART_DOCK) {
            return false;
        }

        return PssOptionalFeature.hasBas();
    }

    public String asString() {
        // Letters are appended in a fixed order and are case-sensitive, for example 'r' restart
        // versus 'R' remote device and 'd' delete versus 'D' devices; a user who may only
        // configure and restart a connected, supporting controller gets "cr". Up to twelve letters
        // fit; the builder grows past its initial capacity of 10.
        StringBuilder sb = new StringBuilder(10);
        if (canConfigure()) {
            sb.append("c");
        }
        if (canRestart()) {
            sb.append("r");
        }
        if (canDownloadLogs()) {
            sb.append("l");
        }
        if (canUpgrade()) {
            sb.append("u");
        }
        if (canDelete()) {
            sb.append("d");
        }
        if (canManageBandwidthRule()) {
            sb.append("b");
        }
        if (canViewRemoteDevice()) {
            sb.append("R");
        }
        if (canManageTouchAssignReader()) {
            sb.append("t");
        }
        if (canViewDevices()) {
            sb.append("D");
        }
        if (canShowAutoUpgradeStatus()) {
            sb.append("a");
        }
        if (canManageDeviceSettings()) {
            sb.append("s");
        }
        if (canShowBasSettings()) {
            sb.append("B");
        }

        return sb.toString();

    }

    @Override
    public boolean isVisibleCustomField(CustomField cf) {
        if (!visible) {
            return false;
        }

        // A custom field is visible when the user has view permission plus the field group's view
        // permission, if the group defines one.
        PssPermission requiredPermission = cf.getPermissionGroup().viewPermission;

        return requiredPermission == null || this.visit.hasPermission(requiredPermission);
    }

    @Override
    public boolean canViewEmptyCustomFields() {
        return this.visible;
    }

}
