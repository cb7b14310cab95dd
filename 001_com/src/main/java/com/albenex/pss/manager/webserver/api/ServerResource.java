/*
 * Server administration endpoints under /server: restart, a one-off health check, starting a
 * database backup, subscribing to backup and site-connection status feeds, and a licences
 * sub-resource. Each subscribe handler builds a subscription tied to the feed named in the
 * request, registers it with that feed's controller and returns the new subscription id.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

@Controller
@Path("/server")
public class ServerResource extends PssRootResource {

    @POST
    @Path("restart")
    @PssPermissionRequired(PssPermission.SERVER_RESTART)
    public void restartServer() {
        try {
            // The audit entry is written with default UI-bundle text before the restart is
            // triggered. Any exception, from logging or from restart, becomes the generic
            // errorGenericRestartingServer error, and its cause is not passed on.
            UiBundle.Accessor uiBundle = getDefaultUiBundle();
            String logMsg = uiBundle.getString(UiBundle.Key.AuditLogApplicationRestart);
            getLogic().log(AuditLog.event(getAuditSession(), EventType.APPLICATION_RESTART, logMsg));
            getLogic().restart();
        } catch (Exception e) {
            throw new PssWebApplicationException("errorGenericRestartingServer");
        }
    }

    @POST
    @Path("healthCheck")
    @PssPermissionRequired(PssPermission.SERVER_RESTART)
    public void checkSystemHealth() {
        getLogic().systemHealthCheckLogic().runHealthCheckOnce();
    }

    @POST
    @Path("status/backup/subscribe")
    @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_VIEW)
    public CreateSubscriptionResponseAdto backupStatusSubscribe(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        BackupStatusSubscription subscription = new BackupStatusSubscription(controller, getLogic());
        // The subscription is added to the controller before its id is returned, so the id names a
        // live subscription.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    @POST
    @Path("status/backup/initiate")
    @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_INITIATE)
    public void initiateImmediateDatabaseBackup() {
        // Calls requestEarlyBackup and returns no body.
        getLogic().backupsLogic().requestEarlyBackup();
    }

    @POST
    @Path("status/siteConnection/subscribe")
    @PssPermissionRequired(PssPermission.SITE_MANAGER_SETTINGS_VIEW)
    public CreateSubscriptionResponseAdto siteConnectionStatusSubscribe(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        SiteConnectionStatusSubscription subscription = new SiteConnectionStatusSubscription(controller, getLogic());
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * No HTTP method is declared, so JAX-RS treats this as a sub-resource locator: requests under
     * /server/licences go to a new LicencesResource built from this resource's context.
     */
    @Path("licences")
    public LicencesResource getLicences() {
        return new LicencesResource(getResourceContext());
    }
}
