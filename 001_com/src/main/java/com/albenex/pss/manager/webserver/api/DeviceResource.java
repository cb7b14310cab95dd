/*
 * Serves the REST operations for one device whose id is held by the base resource: reading and
 * configuring it, firmware upgrade, assignment and return, vehicle configuration, issue
 * resolution, subscriptions, live recording, config download and RATF requests. Most handlers
 * follow one pattern. They read a DeviceAllowedActions snapshot and answer 404 when the device is
 * hidden. A failed allow* check gives 403, meaning the caller lacks permission, and a failed can*
 * check gives a PssWebApplicationException error key, meaning the device state prevents the
 * action. The handler then delegates to the DeviceController or to Logic. Database reads run in
 * try-with-resources PssHibernateThreadContext blocks, which are closed before controller changes
 * are made, except in configureDevice, which commits an outer context after its update batch. The
 * RATF handlers answer through a suspended AsyncResponse that is resumed from future callbacks or
 * from the validation helper.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.boundary.api.BoundaryServiceClient;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.device.AssignDeviceIntent;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceStreamAvailability;
import com.albenex.pss.manager.logic.device.DeviceUpdateBatch;
import com.albenex.pss.manager.logic.device.M500EConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceConfigQRCodeResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceIssueAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceIssueResolutionAdo;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.FactoryResetAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.ProvisionESimOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfCreateRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfIntervalAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfResponseAtdo;
import com.albenex.pss.manager.webserver.api.dto.StaticIpAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.UpgradeRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiProfileNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.RatfCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.feed.DeviceSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;
import static jakarta.ws.rs.core.Response.Status.NOT_IMPLEMENTED;

/**
 * JAX-RS sub-resource for a single device, accepted under either of the two API-key security
 * schemes declared for the OpenAPI description. Handlers resolve the device controller, the logic
 * and the audit session through base-class accessors, keyed by the inherited did.
 */
@SecurityRequirements(value = {
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest") })
public class DeviceResource extends BaseDeviceResource {
    // Logger used for factory-reset errors, ignored Wi-Fi profile ids during assignment, config
    // download failures, unexplained RATF refusals and missing profiles for QR generation.
    private static final Log LOG = Log.makeLog();

    // Hands the request context and device id to the base resource, from which every accessor used
    // below (controller, allowed actions, logic, audit session) is derived.
    public DeviceResource(PssResourceContext ctxt, String did) {
        super(ctxt, did);
    }

    // Returns the device DTO. A hidden device is answered with 404, not 403. An anonymous
    // streaming link is included only when asked for and when the caller has VIEW_ANON_LINKS for
    // the current visit; otherwise the request fails with 403 rather than silently omitting the
    // link. The third argument to DeviceAdto.create is true exactly when no silo is currently
    // selected.
    @GET
    @PssPermissionRequired(anon = true, value = { PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED, PssPermission.VEHICLE_VIEW })
    @Operation(
            summary = "Fetches information about an individual device.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Device details have successfully been fetched.", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = DeviceAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found"),
                    @ApiResponse(responseCode = "408", description = "Device fetch took longer than max allowed time.")
            }
    )
    public DeviceAdto getDevice(@QueryParam("includeAnonLink") @Parameter(description = "Includes an anonymous video streaming URL in the response.") boolean includeAnonLink) {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        String anonLink = null;
        if (includeAnonLink) {
            if (!hasPermission(PssPermission.VIEW_ANON_LINKS, getVisit())) {
                throw forbidden("No permission to retrieve anon links");
            }
            // The link is produced by the streaming logic for this device's controller; when
            // includeAnonLink is false anonLink stays null and the DTO carries no link.
            anonLink = getLogic().streamingLogic().getStreamUrl(getDeviceController());
        }
        return DeviceAdto.create(getDeviceController(), true, getCurrentSilo() == null, getClientBundle(), allowedActions.asString(), anonLink);
    }

	// Applies a whole DeviceAdto but changes only the fields whose value differs from the device's
	// current one, and each changed field needs its own allowed action or the whole request fails
	// with a field-specific error key. Unchanged fields need no permission, so a client may resend
	// the DTO it fetched with one field altered. All edits run in one synchronous update batch
	// inside an outer context that is committed only after the batch has closed without an
	// exception.
	@PUT
    @PssPermissionRequired({ PssPermission.RECORDER_CONFIGURE_NAME, PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS, PssPermission.RECORDER_SET_SERVICE_REQUIRED, PssPermission.RECORDER_CLEAR_SERVICE_REQUIRED, PssPermission.RECORDER_CONFIGURE_AUTO_UPGRADE, PssPermission.RECORDER_CONFIGURE_IP, PssPermission.RECORDER_CONFIGURE_TOUCH_ASSIGN, PssPermission.RECORDER_CONFIGURE_FORCE_UNASSIGN })
    @Operation(
            summary = "Configures the device details.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Device configuration updated.", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = DeviceAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public DeviceAdto configureDevice(DeviceAdto adto) {
	    // A missing body is rejected before any permission lookup.
	    if (adto == null) {
	        throw noData();
        }
	    DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        // canConfigure is the general gate; the per-field checks inside the batch narrow it
        // further.
        if (!allowedActions.canConfigure()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        // A null flag counts as false. Clearing the operator has two separate checks:
        // allowClearAssignedOperator failing is a permission problem (403), while
        // canClearAssignedOperator(false) failing means the current device state prevents it and
        // yields a translatable error.
        boolean clearAssignedOperator = BooleanUtils.isTrue(adto.clearAssignedOperator);
        if (clearAssignedOperator) {
            if (!allowedActions.allowClearAssignedOperator()) {
                throw new WebApplicationException(FORBIDDEN);
            }
            if (!allowedActions.canClearAssignedOperator(false)) {
                throw new PssWebApplicationException("errorUnableToClearAssignedOperator");
            }
        }

        // Both text fields are validated against a length of 40 before any database work starts,
        // so an invalid name never opens a context or writes an audit entry.
        validateMandatoryStringField(adto.name, "name", 40);
        validateOptionalStringField(adto.customStatus, "custom status", 40);

        DeviceController dc = getDeviceController();

        // Parse dto
        boolean updateStaticIp = adto.hasStaticIp != null;
        // hasStaticIp has three meanings: null leaves the static IP untouched, false means the
        // target config is null (clear it), and true builds a config from staticIpConfig. In the
        // true case staticIpConfig must be present, because the helper reads its fields directly.
        StaticIpAddressConfig staticIpAddressConfig = updateStaticIp && adto.hasStaticIp ? getStaticIpAddressConfigFromAdto(adto.staticIpConfig) : null;
        // A missing serviceRequired reads as false, so a request that omits it asks to clear the
        // flag on a device that currently has it set, and then needs
        // canClearServiceRequiredStatus.
        boolean serviceRequired = BooleanUtils.isTrue(adto.serviceRequired);

        // The batch's try block closes before ctxt.commit(), so commit runs only after the batch
        // has been closed and only when none of the checks inside threw.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            try (DeviceUpdateBatch update = dc.startSynchronousPersistUpdateBatch()) {
                // The configure audit entry is written once per request, before any field
                // comparison, whether or not any field ends up changing.
                getLogic().log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_CONFIGURE, getAuditSession(), dc.getDevice(), null, "Configure Device " + adto.name, dc.getAuditLocation()));
                // The requested name is compared with the device's short id; a rename needs
                // canEditDeviceName and goes through changeShortId.
                if (!ObjectUtil.areEqual(dc.getShortId(), adto.name)) {
                    if (!allowedActions.canEditDeviceName()) {
                        throw new PssWebApplicationException("errorUnableUpdateDeviceName");
                    }
                    dc.changeShortId(adto.name);
                }
                if (!ObjectUtil.areEqual(dc.getNotes(), adto.customStatus)) {
                    if (!allowedActions.canEditDeviceNotes()) {
                        throw new PssWebApplicationException("errorUnableUpdateDeviceCustomStatus");
                    }
                    // Empty and absent statuses are both stored as null, so clearing the status
                    // from a client sending "" leaves no empty-string notes behind.
                    dc.setNotes(StringUtil.isEmpty(adto.customStatus) ? null : adto.customStatus);
                }
                if (dc.isServiceRequired() != serviceRequired) {
                    // Throws unless the direction of the change is permitted. With serviceRequired
                    // false the condition reduces to !canClearServiceRequiredStatus, and with true
                    // it reduces to !canSetServiceRequiredStatus. Example: a device flagged for
                    // service, request false, caller may clear but not set: the first clause is
                    // false, so there is no throw and the flag is cleared.
                    if ((!allowedActions.canClearServiceRequiredStatus() || serviceRequired) && (!allowedActions.canSetServiceRequiredStatus() || !serviceRequired)) {
                        throw new PssWebApplicationException("errorUnableUpdateDeviceServiceRequired");
                    }
                    // The audit session is passed so that the service-required change is
                    // attributed to the caller.
                    dc.setServiceRequired(serviceRequired, getAuditSession());
                }
                // Touch assign is compared directly against the controller's current setting and
                // needs canEditTouchAssign to change.
                if (dc.getTouchAssignEnabled() != adto.touchAssign) {
                    if (!allowedActions.canEditTouchAssign()) {
                        throw new PssWebApplicationException("errorUnableUpdateDeviceTouchAssign");
                    }
                    dc.setTouchAssignEnabled(adto.touchAssign);
                }
                // The current auto-upgrade target is reduced to its id (null when there is none)
                // so it can be compared with the id in the DTO.
                DeviceImage currentTarget = dc.getFirmwareAutoUpgradeTarget();
                Long currentTargetId = currentTarget == null ? null : currentTarget.getId();
                // Auto-upgrade counts as changed when either the enabled flag or the target id
                // differs. Example: enabled on both sides, current target 7, DTO target 9 means a
                // change, so canEditAutoUpgrade is required.
                if (dc.isFirmwareAutoUpgradeEnabled() != adto.autoUpgrade || !ObjectUtil.areEqual(currentTargetId, adto.autoUpgradeTarget)) {
                    if (!allowedActions.canEditAutoUpgrade()) {
                        throw new PssWebApplicationException("errorUnableUpdateDeviceAutoUpgrade");
                    }
                    DeviceImage newTarget;
                    // Chooses the new target. Disabled means no target. Enabled without
                    // canSelectAutoUpgradeImage keeps the current target, so a differing
                    // autoUpgradeTarget is ignored rather than rejected. Enabled with a null id
                    // means no specific target. Otherwise the image is loaded, and a missing or
                    // deleted image gives 400.
                    if (!adto.autoUpgrade) {
                        newTarget = null;
                    } else if (!allowedActions.canSelectAutoUpgradeImage()) {
                        newTarget = currentTarget;
                    } else if (adto.autoUpgradeTarget == null) {
                        newTarget = null;
                    } else {
                        newTarget = ctxt.db.deviceImages.getById(adto.autoUpgradeTarget);
                        if (newTarget == null || newTarget.isDeleted()) {
                            throw badRequest("Invalid device image");
                        }
                    }
                    dc.updateFirmwareAutoUpgrade(adto.autoUpgrade, newTarget);
                }
                // Only considered when hasStaticIp was supplied. Equality with the stored config
                // decides whether canEditStaticIP is needed, so resending an identical config
                // passes without that permission.
                if (updateStaticIp && !ObjectUtil.areEqual(dc.getStaticIpAddressConfig(), staticIpAddressConfig)) {
                    if (!allowedActions.canEditStaticIP()) {
                        throw new PssWebApplicationException("errorUnableUpdateDeviceStaticIp");
                    }
                    dc.setStaticIpAddressConfig(staticIpAddressConfig);
                }
                // The operator is read before forceUnassignOperator so that the username can go
                // into the force-unassign audit message. When no operator is assigned, nothing is
                // logged or changed, even though the clear flag was sent.
                if (clearAssignedOperator) {
                    PssUserOrGroup clearedOperator = dc.getAssignedOperator();
                    if (clearedOperator != null) {
                        final var message = String.format("Device force unassigned from user %s", clearedOperator.getUsername());
                        getLogic().log(AuditLog.deviceEvent(AuditEntry.EventType.DEVICE_FORCE_UNASSIGN, getAuditSession(), dc.getDevice(), null, message, dc.getAuditLocation()));
                        dc.forceUnassignOperator();
                    }
                }
                // This runs after the force-unassign step, so a device whose operator was just
                // cleared in this request can also be moved to another silo in the same call.
                // While an operator remains, or without canEditSilo, adto.silo is ignored without
                // error.
                if (dc.getAssignedOperator() == null && allowedActions.canEditSilo()) {
                    // A null silo, or a silo without an id, means the device should belong to no
                    // silo.
                    Long newSiloId = adto.silo == null ? null : adto.silo.id;
                    Silo oldSilo = dc.getSilo();
                    if (!ObjectUtil.areEqual(newSiloId, oldSilo == null ? null : oldSilo.getId())) {
                        Silo newSilo = null;
                        if (newSiloId != null) {
                            // A deleted silo is treated the same as no silo, so the device ends up
                            // outside any silo rather than attached to a deleted one.
                            newSilo = ctxt.db.silos.get(newSiloId, false);
                            if (newSilo.isDeleted()) {
                                newSilo = null;
                            }
                        }
                        dc.setSilo(newSilo);
                    }
                }
            }
            // The commit is the only point where the batched changes and the audit entries of this
            // request are made durable in this context.
            ctxt.commit();
        }

        // Allowed actions are read again because the edits, such as clearing the operator or
        // changing the silo, can change what the caller may do next. The response then reflects
        // the new state, without an anon link.
        allowedActions = getAllowedActions();
        return DeviceAdto.create(getDeviceController(), true, getCurrentSilo() == null, getClientBundle(), allowedActions.asString(), null);
    }

    // Copies the IP, mask, gateway and the two DNS servers one to one into a new config, with no
    // format checks here; the adto must be non-null. Equality of the result with the stored config
    // is what configureDevice uses to detect a change.
    public static StaticIpAddressConfig getStaticIpAddressConfigFromAdto(StaticIpAddressConfigAdto adto) {
        StaticIpAddressConfig staticIpAddressConfig = new StaticIpAddressConfig();
        staticIpAddressConfig.setIp(adto.ip);
        staticIpAddressConfig.setMask(adto.mask);
        staticIpAddressConfig.setGateway(adto.gateway);
        staticIpAddressConfig.setDnsServer1(adto.dnsServer1);
        staticIpAddressConfig.setDnsServer2(adto.dnsServer2);
        return staticIpAddressConfig;
    }

    // Factory resets a connected, local device. The checks run in this order: visibility (404),
    // remote device, permission (403), connection, then readiness via canFactoryReset. A null body
    // is treated as a reset without eSIM deletion.
    @POST
    @PssPermissionRequired(PssPermission.RECORDER_RESET)
    @Path("factoryReset")
    @Operation(
            summary = "Factory resets the device back to the default factory settings.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "The factory reset is currently being processed by the device"),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public void factoryReset(FactoryResetAdto adto) {
        if (adto == null) {
            adto = new FactoryResetAdto(false);
        }
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        DeviceController controller = getDeviceController();
        if (controller.isRemote()) {
            throw new PssWebApplicationException("errorDeviceIsRemote");
        }
        if (!allowedActions.allowFactoryReset()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if (!controller.isConnected()) {
            throw new PssWebApplicationException("errorDeviceResetNotConnected");
        }
        if (!allowedActions.canFactoryReset()) {
            throw new PssWebApplicationException("errorDeviceResetNotPossible");
        }
        // Only java.lang.Error from the reset request is caught, logged with the device id and
        // turned into a generic error key; runtime exceptions propagate unchanged.
        try {
            controller.requestFactoryReset(adto.eSimDeletion, getAuditSession());
        } catch (Error err) {
            LOG.error(err, "Error factory resetting device %s", did);
            throw new PssWebApplicationException("errorDeviceResetUnexpectedError");
        }
    }

    // Starts a firmware upgrade on a docked, local device. Permission is checked before the body,
    // so an unauthorised caller gets 403 even with an empty body. The image is either the default
    // for the device's hardware requirements or the explicit imageId. Auto-upgrade is adjusted
    // before the upgrade request is sent.
    @POST
    @PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
    @Path("upgrade")
    @Operation(
            summary = "Upgrades the device to the default firmware if selected or the specified firmware",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Devices"),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public void upgradeDevice(UpgradeRequestAdto data) {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        if (!allowedActions.allowUpgrade()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if(data == null){
            throw noData();
        }

        DeviceController deviceController = getDeviceController();
        if (deviceController.isRemote()) {
            throw new PssWebApplicationException("errorDeviceIsRemote");
        }
        // Upgrades need the device docked, which is a stricter condition than the connection check
        // used for factory reset.
        if (!deviceController.isDocked()) {
            throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
        }
        if (!allowedActions.canUpgrade()) {
            throw new PssWebApplicationException("errorUpgradeDeviceNotReady");
        }

        // The default image is looked up even when an explicit image is requested, because it
        // decides the auto-upgrade flag below.
        DeviceImageHwRequirements hwReqs = getDeviceController().getDeviceImageHwRequirements();
        DeviceImage defaultImage = getLogic().deviceLogic().images().getDefaultDeviceImage(hwReqs);
        DeviceImageFile deviceImageFile;
        // With useDefault but no default image for these hardware requirements, the request fails
        // instead of falling back to imageId.
        if (data.useDefault) {
            if(defaultImage == null){
                throw new PssWebApplicationException("errorUpgradeDeviceNoDefaultImage");
            }
            deviceImageFile = DeviceImagesResource.getDeviceImageFile(getLogic(), defaultImage.getId());
        }else{
            deviceImageFile = DeviceImagesResource.getDeviceImageFile(getLogic(), data.imageId);
        }
        try {
            // Auto-upgrade stays on when there is no default image, or when the chosen file's id
            // equals the default image's image id, and is switched off otherwise, with a null
            // target. Example: default image id "A" and chosen file "B" gives false, so manually
            // picking a non-default image turns auto-upgrade off.
            boolean enableAutoUpgrade = defaultImage == null
                    || (defaultImage != null && StringUtil.areEqual(defaultImage.getImageId(), deviceImageFile.getId()));
            deviceController.updateFirmwareAutoUpgrade(enableAutoUpgrade, null);
            // The completion callback is empty and the false argument is passed as given; the
            // caller gets 200 as soon as the request is accepted, not when the upgrade finishes.
            deviceController.requestFirmwareUpgrade(deviceImageFile, false, () -> {
            }, getAuditSession());
        } catch (DeviceUpgradeError.DeviceUpgradeException e) {
            // Three upgrade errors map to their own keys; any other DeviceUpgradeError value is
            // reported as the device not being idle.
            switch (e.error) {
                case DeviceIncompatibleImage:
                    throw new PssWebApplicationException("errorUpgradeDeviceIncompatibleImage");
                case DeviceDowngradeNotAllowed:
                    throw new PssWebApplicationException("errorUpgradeDeviceDowngradeNotAllowed");
                case DeviceUpgradeNotAllowed:
                    throw new PssWebApplicationException("errorUpgradeDeviceUpgradeNotAllowed");
                default:
                    throw new PssWebApplicationException("errorUpgradeDeviceNotIdle");
            }
        }
    }

    // Lists firmware images the device can move to. Vehicles get every m500-type image straight
    // from the database and return early, with no downgrade tagging. Other devices get images
    // matching their hardware requirements, tagged for downgrade when the versions can be parsed.
    @GET
    @Path("compatibleImages")
    @PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
    @Operation(
            summary = "Fetches a list of compatible firmware images that this device can be upgraded to",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Fetched the list of compatible firmware images that the device can upgrade to", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = DeviceImageAdto[].class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public List<DeviceImageAdto> getCompatibleImages() {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        if (!allowedActions.allowUpgrade()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        DeviceController dc = getDeviceController();
        if (dc.isVehicle()) {
            // Vehicles read images inside their own read-only context, which closes when the list
            // has been built.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                return ctxt.db.deviceImages.getImages(false, DeviceImage.DeviceImageType.m500, null).stream().map(DeviceImageAdto::new).collect(Collectors.toList());
            }
        }

        DeviceImageHwRequirements hwRequirements = dc.getDeviceImageHwRequirements();
        List<DeviceImageAdto> images = getLogic().deviceLogic().images().getCompatibleDeviceImages(hwRequirements).stream().map(DeviceImageAdto::new).collect(Collectors.toList());

        // Tag any downgrades.
        final String currentVersion = dc.getFirmwareVersion();
        // Tagging happens only when the device reports a firmware version that parses; otherwise
        // every image keeps the DTO's default showDowngradeWarning.
        if (currentVersion != null && DeviceImageLogic.isValidFirmwareVersion(currentVersion)) {
            for (DeviceImageAdto image : images) {
                // Strip the image version before parsing.
                final String version = DeviceImage.getBareSoftwareVersion(image.imageVersion);
                if (!DeviceImageLogic.isValidFirmwareVersion(version)) {
                    continue;
                }
                image.showDowngradeWarning = DeviceImageLogic.isNewerFirmwareVersion(currentVersion, version);
            }
        }
        return images;
    }

    // Returns the assignment form data for this device: operator choice, permitted modes and
    // profiles. Only allowAssign is checked here, and the device's Wi-Fi connection is passed on
    // so that ALLOCATED can be removed from the offered modes.
    @GET
    @Path("assignOptions")
    @PssPermissionRequired({ PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED })
    @Operation(
            summary = "Fetches the default device assignment options for this device as well as a list of compatible device profiles and WiFi profiles.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Fetched the assignment options.", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = AssignDeviceOptionsAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public AssignDeviceOptionsAdto getAssignOptions() {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.allowAssign()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        DeviceController dc = getDeviceController();

        return getAssignOptions(this, dc.getCapabilities(), dc.isConnectedOverWifi());
    }

    // Per-user assignment hints. pairingMutexOwner holds the short id of the device found holding
    // the operator's pairing mutex, and is null when there is none.
    public static class UserAssignDeviceOptionsAdto {
        @Schema(description = "Name of the default device profile for the user.")
        public DeviceProfileNameAdto defaultDeviceProfile;

        @Schema(description = "If this field is blank, the paired peripherals will be available when the device is assigned.")
        public String pairingMutexOwner;

        @Schema(description = "Flag indicating that the user has user-specific WiFi networks available.")
        public boolean userHasWifiNetworks;
    }

    // Resolves the named user through the same checks used by assign, so a user the caller may not
    // assign, or one without RECORDER_OPERATE, gives the same errors here. It then reports that
    // user's default profile for this device family, the pairing-mutex device and whether the user
    // has personal Wi-Fi networks. All lookups share one read-only context.
    @GET
    @Path("userAssignOptions")
    @PssPermissionRequired({ PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED })
    @Operation(
            summary = "Fetches the user's preferred device assignment options.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Fetched the user's preferred device assignment options.", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = UserAssignDeviceOptionsAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public UserAssignDeviceOptionsAdto getUserAssignOptions(@QueryParam("user") String userName) {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.allowAssign()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        Logic logic = getLogic();
        DeviceController dc = getDeviceController();
        final var result = new UserAssignDeviceOptionsAdto();
        // The query value is wrapped as a USER-type name DTO with no id, so the operator is found
        // by name within the current silo.
        UserNameAdto userNameAdto = new UserNameAdto(null, PssUserOrGroup.PssUserType.USER, userName, null, null);

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            PssUserOrGroup operator = getDeviceAssignOperator(logic, this, allowedActions, userNameAdto);

            DeviceProfile defaultProfile = logic.deviceLogic().selectDefaultProfile(operator, dc.getCapabilities().getFamily(), false);
            result.defaultDeviceProfile = DeviceProfileNameAdto.fromProfile(defaultProfile);

            DeviceController macOwner = logic.deviceLogic().findDeviceWithOperatorPairingMutex(operator.getId(), dc);
            if (macOwner != null) {
                result.pairingMutexOwner = macOwner.getShortId();
            }

            // True exactly when the operator has at least one Wi-Fi network; an empty list gives
            // false.
            result.userHasWifiNetworks = !operator.getWifiNetworks().isEmpty();
        }

        return result;
    }

    // Decides whether the caller may pick only themselves as operator. The result is false with
    // RECORDER_ASSIGN_ALL, or with RECORDER_ASSIGN_SUPERVISED while the authenticated user has
    // supervisees; otherwise it is true. Example: a user with ASSIGN_SUPERVISED but no supervisees
    // is limited to self, as is one with no authenticated user.
    public static boolean canOnlyAssignToSelf(PssResource resource) {
        if (resource.hasPermission(PssPermission.RECORDER_ASSIGN_ALL)) {         // Can choose anyone
            return false;
        }
        if (resource.hasPermission(PssPermission.RECORDER_ASSIGN_SUPERVISED)     // Can assign to supervisees
                && resource.getAuthenticatedUser() != null
                && resource.getAuthenticatedUser().hasSupervisees()) {
            return false;
        }
        return true;
    }

    // Builds assignment options for any PssResource inside one read-only context. Self-only
    // callers get the operator pre-filled with themselves and not editable; others get
    // operatorEditable. Modes are filtered by family, Wi-Fi and permissions before the default
    // mode is chosen from them. Wi-Fi profiles are listed only for devices with Wi-Fi.
    public static AssignDeviceOptionsAdto getAssignOptions(PssResource resource, DeviceCapabilities device, boolean isConnectedOverWifi) {
        AssignDeviceOptionsAdto result = new AssignDeviceOptionsAdto();
        result.deviceProfiles = new ArrayList<>();
        result.wifiProfiles = new ArrayList<>();

        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            if (canOnlyAssignToSelf(resource)) {
                result.operator = UserNameAdto.convert(resource.getLoggedInPssUser());
            } else {
                result.operatorEditable = true;
            }
            result.assignmentModes = getSupportedAssignmentModes(device.getFamily(), resource.getVisit(), isConnectedOverWifi);
            result.assignmentMode = getDefaultDeviceAssignmentModeOrJustFirst(resource, result.assignmentModes);
            result.profileEditable = resource.hasPermission(PssPermission.RECORDER_SELECT_DEVICE_PROFILE);
            getAvailableDeviceProfiles(resource, device, ctxt, result);
            if (device.hasWifi()) {
                // Wi-Fi profile editability is governed by the same RECORDER_SELECT_DEVICE_PROFILE
                // permission as device profiles.
                result.wifiProfileEditable = resource.hasPermission(PssPermission.RECORDER_SELECT_DEVICE_PROFILE);
                getAvailableWifiProfiles(ctxt, resource.getLogic().getDefaultWifiProfile(), result, null);
            }

            return result;
        }
    }

    // Uses the configured default mode when it is among the permitted modes, otherwise the first
    // permitted mode. Sets from getSupportedAssignmentModes are EnumSets, which iterate in
    // declaration order, so "first" is the lowest declared constant. When the set is empty, for
    // example for M500, the configured default is returned even though it is not in the set.
    private static DeviceAssignmentMode getDefaultDeviceAssignmentModeOrJustFirst(PssResource resource, Set<DeviceAssignmentMode> assignmentModes) {
        DeviceAssignmentMode defaultDeviceAssignmentMode = resource.getLogic().getSettings().getDefaultDeviceAssignmentMode();
        if (!assignmentModes.isEmpty() && !assignmentModes.contains(defaultDeviceAssignmentMode)) {
           defaultDeviceAssignmentMode = assignmentModes.stream().findFirst().orElseThrow();
        }
        return defaultDeviceAssignmentMode;
    }

    // The starting set depends on the family: none for M500 and M500E, only PERMANENT for V700 and
    // SVX, and all modes otherwise. Being on Wi-Fi removes ALLOCATED, and each missing
    // manual-assign permission removes its mode. Example: V700 without
    // RECORDER_MANUAL_ASSIGN_PERMANENT ends with an empty set.
    private static Set<DeviceAssignmentMode> getSupportedAssignmentModes(DeviceProfileFamily profileFamily, UserPermissionProvider permissionProvider, boolean isConnectedOverWifi) {
        EnumSet<DeviceAssignmentMode> modes = switch (profileFamily) {
            case M500, M500E -> EnumSet.noneOf(DeviceAssignmentMode.class);
            case V700, SVX -> EnumSet.of(DeviceAssignmentMode.PERMANENT);
            default -> EnumSet.allOf(DeviceAssignmentMode.class);
        };

        if (isConnectedOverWifi) {
            modes.remove(DeviceAssignmentMode.ALLOCATED);
        }

        if (!permissionProvider.hasPermission(PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE)) {
            modes.remove(DeviceAssignmentMode.SINGLE);
        }
        if (!permissionProvider.hasPermission(PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT)) {
            modes.remove(DeviceAssignmentMode.PERMANENT);
        }
        if (!permissionProvider.hasPermission(PssPermission.RECORDER_MANUAL_ASSIGN_ALLOCATE)) {
            modes.remove(DeviceAssignmentMode.ALLOCATED);
        }

        return modes;
    }

    // Adds every profile of the device's family to the result. The default is chosen for the
    // logged-in user when the caller may only assign to self, and with no operator otherwise,
    // because the eventual operator is not yet known.
    private static void getAvailableDeviceProfiles(PssResource resource, DeviceCapabilities device, PssHibernateThreadContext ctxt, AssignDeviceOptionsAdto result) {
        for (DeviceProfile profile : ctxt.db.deviceProfiles.getProfilesByFamily(device.getFamily())) {
            result.deviceProfiles.add(new DeviceProfileNameAdto(profile));
        }
        DeviceProfile defaultProfile = resource.getLogic().deviceLogic().selectDefaultProfile(canOnlyAssignToSelf(resource) ? resource.getLoggedInPssUser() : null, device.getFamily(), false);
        result.defaultDeviceProfile = DeviceProfileNameAdto.fromProfile(defaultProfile);
    }

    // Rebuilds wifiProfiles and defaultWifiProfile from scratch, discarding anything already in
    // the result. A null filter accepts all profiles. The default is set only when the default
    // profile passes the filter and equals one of the listed profiles, so a filtered-out default
    // leaves defaultWifiProfile null.
    private static void getAvailableWifiProfiles(PssHibernateThreadContext ctxt, WifiProfile defaultProfile, AssignDeviceOptionsAdto result, Predicate<WifiProfile> filter) {
        result.wifiProfiles = new ArrayList<>();
        result.defaultWifiProfile = null;
        for (WifiProfile profile : ctxt.db.wifiProfiles.findAll()) {
            if (filter != null && !filter.test(profile)) {
                continue;
            }
            WifiProfileNameAdto p = new WifiProfileNameAdto(profile);
            result.wifiProfiles.add(p);
            if (profile.equals(defaultProfile)) {
                result.defaultWifiProfile = p;
            }
        }
        // Sorting by lower-cased name orders the list case-insensitively; the default entry is the
        // same object that is in the list, so sorting does not detach it.
        result.wifiProfiles.sort(Comparator.comparing(p -> p.name.toLowerCase()));
    }

    // Body of the assign request. A null assignmentMode is derived from autoReassign: true gives
    // PERMANENT and false gives SINGLE. The profile ids are dropped when the caller may not select
    // profiles, and a null id means the operator's default applies.
    public static class AssignOperatorAdto {
        @Schema(implementation = UserNameAdto.class, description = "Operator device is to be assigned to")
        public UserNameAdto operator;

        @Schema(description = "Database ID of the device profile the device will use for this assignment. Assignment uses " +
                "the default profile if this field is null")
        public Long deviceProfileId;

        @Schema(description = "Database ID of the WiFi profile the device will use for this assignment. Assignment uses " +
                "the default profile if this field is null")
        public Long wifiProfileId;

        @Schema(description = "Assignment mode device will use for this assignment")
        public DeviceAssignmentMode assignmentMode;

        @Schema(description = "Whether the device will use Bluetooth LE for this assignment")
        public boolean bleAssignEnabled;

        @Hidden
        public String serialNumber;

        @Hidden
        public boolean autoReassign;
    }

    // Assigns the device to an operator. The order is: body and default mode, permission for
    // assignment and for the mode (403), local device, assignable state, not service-required,
    // then a licence intent. Profiles are resolved in a read-only context before the assignment is
    // made outside it.
    @POST
    @Path("assign")
    @PssPermissionRequired({ PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED })
    @Operation(
            summary = "Assigns the device to the specified operator ",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Device assignment has been requested for the specified device."),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public void assign(AssignOperatorAdto data) {
        if (data == null) {
            throw noData();
        }
        if (data.assignmentMode == null) {
            data.assignmentMode = data.autoReassign ? DeviceAssignmentMode.PERMANENT : DeviceAssignmentMode.SINGLE;
        }
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.allowAssign()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if (!allowedActions.allowAssignMode(data.assignmentMode)) {
            throw new WebApplicationException(FORBIDDEN);
        }

        DeviceController controller = getDeviceController();
        if (controller.isRemote()) {
            throw new PssWebApplicationException("errorDeviceIsRemote");
        }
        // Rejects a device that is not assignable when allocation is ignored, or one that is
        // allocated while the requested mode is not ALLOCATED. Example: an allocated device with
        // an operator and mode SINGLE gives errorDeviceAlreadyAssigned; without an operator it
        // gives errorDeviceNotAssignable.
        if (!controller.isAssignableIgnoringAllocation(null) || (data.assignmentMode != DeviceAssignmentMode.ALLOCATED && controller.isAllocated())) {
            if (controller.getAssignedOperator() != null) {
                throw new PssWebApplicationException("errorDeviceAlreadyAssigned");
            }
            throw new PssWebApplicationException("errorDeviceNotAssignable");
        }
        if (controller.isServiceRequired()) {
            throw new PssWebApplicationException("errorDeviceNotAssignableServiceRequired");
        }

        // A null intent means no licence is available to assign this device.
        AssignDeviceIntent adi = getLogic().deviceLogic().getLicenceManager().tryGetLicenceToAssignDevice(controller);
        if (adi == null) {
            throw new PssWebApplicationException("errorDeviceNoAssignLicence");
        }

        // The licence intent is owned by this method until assignDeviceOperator accepts it. adi is
        // set to null right after that call, so finally closes it only when a check, a lookup or
        // the assignment itself threw.
        try {
            WifiProfile defaultWifiProfile = null;
            WifiProfile wifiProfile = null;
            PssUserOrGroup operator;
            DeviceProfile defaultDeviceProfile;
            DeviceProfile deviceProfile;

            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                // Ids supplied by callers who may not choose profiles are discarded, so the
                // defaults apply instead.
                if (!allowedActions.allowSelectDeviceProfile()) {
                    data.deviceProfileId = null;
                }

                if (!allowedActions.allowSelectWifiProfile()) {
                    data.wifiProfileId = null;
                }

                operator = getDeviceAssignOperator(getLogic(), this, allowedActions, data.operator);

                defaultDeviceProfile = getLogic().deviceLogic().selectDefaultProfile(operator, controller.getCapabilities().getFamily(), true);

                // An id equal to the default's id reuses the default object, so the later
                // comparison that tells the logic whether the default profile was used holds. Any
                // other id is loaded and must exist, otherwise 400.
                if (data.deviceProfileId != null) {
                    if (defaultDeviceProfile != null && ObjectUtil.areEqual(defaultDeviceProfile.getId(), data.deviceProfileId)) {
                        deviceProfile = defaultDeviceProfile;
                    } else {
                       deviceProfile = ctxt.db.deviceProfiles.get(data.deviceProfileId);
                    }
                    if (deviceProfile == null) {
                        throw badRequest("Invalid recorder profile ID");
                    }
                } else {
                    // Without an explicit id a default profile must exist for the operator and
                    // family, otherwise 400.
                    if (defaultDeviceProfile == null) {
                        throw badRequest("No recorder profile available");
                    }
                    deviceProfile = defaultDeviceProfile;
                }

                // Devices without Wi-Fi leave both the Wi-Fi profile and its default null.
                if (controller.getCapabilities().hasWifi()) {
                    defaultWifiProfile = getLogic().deviceLogic().selectDefaultWifiProfile(operator);

                    // A non-V500 profile whose parsed configuration prohibits Wi-Fi forces a
                    // disabled Wi-Fi profile; a supplied wifiProfileId is logged and ignored. V500
                    // profiles never take this branch.
                    if(!DeviceProfileFamily.V500.equals(deviceProfile.getFamily()) && deviceProfile.getParsedConfiguration().prohibitsWifiProfile()) {
                        if (data.wifiProfileId != null) {
                            LOG.info("Ignored wifiProfileId=%s when assigning %s; profile does not allow wifi", data.wifiProfileId, did);
                        }
                        wifiProfile = WifiProfile.createDisabled();
                    } else if (data.wifiProfileId != null) {
                        // As with device profiles, matching the default's id reuses the default
                        // object; other ids must resolve, otherwise 400.
                        if (defaultWifiProfile != null && ObjectUtil.areEqual(defaultWifiProfile.getId(), data.wifiProfileId)) {
                            wifiProfile = defaultWifiProfile;
                        } else {
                            wifiProfile = ctxt.db.wifiProfiles.get(data.wifiProfileId);
                        }
                        if (wifiProfile == null) {
                            throw badRequest("Invalid wifi profile ID");
                        }
                    } else {
                        wifiProfile = defaultWifiProfile;
                    }
                }
            }

            // The two equality flags tell the logic whether the chosen device and Wi-Fi profiles
            // are the operator's defaults. The intent is handed over here.
            getLogic().deviceLogic().assignDeviceOperator(
                    getDeviceController(),
                    operator,
                    deviceProfile,
                    ObjectUtil.areEqual(deviceProfile, defaultDeviceProfile),
                    wifiProfile,
                    ObjectUtil.areEqual(wifiProfile, defaultWifiProfile),
                    data.assignmentMode,
                    getAuditSession(),
                    adi,
                    data.bleAssignEnabled);
            adi = null;
        }
        finally {
            if (adi != null) {
                adi.close();
            }
        }
    }

    // Returns the vehicle configuration of a visible device; a device that is not a vehicle gives
    // 400.
    @GET
    @Path("vehicle-configuration")
    @PssPermissionRequired(PssPermission.VEHICLE_VIEW)
    public VehicleConfigurationAdto getVehicleConfiguration() {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        DeviceController controller = getDeviceController();
        if (!controller.isVehicle()) {
            throw badRequest("Device is not a vehicle");
        }
        return getVehicleConfigurationAdto(controller);
    }

    // Replaces a vehicle's assignment. The body is validated (without a vehicle name) before the
    // permission check, so a malformed body gives 400 even to callers without
    // canConfigureAssignment. All lookups run in one read-only context that closes before the
    // controller is changed.
    @PUT
    @Path("vehicle-configuration")
    @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
    @Operation(
            summary = "Updates the assignment for a vehicle",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Vehicle configuration has been updated for the specified device."),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public VehicleConfigurationAdto updateVehicleConfiguration(VehicleConfigurationAdto data) {
        validateVehicleConfigurationAdto(data, false);
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.canConfigureAssignment()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        DeviceController controller = getDeviceController();

        Logic logic = getLogic();
        final PssUserOrGroup operator;
        final PssUserOrGroup defaultOwner;
        final DeviceProfile deviceProfile;
        final VehicleNetworkProfile vehicleNetworkProfile;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            operator = getVehicleAssignOperator(logic, this, data.operator);
            defaultOwner = getVehicleDefaultOwner(logic, this, data.defaultOwner);
            deviceProfile = ctxt.db.deviceProfiles.get(data.deviceProfileId);
            // The profile must exist, must not be deleted and must belong to the family derived
            // from the controller's audit device type; a profile of another family gives 400.
            if (deviceProfile == null || deviceProfile.isDeleted() || deviceProfile.getFamily() != controller.getAuditDeviceType().getDeviceFamily()) {
                throw badRequest("Invalid device profile");
            }
            vehicleNetworkProfile = ctxt.db.vehicleNetworkProfiles.get(data.vehicleNetworkProfileId);
            if (vehicleNetworkProfile == null || vehicleNetworkProfile.isDeleted()) {
                throw badRequest("Invalid vehicle network profile");
            }
        }

        // The change is audited as VEHICLE_CONFIGURE with the current time in milliseconds, after
        // which the vehicle configuration is reset and the response is rebuilt from the
        // controller.
        controller.setVehicleAssignment(
                deviceProfile,
                vehicleNetworkProfile,
                operator,
                defaultOwner,
                AuditEntry.EventType.VEHICLE_CONFIGURE,
                getAuditSession(),
                DateUtil.getInstantMs());
        controller.resetVehicleConfiguration();
        return getVehicleConfigurationAdto(controller);
    }

    // Clears a vehicle's stored serial by setting it to the empty string, then audits the clear
    // against the controller without a location.
    @POST
    @Path("clear-serial")
    @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
    public void clearSerial() {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.canClearSerial()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        DeviceController dc = getDeviceController();
        dc.setSerialNumber("");
        getLogic().log(AuditLog.deviceEvent(AuditEntry.EventType.VEHICLE_CLEAR_SERIAL, getAuditSession(), dc, null, "Cleared vehicle serial number", null));
    }

    // Combines the controller with the profile options for its capabilities and the family default
    // chosen with no operator; the editable flag is the caller's VEHICLE_EDIT permission.
    private VehicleConfigurationAdto getVehicleConfigurationAdto(DeviceController controller) {
        Logic logic = getLogic();
        final DeviceCapabilities capabilities = controller.getCapabilities();
        final DeviceLogic.VehicleProfileOptions options = logic.deviceLogic().getVehicleProfileOptions(capabilities);
        DeviceProfile defaultDeviceProfile = logic.deviceLogic().selectDefaultProfile(null, capabilities.getFamily(), false);
        return new VehicleConfigurationAdto(
                controller,
                hasPermission(PssPermission.VEHICLE_EDIT),
                options.deviceProfiles,
                DeviceProfileNameAdto.fromProfile(defaultDeviceProfile),
                options.vehicleNetworkProfiles,
                null);
    }

    // Rejects bodies that cannot describe a vehicle assignment. With needsVehicleName the name is
    // trimmed in place, so the caller's object is changed, and must then be non-empty and valid.
    // Operator, device profile id and network profile id are always required. The checks run in
    // order, so only the first problem is reported.
    static void validateVehicleConfigurationAdto(VehicleConfigurationAdto data, boolean needsVehicleName) {
        if (data == null) {
            throw noData();
        }
        if (needsVehicleName) {
            data.vehicleName = StringUtil.trimToNull(data.vehicleName);
            if (data.vehicleName == null) {
                throw badRequest("Missing vehicle name");
            }
            if (!DeviceLogic.isValidVehicleName(data.vehicleName)) {
                throw badRequest("Invalid vehicle name");
            }
        }
        if(data.operator == null) {
            throw badRequest("Missing operator");
        }
        if (data.deviceProfileId == null) {
            throw badRequest("Missing device profile");
        }
        if (data.vehicleNetworkProfileId == null) {
            throw badRequest("Missing vehicle network profile");
        }
    }

    // Returns the device to the pool when it is returnable or allocated. Otherwise an unassigned
    // device reports errorDeviceAlreadyReturned and an assigned one reports
    // errorDeviceNotReturnable.
    @POST
    @Path("return")
    @PssPermissionRequired({ PssPermission.RECORDER_RETURN_ALL, PssPermission.RECORDER_RETURN_OWN, PssPermission.RECORDER_RETURN_SUPERVISED })
    @Operation(
            summary = "Returns the device back to pool of assignable devices",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Returned the device back to the pool of assignable devices"),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public void returnDevice() {
        if (!getAllowedActions().allowReturn()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        DeviceController controller = getDeviceController();
        if (controller.isRemote()) {
            throw new PssWebApplicationException("errorDeviceIsRemote");
        }
        if (!controller.isReturnable() && !controller.isAllocated()) {
            if (controller.getAssignedOperator() == null) {
                throw new PssWebApplicationException("errorDeviceAlreadyReturned");
            }
            throw new PssWebApplicationException("errorDeviceNotReturnable");
        }
        getLogic().deviceLogic().returnDevice(controller, true, getAuditSession());
    }

    // Cancels a pre-assignment. Permission is checked through allowCancelPreAssign (403), then the
    // device must currently be pre-assigned.
    @POST
    @Path("cancelPreAssign")
    @PssPermissionRequired({ PssPermission.RECORDER_RETURN_ALL, PssPermission.RECORDER_RETURN_OWN, PssPermission.RECORDER_RETURN_SUPERVISED })
    @Hidden
    public void cancelPreAssignDevice() {
        if (!getAllowedActions().allowCancelPreAssign()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        if (!getDeviceController().isPreAssigned()) {
            throw new PssWebApplicationException("errorDeviceNotPreAssigned");
        }

        getLogic().deviceLogic().cancelPreAssignDevice(getDeviceController(), getAuditSession());
    }

    // allowDelete failing is a permission problem (403); canDelete failing means the device's
    // state does not permit deletion.
    @POST
    @Path("delete")
    @PssPermissionRequired({ PssPermission.RECORDER_DELETE, PssPermission.VEHICLE_DELETE })
    @Hidden
    public void deleteDevice() {
        DeviceAllowedActions actions = getAllowedActions();
        if (!actions.allowDelete()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if (!actions.canDelete()) {
            throw new PssWebApplicationException("errorDeviceNotDeletable");
        }
        getLogic().deviceLogic().deleteDevice(getDeviceController(), getAuditSession());
    }

    // Sends the default shareable key from settings to the device. Both failure cases use one
    // error key with different details: the device is not awaiting configuration, or no default
    // key exists.
    @POST
    @Path("setKey")
    @PssPermissionRequired(PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS)
    @Hidden
    public void setDeviceKey() {
        if (!getAllowedActions().allowAssignKey()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        if (!getAllowedActions().canAssignKey()) {
            throw new PssWebApplicationException("errorDeviceAssignKeyNotPossible", "device not awaiting configuration");
        }

        Key key = getLogic().getSettings().get().getDefaultShareableKey();
        if (key == null) {
            throw new PssWebApplicationException("errorDeviceAssignKeyNotPossible", "no default key found");
        }

        getDeviceController().requestSetShareableKey(key);
    }

    // Returns the device's current issue together with the allowed actions, which decide the
    // resolutions offered, and whether media files are pending. Access is gated on
    // allowResolveIssue.
    @GET
    @Path("issue")
    @PssPermissionRequired( { PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED } )
    @Hidden
    public DeviceIssueAdto getIssue() {
        DeviceAllowedActions allowedActions = getAllowedActions();

        if (!allowedActions.allowResolveIssue()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        DeviceController dc = getDeviceController();
        return new DeviceIssueAdto(dc.getIssue(), allowedActions, dc.isMediaFilesPending());
    }

    // Applies the chosen resolution to the device's issue. RETRY and IGNORE need only
    // allowResolveIssue. DELETE and FACTORY_RESET also need allowFactoryReset, and FACTORY_RESET
    // here always keeps the eSIM (false). FORCE_OFFLOAD needs canForceOffloadFromUnverifiedDevice
    // and records the audit user's name, or "unknown" when there is no audit user.
    @POST
    @Path("issue")
    @PssPermissionRequired( { PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED } )
    @Hidden
    public void resolveIssue(DeviceIssueResolutionAdo data) {
        DeviceAllowedActions allowedActions = getAllowedActions();

        if (!allowedActions.allowResolveIssue()) {
            throw new WebApplicationException(FORBIDDEN);
        }

        if (data == null) {
            throw noData();
        }
        if (data.resolution == null) {
            throw badRequest("Unknown resolution");
        }

        DeviceController dc = getDeviceController();
        switch (data.resolution) {
            case RETRY:
                dc.retryDownloads(getAuditSession());
                break;
            case IGNORE:
                dc.abandonFailedDownloads(getAuditSession());
                break;
            case DELETE:
                if (allowedActions.allowFactoryReset()) {
                    dc.cancelDownloads(getAuditSession());
                } else {
                    throw forbidden();
                }
                break;
            case FACTORY_RESET:
                if (allowedActions.allowFactoryReset()) {
                    dc.requestFactoryReset(false, getAuditSession());
                } else {
                    throw forbidden();
                }
                break;
            case FORCE_OFFLOAD:
                if (allowedActions.canForceOffloadFromUnverifiedDevice()) {
                    AuditUser auditUser = getAuditUser();
                    dc.requestForceOffload(auditUser == null ? "unknown" : auditUser.getUserName());
                } else {
                    throw forbidden();
                }
                break;
            default:
                throw badRequest("Unsupported resolution");
        }
    }

    // Subscription request that can also ask for an anonymous live-stream URL in each device
    // result.
    public static class DeviceSubscriptionAdto extends CreateSubscriptionRequestAdto {
        @Schema(
                description = "Include an anonymous video live stream URL with the device results."
        )
        public boolean includeAnonLink;
    }

    // Registers a feed subscription limited to this one device of any type and returns its id;
    // updates then arrive on the feed named by feedId. Anonymous links require VIEW_ANON_LINKS
    // before anything else is looked up.
    @POST
    @Path("subscribe")
    @PssPermissionRequired(anon = true, value = { PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED, PssPermission.VEHICLE_VIEW })
    @Operation(
            summary = "Creates a subscription via the websocket connection to include any updates to the state or details of the device.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Created the subscription to the device", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public CreateSubscriptionResponseAdto subscribe(DeviceSubscriptionAdto data) {
        if (data == null) {
            throw noData();
        }
        if (data.includeAnonLink && !hasPermission(PssPermission.VIEW_ANON_LINKS)) {
            throw forbidden("No permission to retrieve anon links");
        }
        getAllowedActions();
        DeviceController dc = getDeviceController();
        FeedController controller = getFeedController(data.feedId);
        DeviceStatusFilter filter = new DeviceStatusFilter(getClientBundle(), DeviceStatusFilter.DeviceType.ANY);
        filter.device = dc;
        if (data.includeAnonLink) {
            filter.includeAnonLink = true;
        }
        // The subscription is bound to the current silo, visit and client bundle, and to whether
        // the device's capabilities will fetch config.
        DeviceSubscription subscription = new DeviceSubscription(controller, true, filter, getCurrentSilo(), true, getVisit(), getLogic(), getClientBundle(), dc.getCapabilities().willFetchConfig());
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Sub-resource locator: live-stream paths are served by a new DeviceLiveViewResource for the
    // same device id.
    @Path("live-stream")
    public DeviceLiveViewResource getDeviceLiveViewResource() {
        return new DeviceLiveViewResource(getResourceContext(), did);
    }

    // Log file paths are served by a SupportLogFileResource, which is told whether the device is a
    // vehicle.
    @Path("/logfile")
    @Hidden
    public SupportLogFileResource getLogFile() {
        return new SupportLogFileResource(getResourceContext(), did, getDeviceController().isVehicle());
    }

    // Requested recording state passed straight to the recording calls below.
    public static class DeviceRecordAdto {
        public boolean record;
    }

    // Gives 403 when the caller cannot record live or when no live-stream recording manager
    // exists; otherwise the recording manager switches recording for this device.
    @Path("/liveRecord")
    @PUT
    @PssPermissionRequired({PssPermission.RECORDER_VIEW_LIVE_ALL, PssPermission.RECORDER_VIEW_LIVE_OWNED, PssPermission.RECORDER_VIEW_LIVE_SUPERVISED})
    @Operation(
            summary = "Toggles the device to start/stop recording whilst it is live streaming.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Toggled the recording on/off."),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public void toggleLiveRecord(DeviceRecordAdto data) {
        if (data == null) {
            throw noData();
        }
        if (!getAllowedActions().canRecordLive() || getLogic().deviceLogic().getLiveStreamRecordingManager() == null) {
            throw new WebApplicationException(FORBIDDEN);
        }
        getLogic().deviceLogic().getLiveStreamRecordingManager().toggleRecording(getDeviceController(), data.record);
    }

    // Sends the requested recording state straight to the device through the controller, audited
    // with the caller's session; it needs canRemoteControlRecording.
    @Path("/deviceRecord")
    @PUT
    @PssPermissionRequired({PssPermission.RECORDER_VIEW_LIVE_ALL, PssPermission.RECORDER_VIEW_LIVE_OWNED, PssPermission.RECORDER_VIEW_LIVE_SUPERVISED})
    @Hidden
    public void remoteRecordControlLiveRecord(DeviceRecordAdto data) {
        if (data == null) {
            throw noData();
        }
        if (!getAllowedActions().canRemoteControlRecording()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        getDeviceController().remoteControlToggleRecording(data.record, getAuditSession());
    }
    
    @Path("certs")
    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @Hidden
    public Response getCertificateChain() {
        throw new WebApplicationException(NOT_IMPLEMENTED);
    }

    // Resolves and vets the operator for a device assignment. Either an id or a non-empty name is
    // required. The user is resolved within the current silo and must be a single user, because
    // groups give errorOperatorIsGroup. The caller must be allowed to assign this operator before
    // the operator's own RECORDER_OPERATE permission is checked.
    public static PssUserOrGroup getDeviceAssignOperator(Logic logic, PssResource resource, DeviceAllowedActions allowedActions, UserNameAdto operatorAdto) {
        if (operatorAdto == null || (operatorAdto.id == null && StringUtil.isEmpty(operatorAdto.name))) {
            throw new PssWebApplicationException("errorNoOperatorNameGiven");
        }
        PssUserOrGroup operator = sanitizeUserOrGroupFromDto(logic, resource.getCurrentSilo(), operatorAdto, false, PssUserOrGroup.PssUserType.USER, "errorOperatorIsGroup");
        PssSubject operatorSubject = logic.userAndGroupLogic().getSubject(operator);
        if (!allowedActions.allowAssignOperator(operator)) {
            throw new PssWebApplicationException("errorNoPermissionToAssign", operator);
        }
        // check for permission with the ownership of the operator since the operator may not be same as the user who is assigning
        // e.g. a user assigning the device to a different user
        if (!logic.havePermission(operatorSubject, PssPermission.RECORDER_OPERATE)) {
            throw new PssWebApplicationException("errorCannotOperateDevice", operator);
        }
        return operator;
    }

    // Vehicle counterpart of getDeviceAssignOperator. There is no user-type restriction and no
    // allowed-actions check, and the operator needs VEHICLE_OPERATE instead of RECORDER_OPERATE.
    public static PssUserOrGroup getVehicleAssignOperator(Logic logic, PssResource resource, UserNameAdto operatorAdto) {
        if (operatorAdto == null || (operatorAdto.id == null && StringUtil.isEmpty(operatorAdto.name))) {
            throw new PssWebApplicationException("errorNoOperatorNameGiven");
        }
        PssUserOrGroup operator = sanitizeUserOrGroupFromDto(logic, resource.getCurrentSilo(), operatorAdto, false, null, null);
        PssSubject operatorSubject = logic.userAndGroupLogic().getSubject(operator);
        // check for permission with the ownership of the operator since the operator may not be same as the user who is assigning
        // e.g. a user assigning the device to a different user
        if (!logic.havePermission(operatorSubject, PssPermission.VEHICLE_OPERATE)) {
            throw new PssWebApplicationException("errorCannotOperateVehicle", operator);
        }
        return operator;
    }

    // The default owner is optional: a null DTO, or one with neither id nor name, gives null.
    // Otherwise it is resolved in the current silo with no type restriction and no permission
    // check.
    public static PssUserOrGroup getVehicleDefaultOwner(Logic logic, PssResource resource, UserNameAdto ownerAdto) {
        return ownerAdto == null || (ownerAdto.id == null && StringUtil.isEmpty(ownerAdto.name))
                ? null
                : sanitizeUserOrGroupFromDto(logic, resource.getCurrentSilo(), ownerAdto, false, null, null);
    }

    // Reports the device's latest geo fix. A hidden device or one with no stream availability
    // gives 404, and a missing live-stream recording manager gives 403. When no fix is known the
    // body is an empty JSON object with status 200.
    @Path("/liveLocation")
    @GET
    @PssPermissionRequired(anon = true)
    @Operation(
            summary = "Reports the current live location of of the device",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Reports the current live location of of the device", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = GeoLocationAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found"),
                    @ApiResponse(responseCode = "408", description = "Device fetch took longer than max allowed time.")
            }
    )
    public Response liveLocationRecord() {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        if (getLogic().deviceLogic().getLiveStreamRecordingManager() == null) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if (getDeviceController().getStreamAvailability() == DeviceStreamAvailability.NONE) {
            throw new WebApplicationException(NOT_FOUND);
        }
        // Return an empty json block if live location is currently undefined
        GeoFixEntryAdto currentGeoFix = getDeviceController().getCurrentGeoFix();
        return currentGeoFix == null ? Response.ok(new JsonObject()).build() : Response.ok(new GeoLocationAdto(currentGeoFix.lat, currentGeoFix.lng)).build();
    }

    // Streams the device's configuration fetched from the boundary service. The device needs a
    // live assigned device profile and, for vehicles, a live network profile, and the boundary
    // service must be ready. A non-empty password makes the file name end in .zip; with USB
    // transfer enabled, the public key and its metadata are then added next to configuration.xml.
    // The download is audited with a device or vehicle template.
    @Path("/download-config-file")
    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @PssPermissionRequired({PssPermission.DEVICE_CONFIG_DOWNLOAD, PssPermission.VEHICLE_CONFIG_DOWNLOAD})
    public Response downloadConfig(@QueryParam("password") String password) {
        DeviceController dc = getDeviceController();
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        if (!allowedActions.canDownloadConfig()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if (dc.getAssignedDeviceProfile() == null || dc.getAssignedDeviceProfile().isDeleted()) {
            throw new PssWebApplicationException("errorBoundaryServiceInvalidProfiles");
        }
        if (dc.isVehicle() && (dc.getAssignedVehicleNetworkProfile() == null || dc.getAssignedVehicleNetworkProfile().isDeleted())) {
            throw new PssWebApplicationException("errorBoundaryServiceInvalidProfiles");
        }
        if (!getLogic().gridLogic().coreLogic().activeCoreLogic().hasReadyBoundaryService()) {
            throw new PssWebApplicationException("errorBoundaryServiceNotStarted");
        }

        BoundaryServiceClient boundaryServiceClient = getLogic().gridLogic().coreLogic().getBoundaryService().getClient();
        try {
            HttpUtil.InputStreamWithLength configResponse = boundaryServiceClient.downloadDeviceConfiguration(dc.getId());
            String responseFileName = buildDeviceConfigDownloadFileName(dc.getDisplayId(), StringUtil.isNotEmpty(password));
            DeviceConfigDownloadEntityBuilder entityBuilder = new DeviceConfigDownloadEntityBuilder(password);
            entityBuilder.addInput("configuration.xml", configResponse);
            // Without a password no key files are added, even when USB transfer is enabled.
            if (StringUtil.isNotEmpty(password) && getLogic().usbTransferLogic().isEnabled()) {
                EcmPublicKeyAdto publicKeyAdto = getLogic().usbTransferLogic().getPublicKey();
                entityBuilder.addStringInput("elPublicKey.pem", publicKeyAdto.publicKey);
                final String metadataString = MetadataGsonBuilder.createSimpleGson().toJson(publicKeyAdto.metadata);
                entityBuilder.addStringInput("elPublicKey.json", metadataString);
            }
            return createFileDownloadResponseWithAuditEntry(
                    entityBuilder.build(),
                    responseFileName,
                    AuditEntryBuilder.create(getAuditSession())
                            .withSafeAffectedDevice(dc.getDevice())
                            .withAffectedUserOrGroup(getAuditUser())
                            .withLocation(dc.getAuditLocation()),
                    dc.isVehicle() ? AuditTemplateType.VEHICLE_CONFIG_DOWNLOAD : AuditTemplateType.DEVICE_CONFIG_DOWNLOAD,
                    responseFileName);
        } catch (Exception e) {
            // Any failure is logged. PssWebApplicationException is rethrown as is, so its error
            // key reaches the client; anything else is wrapped under
            // errorBoundaryServiceConfigDownload with the original message.
            LOG.error(e, "Unable to retrieve device configuration: " + e.getMessage());
            throw (e instanceof PssWebApplicationException)
                    ? (PssWebApplicationException) e
                    : new PssWebApplicationException("errorBoundaryServiceConfigDownload", e.getMessage());
        }
    }

    // Example: display id "A12" gives "A12-config.zip" when zip is true and "A12-config.xml"
    // otherwise.
    private static String buildDeviceConfigDownloadFileName(String deviceDisplayName, boolean zip) {
        return String.format("%s-config.%s", deviceDisplayName, zip ? "zip" : "xml");
    }

    // Asks the device for a state capture, audited with the caller's session. The checks run as
    // visibility (404), permission (403), then availability.
    @Path("/state-capture")
    @POST
    @PssPermissionRequired({PssPermission.DEVICE_REQUEST_STATE_CAPTURE, PssPermission.VEHICLE_REQUEST_STATE_CAPTURE})
    public void requestStateCapture() {
        DeviceController dc = getDeviceController();
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw new WebApplicationException(NOT_FOUND);
        }
        if (!allowedActions.allowRequestStateCapture()) {
            throw new WebApplicationException(FORBIDDEN);
        }
        if (!allowedActions.canRequestStateCapture()) {
            throw new PssWebApplicationException("errorDeviceRequestStateCaptureUnavailable");
        }

        dc.requestStateCapture(getAuditSession());
    }

    // Async: validateRatfAllowed either throws or resumes the response with an error and returns
    // false. On success the interval future resumes it with the intervals, or with
    // errorRatfIntervalsFailure when the future fails. A null request is passed, so validation
    // failures are not audited for this query.
    @Path("/ratf-intervals")
    @GET
    @PssPermissionRequired({PssPermission.RECORDER_REQUEST_RATF_ALL, PssPermission.RECORDER_REQUEST_RATF_OWN, PssPermission.RECORDER_REQUEST_RATF_SUPERVISED, PssPermission.VEHICLE_REQUEST_RATF_ALL})
    public void requestRatfIntervals(@Suspended AsyncResponse response) {
        DeviceController dc = getDeviceController();

        if (!validateRatfAllowed(dc, response, null)) {
            return;
        }
        dc.getExternalAgentController().getRatfIntervals().thenAccept((List<RatfIntervalAdto> fut) -> {
            response.resume(new RatfResponseAtdo(null, fut, null));
        }).exceptionally((Throwable e) -> {
            response.resume(new RatfResponseAtdo("errorRatfIntervalsFailure", null, null));
            return null;
        });
    }

    // Async RATF creation. The audit session and logic are captured into locals so that the
    // callbacks use the values read on the request thread. Success logs an audit entry with the
    // returned REID and answers with one interval echoing the requested start and end. Failure
    // logs a fail entry and answers with errorRatfCreateFailure.
    @Path("/ratf")
    @POST
    @PssPermissionRequired({PssPermission.RECORDER_REQUEST_RATF_ALL, PssPermission.RECORDER_REQUEST_RATF_OWN, PssPermission.RECORDER_REQUEST_RATF_SUPERVISED, PssPermission.VEHICLE_REQUEST_RATF_ALL})
    public void requestRatf(@Suspended AsyncResponse response, RatfCreateRequestAdto request) {
        DeviceController dc = getDeviceController();

        if (!validateRatfAllowed(dc, response, request)) {
            return;
        }

        AuditSession session = getAuditSession();
        Logic logic = getLogic();
        dc.getExternalAgentController().ratfCreate(request.start, request.end).thenAccept((RatfCommandResponseAdto fut) -> {
            logic.log(AuditLog.deviceEvent(AuditEntry.EventType.RATF_CREATE_EVENT, session, dc.getDevice(), null, String.format("Successful RATF Create request with start time %s, end time %s and resulting REID %s", request.start, request.end, fut.reid), dc.getAuditLocation()));
            response.resume(new RatfResponseAtdo(null, List.of(new RatfIntervalAdto(request.start, request.end)), fut.reid));
        }).exceptionally((Throwable e) -> {
            logic.log(AuditLog.deviceEvent(AuditEntry.EventType.RATF_CREATE_EVENT_FAIL, session, dc.getDevice(), null, String.format("Unsuccessful RATF Create request with start time %s and end time %s", request.start, request.end), dc.getAuditLocation()));
            response.resume(new RatfResponseAtdo("errorRatfCreateFailure", null, null));
            return null;
        });
    }

    // Visibility and permission failures throw. When RATF is allowed but not possible, the first
    // matching reason is reported, in this order: not connected, a V700 or SVX not docked, not
    // capable, not enabled, or a logged generic fallback. Each reason is audited only for create
    // requests and resumes the response. False tells the caller the response has already been
    // resumed.
    private boolean validateRatfAllowed(DeviceController dc, AsyncResponse response, RatfCreateRequestAdto request) {
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw notFound();
        }
        if (!allowedActions.allowRatf()) {
            throw forbidden();
        }
        if (!allowedActions.canRatf()) {
            if (!dc.isConnected()) {
                auditRatfFailIfCreateRequest(request, "Device not connected");
                response.resume(new RatfResponseAtdo("errorRatfNotConnected", null, null));
            } else if ((dc.getAuditDeviceType() == AuditDeviceType.V700 || dc.getAuditDeviceType() == AuditDeviceType.SVX) && !dc.isDocked()) {
                auditRatfFailIfCreateRequest(request, "Device not docked");
                response.resume(new RatfResponseAtdo("errorRatfNotDocked", null, null));
            } else if (!dc.getCapabilities().supportRatf()) {
                auditRatfFailIfCreateRequest(request, "RATF not supported");
                response.resume(new RatfResponseAtdo("errorRatfNotCapable", null, null));
            } else if (!dc.isRatfEnabled()) {
                auditRatfFailIfCreateRequest(request, "RATF not enabled");
                response.resume(new RatfResponseAtdo("errorRatfNotEnabled", null, null));
            } else {
                LOG.warn("RATF allowed but not currently possible, unknown reason.");
                auditRatfFailIfCreateRequest(request, "RATF not supported (unknown reason)");
                response.resume(new RatfResponseAtdo("errorRatfNotCapable", null, null));
            }
            return false;
        }
        return true;
    }

    // Returns the Wi-Fi profiles usable for eSIM provisioning. allowEsimProvision failing gives
    // 403, while canEsimProvision failing gives an error key describing the device state.
    @GET
    @Path("esimProvisionOptions")
    @PssPermissionRequired( { PssPermission.ESIM_PROVISION })
    @Operation(
            summary = "Fetches the default eSIM provision options for this device.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Fetched the eSIM provision options.", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = ProvisionESimOptionsAdto.class)) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "404", description = "Device with this ID was not found")
            }
    )
    public ProvisionESimOptionsAdto getEsimProvisionOptions() {
        DeviceAllowedActions allowedActions = getAllowedActions();

        if (!allowedActions.allowEsimProvision()) {
            throw forbidden();
        }
        if (!allowedActions.canEsimProvision()) {
            throw new PssWebApplicationException("errorDeviceESimProvisionUnable");
        }

        return getEsimProvisionOptions(this);
    }

    // Reuses the Wi-Fi listing helper with a throwaway options object, filtered to profiles
    // suitable for eSIM provisioning, so the default profile is included only when it is suitable
    // itself.
    public static ProvisionESimOptionsAdto getEsimProvisionOptions(PssResource resource) {
        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            AssignDeviceOptionsAdto options = new AssignDeviceOptionsAdto();
            getAvailableWifiProfiles(ctxt, resource.getLogic().getDefaultWifiProfile(), options, WifiProfile::isSuitableForEsimProvisioning);
            return ProvisionESimOptionsAdto.of(options.wifiProfiles, options.defaultWifiProfile);
        }
    }

    // networkProfileId is the database id of the Wi-Fi profile used to provision the eSIM.
    public static class ProvisionEsimAdto {
        public Long networkProfileId;
    }

    // Body checks run before the permission checks, so a missing profile id gives 400 even to
    // unauthorised callers. The profile must exist and be suitable for eSIM provisioning, and the
    // read context closes before provisioning starts.
    @Path("provisionEsim")
    @POST
    @PssPermissionRequired( { PssPermission.ESIM_PROVISION })
    public void provisionEsim(ProvisionEsimAdto data) {
        if (data == null) {
            throw noData();
        }
        if (data.networkProfileId == null) {
            throw badRequest("WiFi profile required to provision device for eSIM");
        }
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.allowEsimProvision()) {
            throw forbidden();
        }
        if (!allowedActions.canEsimProvision()) {
            throw new PssWebApplicationException("errorDeviceESimProvisionUnable");
        }

        DeviceController deviceController = getDeviceController();
        final WifiProfile wifiProfile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            wifiProfile = ctxt.db.wifiProfiles.get(data.networkProfileId);
            if (wifiProfile == null) {
                throw badRequest("WiFi profile not found");
            }
            if (!wifiProfile.isSuitableForEsimProvisioning()) {
                throw badRequest("WiFi profile has no networks");
            }
        }
        deviceController.provisionEsim(wifiProfile);
    }

    // Builds a configuration QR code for a visible vehicle. Missing or deleted device or network
    // profiles are logged and reported as the QR generation failure error. A generation exception
    // is not thrown; it is returned as errorCode in a 200 response, with qrcode left unset.
    @Path("/download-config-qr-code")
    @POST
    @PssPermissionRequired( { PssPermission.VEHICLE_CONFIG_DOWNLOAD })
    @Operation(
            summary = "Generates a QR code for the given device.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "QR code created.", content = { @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DeviceConfigQRCodeResponseAdto.class)))}),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "404", description = "Feature not available"),
            }
    )
    public DeviceConfigQRCodeResponseAdto downloadDeviceConfigurationQRCode() {
        DeviceController dc = getDeviceController();
        DeviceAllowedActions allowedActions = getAllowedActions();
        if (!allowedActions.isVisible()) {
            throw notFound();
        }
        if (!dc.isVehicle()) {
            throw badRequest("Given device is not a vehicle");
        }
        if (dc.getAssignedDeviceProfile() == null || dc.getAssignedDeviceProfile().isDeleted()) {
            LOG.error("No assigned device profile found for the device %s", did);
            throw new PssWebApplicationException(M500EConfigGenerationException.M500EConfigGenerationExceptionReason.QR_CODE_GENERATION_FAILURE.getErrorType());
        }
        if (dc.getAssignedVehicleNetworkProfile() == null || dc.getAssignedVehicleNetworkProfile().isDeleted()) {
            LOG.error("No assigned vehicle network profile found for the device %s", did);
            throw new PssWebApplicationException(M500EConfigGenerationException.M500EConfigGenerationExceptionReason.QR_CODE_GENERATION_FAILURE.getErrorType());
        }

        DeviceConfigQRCodeResponseAdto qrCodeResponse = new DeviceConfigQRCodeResponseAdto();
        try {
            // Generation is requested for a list holding only this device's id, audited with the
            // caller's session.
            qrCodeResponse.qrcode = getLogic().deviceLogic().generateM500EConfigurationQRCode(List.of(did), getAuditSession());
        } catch (M500EConfigGenerationException e) {
            qrCodeResponse.errorCode = e.getExceptionReason();
        }
        return qrCodeResponse;
    }

    // Writes a RATF failure audit entry with the given reason only for create requests; interval
    // queries pass null and leave no entry.
    private void auditRatfFailIfCreateRequest(RatfCreateRequestAdto request, String reason) {
        if (request != null) {
            DeviceController dc = getDeviceController();
            getLogic().log(AuditLog.deviceEvent(AuditEntry.EventType.RATF_CREATE_EVENT_FAIL, getAuditSession(), dc.getDevice(), null, String.format("Unsuccessful RATF Create request with start time %s and end time %s: %s", request.start, request.end, reason), dc.getAuditLocation()));
        }
    }
}
