/*
 * Reads and saves dock controller settings. GET builds the DTO under the settings lock and marks
 * it read-only for callers without DOCK_CONTROLLER_SETTINGS_EDIT. PUT validates the body, stores
 * it and then returns a fresh GET. Saving goes through updateSettings, and the dock controller
 * logic receives the new values only when updateDockControllerSettings returns true.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW)
public class DockControllerSettingsResource extends PssSubResource {
    protected DockControllerSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public DockControllerSettingsAdto getDockControllerSettings() {
        boolean readOnly = !hasPermission(PssPermission.DOCK_CONTROLLER_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new DockControllerSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_SETTINGS_EDIT)
    public DockControllerSettingsAdto saveDockControllerSettings(DockControllerSettingsAdto adto) {
        validateOrThrow(adto);
        Logic logic = getLogic();
        SettingsResource.updateSettings(this, adto, settings -> {
            if (settings.updateDockControllerSettings(DockControllerSettings.fromAdto(adto))) {
                logic.dockControllerLogic().updateDockControllerSettings(adto);
            }
        });
        return getDockControllerSettings();
    }

    /**
     * Rejects a null body, and rejects either mode-switch timeout outside 1 to 10 inclusive,
     * passing 1 and 10 as message parameters. For example, switchToBasModeTimeout 0 or 11 fails,
     * while 10 passes. This runs before updateSettings, so an invalid value never reaches the
     * settings.
     */
    protected static void validateOrThrow(DockControllerSettingsAdto adto) {
        if (adto == null)
            throw noData();
        if (adto.switchToBasModeTimeout < 1 || adto.switchToBasModeTimeout > 10)
            throw new PssWebApplicationException("errorDockControllerSetting_invalidSwitchToBasModeTimeout", 1,10);
        if (adto.switchToVmModeTimeout < 1 || adto.switchToVmModeTimeout > 10)
            throw new PssWebApplicationException("errorDockControllerSetting_invalidSwitchToVmModeTimeout", 1,10);
    }
}
