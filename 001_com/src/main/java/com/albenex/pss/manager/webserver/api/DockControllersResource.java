/*
 * Root REST resource for dock controllers. It serves the controller list with per-caller allowed
 * actions, visible names, feed subscriptions, downloadable configuration and factory-reset files,
 * transfer station connection data and offload defaults. Per-device requests go to a
 * DockControllerResource built from the path id, and custom fields go to a CustomFieldsResource
 * for the MEDIA family. Both file downloads are serialized to JSON by one shared Gson. They are
 * returned through createFileDownloadResponseWithAuditTemplateAndParams with an audit template and
 * the file name.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.VmaCertificateNotFoundException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerNameAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSmartDockFactoryResetAdto;
import com.albenex.pss.manager.webserver.api.dto.TransferStationConfigAdto;
import com.albenex.pss.manager.webserver.api.feed.DockControllerSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Controller;

@Controller
@Path("dockcontrollers")
@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_VIEW)
public class DockControllersResource extends PssRootResource {

    /**
     * Built once and shared by both file endpoints, where it serializes the configuration and the
     * reset DTO.
     */
    private static final Gson gson = MetadataGsonBuilder.createSimpleGson();

    @Path("d/{deviceId}")
    public DockControllerResource getDevice(@PathParam("deviceId") String deviceLongId) {
        return new DockControllerResource(getResourceContext(), deviceLongId);
    }

    @GET
    public List<DockControllerAdto> getList(
        @QueryParam("connected") Boolean connected,
        @QueryParam("localOnly") Boolean localOnly,
        @QueryParam("visibleOnly") Boolean visibleOnly

    ) {
        ArrayList<DockControllerAdto> result = new ArrayList<>();

        // Null query parameters are copied into the filter as null; how each null is treated is
        // left to filter.matches.
        DockControllerStatusFilter filter = new DockControllerStatusFilter();
        filter.connected = connected;
        filter.localOnly = localOnly;
        filter.visibleOnly = visibleOnly;

        for (DockControllerController dockController : getLogic().dockControllerLogic().getAllDockControllers()) {
            if (filter.matches(dockController)) {
                // Allowed actions depend on both the controller and the current visit, so they are
                // computed per controller. The same object is passed in string form to the DTO and
                // also feeds the offload defaults.
                DockControllerAllowedActions aa = new DockControllerAllowedActions(dockController, getVisit());
                VdsSiteBandwidthRule bandwidthRule = dockController.getBandwidthRule();
                // A controller without a bandwidth rule gets a null rule in its DTO instead of an
                // error.
                BandwidthRuleAdto bandwidthRuleAdto = bandwidthRule != null ? new BandwidthRuleAdto(bandwidthRule, false) : null;
                String getRfidReaderFrom = dockController.getRfidReaderFromShortId();
                List<CustomFieldAdto> offloadDefaultsAdto = DockControllerResource.createOffloadDefaultsAdtos(dockController, aa, getLogic(), getVisit());
                result.add(new DockControllerAdto(dockController,aa.asString(), bandwidthRuleAdto, getRfidReaderFrom, getClientBundle(), offloadDefaultsAdto));
            }
        }
        return result;
    }

    @GET
    @Path("names")
    @PssPermissionRequired
    public List<DockControllerNameAdto> getDockControllerNames() {
        // Only controllers whose isVisible is true are named, in the order getAllDockControllers
        // returns them.
        return getLogic().dockControllerLogic().getAllDockControllers().stream().filter(DockControllerController::isVisible).map(DockControllerNameAdto::new).toList();
    }

    public static class DockControllersSubscriptionAdto extends CreateSubscriptionRequestAdto {
        public boolean frozen;
    }

    @POST
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(DockControllersSubscriptionAdto data) {
        if (data == null)
            throw noData();
        FeedController controller = getFeedController(data.feedId);
        // The filter is left with no fields set. The subscription is registered on the feed before
        // its id is returned.
        DockControllerStatusFilter filter = new DockControllerStatusFilter();

        DockControllerSubscription subscription = new DockControllerSubscription(controller, false, filter, getVisit(), getLogic(), data.frozen);
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    @GET
    @Path("configure")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
    public Response createConfigurationFileBinary(
        @QueryParam("data") DockControllerConfigurationAdto adto
    ) {
        if (adto == null)
            throw noData();
        // Because enableBas is nulled before fromAdto, any value the client sent for it never
        // reaches the configuration.
        adto.enableBas = null;      // clear enableBas before building the configuration
        DockControllerConfiguration configuration = DockControllerConfiguration.fromAdto(adto);

        // The API key is created before the file is built. If the caller may not create keys, the
        // request fails with 403; a missing VMA certificate gives 500. In either case no file is
        // produced.
        try {
            getLogic().dockControllerLogic().createApiKeyAndApplyInitSettingsForConfiguration(adto.serial, configuration, getAuditSession());
        } catch (DockControllerLogic.DockControllerApiKeyCreationPermissionDeniedException e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } catch (VmaCertificateNotFoundException e) {
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

        // For serial 1234 the download is named DC1234.cfg, and that same name is the audit
        // parameter.
        String fileName = "DC" + adto.serial + ".cfg";

        return createFileDownloadResponseWithAuditTemplateAndParams(StringUtil.toUtf8(gson.toJson(configuration)), fileName, AuditTemplateType.DOCKCONTROLLER_CONFIG_DOWNLOADED, fileName);
    }

    @GET
    @Path("smartdock-reset-file")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
    public Response createSmartDockFactoryResetFileBinary(@QueryParam("serial") String serial) {
        // No database or logic call is made here. The file is only a JSON body carrying the serial
        // and the action factory-reset, named like DC1234.dpcr.
        DockControllerSmartDockFactoryResetAdto adto = new DockControllerSmartDockFactoryResetAdto();
        adto.serial = serial;
        adto.action = "factory-reset";

        String fileName = "DC" + adto.serial + ".dpcr";

        return createFileDownloadResponseWithAuditTemplateAndParams(StringUtil.toUtf8(gson.toJson(adto)), fileName, AuditTemplateType.DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED, fileName);
    }

    @GET
    @Path("transfer-station-config")
    public TransferStationConfigAdto getTransferStationConfig() {
        return SettingsResource.withLocked(this, s -> {
            // Host and port come from the public URI of the web server config, read through
            // getLogic rather than from s; s supplies only the agency id.
            URI emapiUri = BoundaryService.getPublicUri(getLogic().getSettings().get().getWebServerConfig());

            String primaryUploadHost = null;
            Integer primaryUploadPort = null;
            // Host and port both stay null when there is no public URI. When the URI has no
            // explicit port, URI.getPort returns -1, so -1 is passed on.
            if (emapiUri != null) {
                primaryUploadHost = emapiUri.getHost();
                primaryUploadPort = emapiUri.getPort();
            }

            return new TransferStationConfigAdto(primaryUploadHost, primaryUploadPort, s.getAgencyId());
        });
    }

    @Path("customFields")
    @Hidden
    public CustomFieldsResource getCustomFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.MEDIA);
    }

    @GET
    @Path("offload-defaults")
    @PssPermissionRequired
    public Set<String> getOffloadDefaults() {
        // Returns the offload default values for the currently active custom field, as computed by
        // the dock controller logic.
        return getLogic().dockControllerLogic().getOffloadDefaultsForActiveCustomField();
    }
}
