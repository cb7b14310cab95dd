/*
 * Lets administrators view and change analytics settings and reset consent states. The GET builds
 * a transfer object from the locked settings and marks it read-only when the caller lacks edit
 * permission. The PUT replaces the whole analytics settings object with a fresh one built from the
 * request, then returns a re-read of the stored settings. One POST resets site consent to
 * NotSpecified under the settings lock. The other sets every user's consent to the configured
 * default user state.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.webserver.api.dto.PendoAnalyticsSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.PENDO_ANALYTICS_SETTINGS_VIEW)
public class PendoAnalyticsSettingsResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();
    
    @Autowired
    protected PendoAnalyticsSettingsResource(PssResourceContext resourceContext) { 
        super(resourceContext);
    }
    
    @GET
    public PendoAnalyticsSettingsAdto getPendoAnalyticsSettings() {
        // View permission is enough to call this; edit permission only decides the read-only flag
        // sent to the client.
        boolean readOnly = !hasPermission(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT);
        return SettingsResource.withLocked(this,
                s -> new PendoAnalyticsSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT)
    public PendoAnalyticsSettingsAdto updatePendoAnalyticsSettings(PendoAnalyticsSettingsAdto adto) {
        if (adto == null) throw noData();
        // The lambda swaps in a newly built settings object rather than editing the stored one
        // field by field.
        SettingsResource.updateSettings(this, adto,
                settings -> settings.setPendoAnalyticsSettings(
                        sanitizePendoAnalyticsFromDto(adto)));
        // The reply is read back through the GET path, so it reflects what was stored.
        return getPendoAnalyticsSettings();
    }
    
    @POST
    @Path("admin/reset-enrolment")
    @PssPermissionRequired(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT)
    public void resetAdminEnrolmentToPending() {
        // The state is set on the object from getNew() and stored through updateSettings with the
        // audit session, and the log line runs before the lock is released.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            lockedSettings.getNew().setPendoAnalyticsSiteEnrolmentState(
                    AnalyticsEnrolmentState.NotSpecified);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
            LOG.info("Admin enrolment state reset to pending acceptance.");
        }
    }
    
    @POST
    @Path("user/reset-enrolment")
    @PssPermissionRequired(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT)
    public void resetUserEnrolmentToPending() {
        // Reads the current settings without taking the update lock, then applies the configured
        // default user state to every user, whatever that state is.
        PendoAnalyticsSettings pendoAnalyticsSettings =
            getLogic().settingsLogic().getSettings().getPendoAnalyticsSettings();
        getLogic().userAndGroupLogic().updateAllUsersEnrolmentStates(
                pendoAnalyticsSettings.userAnalyticsEnrolmentState);
        LOG.info("All user enrolment states reset to '%s'.",
                pendoAnalyticsSettings.userAnalyticsEnrolmentState);
    }

    /**
     * Because a new object is built, only the fields copied here come from the request; any other
     * field keeps the value a fresh PendoAnalyticsSettings starts with.
     */
    private PendoAnalyticsSettings sanitizePendoAnalyticsFromDto(
            PendoAnalyticsSettingsAdto adto) {
        PendoAnalyticsSettings pendoAnalyticsSettings = new PendoAnalyticsSettings();

        pendoAnalyticsSettings.enabled = adto.enabled;
        pendoAnalyticsSettings.anonymise = adto.anonymise;
        pendoAnalyticsSettings.adminAgreementRequired = adto.adminAgreementRequired;
        pendoAnalyticsSettings.adminAgreement = adto.adminAgreement;
        pendoAnalyticsSettings.userAgreementRequired = adto.userAgreementRequired;
        pendoAnalyticsSettings.userAgreement = adto.userAgreement;
        pendoAnalyticsSettings.userAnalyticsEnrolmentState = adto.userAnalyticsEnrolmentState;
        pendoAnalyticsSettings.userCanSeeAnalyticsEnrolmentState =
                adto.userCanSeeAnalyticsEnrolmentState;
        pendoAnalyticsSettings.userCanEditAnalyticsEnrolmentState =
                adto.userCanEditAnalyticsEnrolmentState;

        return pendoAnalyticsSettings;
    }
}
