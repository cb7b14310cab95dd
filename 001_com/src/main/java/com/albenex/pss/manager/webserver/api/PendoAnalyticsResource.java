/*
 * Gives any logged-in user analytics metadata and agreement texts, and records consent for the
 * site and for the current user. Every endpoint first passes validatePendoAnalyticsEnabled, which
 * answers forbidden unless both the optional licence feature and the enabled settings flag are
 * present. The two PUT endpoints reject an absent body before that check. Site consent is written
 * through a settings update lock. User consent is set on a loaded user entity that is then passed
 * to the user-and-group logic.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.pendoanalytics.PendoAgreementAdto;
import com.albenex.pss.manager.model.pendoanalytics.PendoUserMetadataAdto;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@Path("/pendo-analytics")
@PssPermissionRequired(type = ApiAuthType.LOGIN)
public class PendoAnalyticsResource extends PssRootResource {
    
    private static final Log LOG = Log.makeLog();

    @GET
    public PendoUserMetadataAdto getPendoUserMetadata() {
        validatePendoAnalyticsEnabled();
        
        // Metadata is built for the current visit, and only after the enabled check passes.
        return getLogic().pendoAnalyticsLogic().buildUserMetadata(getVisit());
    }
    
    @GET
    @Path("agreements")
    public PendoAgreementAdto getPendoAgreementRequest() {
        validatePendoAnalyticsEnabled();
        
        PendoAnalyticsSettings pendoAnalyticsSettings =
            getLogic().getSettings().getPendoAnalyticsSettings();
        
        // Only the two agreement texts are copied into the response.
        PendoAgreementAdto agreementRequestAdto = new PendoAgreementAdto();
        agreementRequestAdto.adminAgreement = pendoAnalyticsSettings.adminAgreement;
        agreementRequestAdto.userAgreement = pendoAnalyticsSettings.userAgreement;
        
        return agreementRequestAdto;
    }
    
    @PUT
    @Path("admin-agreement")
    @PssPermissionRequired(PssPermission.PENDO_ANALYTICS_ACCEPT_AGREEMENT)
    public void updateAdminAgreement(PendoAgreementAdto agreementRequestAdto) {
        validatePendoAnalytics(agreementRequestAdto);
        
        // The lock is released by try-with-resources after updateSettings has run with the audit
        // session.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            // The boolean maps only to Consented or Refused, so this endpoint never sets
            // NotSpecified.
            lockedSettings.getNew().setPendoAnalyticsSiteEnrolmentState(
                    agreementRequestAdto.agreementAccepted
                    ? AnalyticsEnrolmentState.Consented
                    : AnalyticsEnrolmentState.Refused);
            
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
    }

    @PUT
    @Path("user-agreement")
    public void updateUserAgreement(PendoAgreementAdto agreementRequestAdto) {
        validatePendoAnalytics(agreementRequestAdto);
        
        PssUserOrGroup pssUser;
        // The user is loaded by the logged-in user's id, and a missing row gives 404; the state is
        // set while the read-only context is open, and the entity is saved after it closes.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            pssUser = ctxt.db.pssUsersAndGroups.getById(getLoggedInPssUser().getId(), true);
            if (pssUser == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            pssUser.setAnalyticsEnrolmentState(
                    agreementRequestAdto.agreementAccepted
                    ? AnalyticsEnrolmentState.Consented
                    : AnalyticsEnrolmentState.Refused);
        }
        getLogic().userAndGroupLogic().updatePssUserOrGroup(pssUser, getAuditSession());
    }
    
    /**
     * The licence check comes first; only the disabled-settings case is logged.
     */
    private void validatePendoAnalyticsEnabled() {
        if (!PssOptionalFeature.hasPendoAnalytics()) {
            throw forbidden();
        }

        PendoAnalyticsSettings pendoAnalyticsSettings =
            getLogic().getSettings().getPendoAnalyticsSettings();
        if (!pendoAnalyticsSettings.enabled) {
            LOG.warn("Analytics is disabled.");
            throw forbidden();
        }
    }
    
    /**
     * The null check runs first, so an empty body gives 400 even when analytics is off.
     */
    private void validatePendoAnalytics(PendoAgreementAdto agreementRequestAdto) {
        if (agreementRequestAdto == null) {
            throw badRequest("No data");
        }

        validatePendoAnalyticsEnabled();
    }
}
