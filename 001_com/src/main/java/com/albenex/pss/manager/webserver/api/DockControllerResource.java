/*
 * Serves the REST endpoints for one dock controller, identified by the did taken from the request
 * path. Every endpoint first resolves the controller through getController, which caches it in the
 * dockController field and answers 404 when it is missing or invisible. Most then build a
 * DockControllerAllowedActions for the visit. An allow* check that fails gives 403, and a can*
 * check that fails gives 400 or a specific error key. The work is then handed to the dock
 * controller logic with the caller's audit session. Reader sharing, upgrade image selection and
 * device settings add their own validation before delegating.
 */
package com.albenex.pss.manager.webserver.api;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController.Mode;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerExternalAgentController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerUpgradeError;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerBasEnableAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerDeviceSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerRfidConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DockTestConnectionAdto;
import com.albenex.pss.manager.webserver.api.dto.UpgradeRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.feed.DockControllerSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The class-level permission applies to every endpoint, and individual methods add stricter ones.
 * A new instance is built per request for a single did, so the cached controller lives only as
 * long as one call.
 */
@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_VIEW)
public class DockControllerResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();
	/**
	 * Raw id from the path. It is not checked until getController looks it up, and it is compared
	 * as-is against other controllers' reader sources.
	 */
	private final String did;
	/**
	 * Stays null until the first getController call. Several methods read this field directly,
	 * which only works because getAllowedActions has already filled it earlier in the same call.
	 */
	private DockControllerController dockController;

	/**
	 * The constructor does no lookup, so an unknown did surfaces as 404 only when an endpoint
	 * first touches the controller.
	 */
	public DockControllerResource(PssResourceContext ctxt, String did) {
		super(ctxt);
		this.did = did;
	}

	@GET
	public DockControllerAdto getDockController() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		VdsSiteBandwidthRule bandwidthRule = getController().getBandwidthRule();
		// A controller with no bandwidth rule yields a null rule in the DTO rather than an error.
		BandwidthRuleAdto bandwidthRuleAdto = bandwidthRule != null ? new BandwidthRuleAdto(bandwidthRule, false)
				: null;
		String getRfidReaderFrom = getController().getRfidReaderFromShortId();
		// Only the offload-defaults custom field is included, filtered as in
		// createOffloadDefaultsAdtos below.
		var offloadDefaultsAdto = createOffloadDefaultsAdtos(getController(), allowedActions, getLogic(), getVisit());
		return new DockControllerAdto(getController(), allowedActions.asString(), bandwidthRuleAdto, getRfidReaderFrom,
				getClientBundle(), offloadDefaultsAdto);
	}

	@DELETE
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_DELETE)
	public void deleteDockController() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		// allowDelete reflects what the visitor may do and maps to 403. canDelete reflects whether
		// the controller's state permits deletion and maps to 400.
		if (!allowedActions.allowDelete()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		if (!allowedActions.canDelete()) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		// validate that we are not deleting a DC that has dependencies from another DC
		DockControllerLogic logic = getLogic().dockControllerLogic();
		// Looks for any other non-forgotten controller whose reader source is this did. For
		// example, if controller B borrows its RFID reader from A, deleting A fails with A's and
		// B's short ids. The first filter skips this controller itself.
		var anotherDcDoingAssignmentForTheDcToBeDeleted = logic.getAllDockControllers().stream()
				.filter(dc -> !dc.getDid().equals(did))
				.filter(dc -> Objects.nonNull(dc.getDockController().getUseRfidReaderFrom()))
				.filter(dc -> Objects.equals(did, dc.getDockController().getUseRfidReaderFrom()))
				.filter(dc -> !dc.getDockController().getDeleted().isForgotten())
				.map(DockControllerController::getShortId)
				.findFirst();
		if (anotherDcDoingAssignmentForTheDcToBeDeleted.isPresent()) {
			// The dockController field is non-null here because getAllowedActions already called
			// getController.
			throw new PssWebApplicationException("dockControllerCannotDeleteDependencyWarning", dockController.getShortId(), anotherDcDoingAssignmentForTheDcToBeDeleted.get());
		}
		logic.delete(getController(), getAuditSession());
	}

	@POST
	@Path("subscribe")
	public CreateSubscriptionResponseAdto subscribe(DockControllersResource.DockControllersSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}
		FeedController controller = getFeedController(data.feedId);
		DockControllerStatusFilter filter = new DockControllerStatusFilter();
		// The filter is limited to this controller's did, so the subscription only carries its
		// updates.
		filter.did = getController().getDid();
		DockControllerSubscription subscription;
		subscription = new DockControllerSubscription(controller, true, filter, getVisit(), getLogic(), data.frozen);
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	@POST
	@Path("configure")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	public void configureDockController(DockControllerConfigurationAdto adto) {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		// Same pattern as delete: a permission failure gives 403, and a state failure gives 400.
		if (!allowedActions.allowConfigure()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		if (!allowedActions.canConfigure()) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		try {
			// If the auth key is marked as no change, copy in the previous auth key if
			// present.
			if (adto.network != null && adto.network.auth != null) {
				NetworkAuthAdto auth = adto.network.auth;
				// The placeholder means the client did not resend the secret. The stored key is
				// copied in only when a stored configuration with network auth exists.
				if (StringUtil.areEqual(auth.keyText, "-(noChange)-")) {
					DockControllerController controller = getController();
					DockControllerConfiguration dcc = controller.getConfiguration();
					if (dcc != null && dcc.networkAuth != null) {
						auth.keyText = dcc.networkAuth.keyText;
					}
				}
				// Validation runs after the placeholder substitution, so for PEAP MSCHAPv2 the key
				// actually being saved is the one checked.
				if (auth.security == WifiSecurity.wpa2_peap_mschapv2) {
					WifiKey.validate(auth.security, auth.keyText, auth.identity);
				}
			}
			DockControllerConfiguration configuration = DockControllerConfiguration.fromAdto(adto);
			getLogic().dockControllerLogic().configureDockController(did, configuration, getAuditSession());
		} catch (DockControllerLogic.DockControllerApiKeyCreationPermissionDeniedException e) {
			throw new WebApplicationException(FORBIDDEN);
		} catch (Exception e) {
			LOG.error(e, "Failed to configure DockController");
			throw new PssWebApplicationException("errorDockControllerConfigFailed");
		}
	}

	@GET
	@Path("templateConfiguration")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	public DockControllerConfigurationAdto getConfiguration() {
		// Builds a configuration template for the edit form. Missing parts are filled with
		// defaults instead of returning null.
		DockControllerController controller = getController();
		DockControllerConfiguration dcc = controller.getConfiguration();
		if (dcc == null) {
			// Create an empty config based on the DC short id, or its serial if there is none
			dcc = new DockControllerConfiguration(StringUtil.defaultIfEmpty(controller.getShortId(), controller.getSerial()),
					null, null, null, null, null);
		}
		if (dcc.getAgentConfiguration() == null) {
			// Agent defaults come from the device server URI. When that URI has no explicit port,
			// getPort returns -1 and the default port for the scheme comes from UriUtil, for
			// example the SSL default when the scheme is https.
			URI serverUri = URI.create(getLogic().getWebServerController().getDeviceServerUri(""));
			boolean ssl = "https".equalsIgnoreCase(serverUri.getScheme());
			int port = serverUri.getPort() <= 0 ? UriUtil.getDefaultHttpPort(ssl) : serverUri.getPort();
			AgentConfiguration agc = new AgentConfiguration(serverUri.getHost(), port, ssl, null, null, null);
			// The rebuilt configuration keeps the short id, static network options and network
			// auth, and passes null for the remaining arguments.
			dcc = new DockControllerConfiguration(dcc.getShortId(), dcc.getStaticNetworkOptions(), agc, null, dcc.networkAuth, null);
		}
		// The BAS flag comes from the controller, not from the stored configuration.
		return new DockControllerConfigurationAdto(dcc, controller.getBasEnabled());
	}

	@POST
	@Path("restart")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	public void restartDockController() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowRestart()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		// When a restart is not possible, the most specific reason is chosen in order: not
		// connected, then still in OPEN mode, then a generic failure.
		if (!allowedActions.canRestart()) {
			DockControllerController controller = getController();
			if (!controller.isConnected()) {
				throw new PssWebApplicationException("errorDockControllerIsNotConnected");
			} else if (controller.getMode() == Mode.OPEN) {
				throw new PssWebApplicationException("errorDockControllerIsNotConfigured");
			} else {
				throw new PssWebApplicationException("errorFailedToRestartDockController");
			}
		}
		getLogic().dockControllerLogic().restartDockController(did, getAuditSession());
	}

	@GET
	@Path("downloadLogs")
	public Response downloadLogs() {
		// Beyond the class-level view permission, only the allowed actions gate this download.
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowDownloadLogs()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		if (!allowedActions.canDownloadLogs()) {
			throw new PssWebApplicationException("errorDownloadingFile");
		}
		// The lambda runs when the response body is written. It opens the log stream at that
		// point, copies it in 8192-byte chunks, and closes it through try-with-resources.
		return createFileDownloadResponseWithAuditTemplateAndParams((StreamingOutput) output -> {
			try (InputStream is = getLogic().dockControllerLogic().getDockControllerLogs(did)) {
				IoUtil.copyInputStreamToOutputStream(is, output, 8192);
			}
		}, DockControllerController.getLogFileName(did), AuditTemplateType.DOCKCONTROLLER_LOG_DOWNLOADED,
				dockController.getSerial(), DockControllerController.getLogFileName(did));
	}

	@POST
	@PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
	@Path("upgrade")
	public void upgradeDevice(UpgradeRequestAdto data) {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowUpgrade()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		DockControllerController controller = getController();
		// The check order decides the message. Connection is checked first, then OPEN mode, then
		// upgrade support, and a generic error is used otherwise.
		if (!allowedActions.canUpgrade()) {
			if (!controller.isConnected()) {
				throw new PssWebApplicationException("errorDockControllerIsNotConnected");
			} else if (controller.getMode() == Mode.OPEN) {
				throw new PssWebApplicationException("errorDockControllerIsNotConfigured");
			} else if (!controller.isUpgradeSupported()) {
				throw new PssWebApplicationException("errorDockControllerUpgradeNotSupported");
			} else {
				throw new PssWebApplicationException("errorFailedToUpgradeDockController");
			}
		}
		// The body is checked only after permission and state, so those errors take precedence
		// over a missing request body.
		if (data == null) {
			throw noData();
		}

		// The requested image must be one of this controller's compatible images, matched by
		// comparing its id as a long.
		DeviceImage image = getCompatibleImages(controller).stream()
				.filter(img -> img.getId().longValue() == data.imageId)
				.findFirst().orElse(null);
		if (image != null) {
			// With auto-upgrade on, the default image for this hardware revision is compared with
			// the chosen image by bare software version. When isNewerFirmwareVersion holds, the
			// request is refused with the will-auto-upgrade error.
			if (getLogic().getSettings().isDcAutoUpgradeEnabled()) {
				var defaultDcImage = getLogic().dockControllerLogic().getDockControllerImageForRevision(controller.getHardwareRevision(), controller.getUpgradeExtraHwRevs());
				if (DeviceImageLogic.isNewerFirmwareVersion(defaultDcImage.getBareSoftwareVersion(), image.getBareSoftwareVersion())) {
					throw new PssWebApplicationException("errorDockControllerWillAutoUpgrade");
				}
			}
		} else {
			throw new PssWebApplicationException("errorDockControllerUpgradeNotCompatible");
		}
		DeviceImageFile deviceImageFile = DeviceImagesResource.getDeviceImageFile(getLogic(), data.imageId);

		// prevent upgrading to the version currently running
		PssFirmwareAdto currentFirmware = getController().getFirmware();
		// The running firmware's image uuid is compared with the file id. A match means the
		// controller already runs this image.
		if (currentFirmware != null && StringUtil.areEqual(currentFirmware.imgUuid, deviceImageFile.getId())) {
			throw new PssWebApplicationException("errorUpgradeImageAlreadyRunning");
		}

		try {
			getLogic().dockControllerLogic().requestUpgrade(did, deviceImageFile, getAuditSession());
		} catch (DockControllerUpgradeError.DockControllerUpgradeException e) {
			// The upgrade error is rendered in the client's bundle before it is returned.
			throw new PssWebApplicationException("errorDockControllerUpgrade", e.error.toString(getClientBundle()));
		}
	}

	@GET
	@Path("compatibleImages")
	@PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
	public List<DeviceImageAdto> getCompatibleImages() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowUpgrade()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		List<DeviceImageAdto> images;
		// One read-only context covers both the auto-upgrade lookup and the fallback scan below.
		// dockController was set by getAllowedActions just above.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// With auto-upgrade disabled, null is passed to each DTO conversion, so no image is
			// compared against a default.
			DeviceImage autoUpgradeImage = getLogic().settingsLogic().getSettings().isDcAutoUpgradeEnabled()
					? getLogic().dockControllerLogic().getDockControllerImageForRevision(
							dockController.getHardwareRevision(), dockController.getUpgradeExtraHwRevs())
					: null;
			images = getCompatibleImages(getController()).stream()
					.map(i -> DeviceImageAdto.fromImageCheckingAutoUpgrade(i, autoUpgradeImage))
					.collect(Collectors.toList());
			// An empty list is returned as-is unless the dock controller images include
			// after-crossgrade ones but no crossgrade one. For example, if only after-crossgrade
			// images exist, hasAfter is true and hasCrossgrade is false, so the special error is
			// thrown. Because of the else-if, an image counted as crossgrade is not also checked
			// for after-crossgrade.
			if (images.isEmpty()) {
				// we want to change the error message in case we don't have a corresponding cross-grade image
				boolean hasCrossgrade = false;
				boolean hasAfter = false;
				for (DeviceImage img : ctxt.db.deviceImages.getImages(false, DeviceImage.DeviceImageType.dock_controller, null)) {
					if (img.isCrossgrade()) {
						hasCrossgrade = true;
					} else if (img.isAfterCrossgrade()) {
						hasAfter = true;
					}
				}
				if (!hasCrossgrade && hasAfter) {
					throw new PssWebApplicationException("dockControllerUpgradeNoCrossgrade");
				}
			}
		}
		return images;
	}

	/**
	 * Returns an empty list when the hardware revision is empty. The LinkedHashSet drops an image
	 * returned by more than one platform type query while keeping the order in which the images
	 * were found.
	 */
	private List<DeviceImage> getCompatibleImages(DockControllerController dc) {
		String hwRevision = dc.getHardwareRevision();
		LinkedHashSet<DeviceImage> allImages = new LinkedHashSet<>();
		if (!StringUtil.isEmpty(hwRevision)) { // not upgradable if hwRev is empty
			List<String> upgradeExtraHwRevs = dc.getUpgradeExtraHwRevs();
			DeviceImageHwRequirements hwRequirements = new DeviceImageHwRequirements(hwRevision, upgradeExtraHwRevs);
			try (var ctxt = getLogic().getReadOnlyContext()) {
				// One query is made per platform type, each filtered by the revision and the extra
				// revisions.
				for (var type : DeviceImage.DOCK_PLATFORM_TYPES) {
					allImages.addAll(ctxt.db.deviceImages.getImages(false, type, hwRequirements));
				}
			}
		}
		return new ArrayList<>(allImages);
	}

	@PUT
	@Path("bandwidthRule")
	public void setBandwidthRule(BandwidthRuleConfigurationAdto adto) {
		if (adto == null) {
			throw noData();
		}
		DockControllerAllowedActions actions = getAllowedActions();
		if (!actions.allowManageBandwidthRule()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		VdsSiteBandwidthRule bandwidthRule = null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// A missing rule or rule id leaves bandwidthRule null, and null is what is passed on.
			// highPriority is passed either way.
			if (adto.bandwidthRule != null && adto.bandwidthRule.id != null) {
				bandwidthRule = ctxt.db.vdsSiteBandwidthRules.getById(adto.bandwidthRule.id);
			}
		}
		getController().setBandwidthRule(bandwidthRule, adto.highPriority, getAuditSession());
	}

	@PUT
	@Path("readerConfiguration")
	public void setReaderConfiguration(DockControllerRfidConfigAdto adto) {
		if (adto == null) {
			throw noData();
		}
		// Unlike most endpoints, this uses a single can* check and maps its failure to 403.
		if (!getAllowedActions().canManageTouchAssignReader()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		String useRfidReaderFrom = null;
		if (adto.useRfidReaderFrom != null) {
			// The requested source is resolved through sanitizeDockControllers as a one-element
			// list, and only its first result is used.
			DockController otherDc = sanitizeDockControllers(Collections.singletonList(adto.useRfidReaderFrom), true).get(0);
			if (otherDc.getDeleted().isForgotten()) {
				throw new PssWebApplicationException("dockControllerErrorDeleted", otherDc.getShortId());
			}
			useRfidReaderFrom = otherDc.getDid();

			// This local variable shadows the field but holds the controller's own did.
			String did = getController().getDid();
			// Keeps reader sharing one level deep. A controller that others already borrow from
			// cannot borrow itself, the source must not borrow its reader, and it must be local.
			for (DockControllerController dc : getLogic().dockControllerLogic().getAllDockControllers()) {
				if (did.equals(dc.getUseRfidReaderFrom())) {
					throw new PssWebApplicationException("dockControllerErrorRfidReaderDependency", dc.getShortId());
				}
				if (dc.getDid().equals(useRfidReaderFrom) && dc.getUseRfidReaderFrom() != null) {
					throw new PssWebApplicationException("dockControllerErrorRfidReaderDependency", dc.getShortId());
				}
				if (dc.getDid().equals(useRfidReaderFrom) && !dc.isLocal()) {
					throw new PssWebApplicationException("dockControllerErrorRfidReaderRemote");
				}
			}
		}
		// useRfidReaderFrom is null when the request named no source.
		getController().setRFIDConfig(useRfidReaderFrom, getAuditSession());
	}

	@PUT
	@Path("deviceSettings")
	public void setDeviceSettings(DockControllerDeviceSettingsAdto adto) {
		if (adto == null) {
			throw noData();
		}
		PssUserOrGroup autoChangeOwner;
		// A null or empty owner maps to the CLEAR_USER marker. Any other name must resolve to an
		// existing user or group, or the unknown-user error is thrown.
		if (adto.autoChangeOwner == null || adto.autoChangeOwner.isEmpty()) {
			autoChangeOwner = DockControllerStatusUpdate.CLEAR_USER;
		} else {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName(adto.autoChangeOwner, false);
				if (user == null) {
					throw new PssWebApplicationException("errorUnknownUserOrGroup", adto.autoChangeOwner);
				}
				autoChangeOwner = user;
			}
		}
		// The time zone is trimmed first, so an all-blank value becomes empty and skips
		// validation.
		adto.timeZone = StringUtil.trimToEmpty(adto.timeZone);
		if (!StringUtil.isEmpty(adto.timeZone)) {
			if (!TimeZoneLogic.isValidTimeZone(adto.timeZone)) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Invalid timezone").build());
			}
		}
		// Permission is checked after parsing, so an unknown owner or a bad time zone is reported
		// before 403.
		DockControllerAllowedActions actions = getAllowedActions();
		if (!actions.canManageDeviceSettings()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		// The change is audited before it is applied, so the current side still reflects the old
		// settings. A blank owner is passed as null to match a controller that has none.
		auditDeviceSettingsChanges(adto, StringUtil.trimToNull(adto.autoChangeOwner));
		// The way we can tell if offloadDefaults has been set is if the object is not null
		Map<CustomField, Variant> offloadDefaults = null;
		if (adto.offloadDefaults != null) {
			CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
			// The parsed values are keyed by custom field, using the media field set and this
			// controller's entity.
			offloadDefaults = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fieldSet, getController().getDockController(),
					adto.offloadDefaults, getVisit(), false);
		}
		// The adto passed here carries the trimmed time zone.
		getController().setDeviceSettings(adto, autoChangeOwner, offloadDefaults);
	}

	/**
	 * Builds the current and requested settings in the same DTO shape and audits their difference.
	 * An empty time zone shows as "Default time zone" on both sides, so blank compared with blank
	 * produces no change.
	 */
	void auditDeviceSettingsChanges(DockControllerDeviceSettingsAdto adto, String autoChangeOwner) {
		DockControllerController dc = getController();
		DockControllerDeviceSettingsAdto update = new DockControllerDeviceSettingsAdto(adto.useDefaultSettings,
				adto.touchAssignFullBatteryRequired, adto.touchAssignMinChargeTimeMinutes, autoChangeOwner,
				StringUtil.isEmpty(adto.timeZone) ? "Default time zone" : adto.timeZone, adto.offloadDefaults);
		DockControllerDeviceSettingsAdto current = new DockControllerDeviceSettingsAdto(dc.useDefaultDeviceSettings(),
				dc.getTouchAssignChargeCriteria().fullChargeRequired, dc.getTouchAssignChargeCriteria().minChargeTimeMins,
				dc.getAutoChangeOwner() != null ? dc.getAutoChangeOwner().getUsername() : null,
				StringUtil.isEmpty(dc.getTimeZone()) ? "Default time zone" : dc.getTimeZone(),
				createOffloadDefaultsAdtos(dc, getAllowedActions(), getLogic(), getVisit()));
		getLogic().auditLogic().auditDifference(current, update, getAuditSession(), AuditEntry.EventType.DOCKCONTROLLER_SETTINGS);
	}

	@POST
	@Path("enableBas")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLER_BAS_SETTINGS_EDIT)
	public void enableBasMode(DockControllerBasEnableAdto adto) {
		if (adto == null) {
			throw noData();
		}
		if (!getAllowedActions().canShowBasSettings()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		DockControllerController dc = getController();
		// Only OPEN mode is rejected here. Any other mode proceeds to the BAS update.
		if (dc.getMode().equals(Mode.OPEN)) {
			throw new PssWebApplicationException("errorDockControllerIsNotConfigured");
		}
		// BAS mode can only be enabled when the BAS feature is available
		getLogic().dockControllerLogic().updateBasEnable(dc, getAuditSession(), adto.enableBasMode && PssOptionalFeature.hasBas());
	}

	@POST
	@Path("testConnection")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	public void testConnection(@Suspended final AsyncResponse response, DockTestConnectionAdto adto) {
		// Every early exit resumes the async response with an exception and returns. The method
		// itself does not throw for these cases.
		if (adto == null) {
			response.resume(noData());
			return;
		}

		if (adto.host == null || adto.host.trim().isEmpty()) {
			response.resume(badRequest("Host is required"));
			return;
		}

		// The port must be present and between 1 and 65535 inclusive.
		if (adto.port == null || adto.port < 1 || adto.port > 65535) {
			response.resume(badRequest("Valid port (1-65535) is required"));
			return;
		}

		DockControllerController dc = getController();
		// The validator resumes the response itself, so this method only has to stop.
		if (!validateTestConnectionAllowed(dc, response)) {
			return;
		}

		// The session and logic are captured before the callbacks, because those may run after
		// this method has returned.
		final AuditSession session = getAuditSession();
		final Logic logic = getLogic();
		final String testUrl = String.format("%s://%s:%d", adto.ssl ? "https" : "http", adto.host.trim(), adto.port);
		dc.getAgent().sendTestConnection(adto.host.trim(), adto.port, adto.ssl)
			.thenAccept((Boolean testPassed) -> {
					logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCK_TEST_ADDRESS, session,
							String.format("Connection test to %s: %s",
									testUrl, testPassed ? "PASSED" : "FAILED"), dc.getSerial()));
					response.resume(testPassed);
			})
			.exceptionally((Throwable e) -> {
				logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCK_TEST_ADDRESS, session,
						String.format("Connection test to %s failed: %s",
								testUrl, e.getMessage()), dc.getSerial()));
				response.resume(false);
				return null;
			});
	}

	/**
	 * Checks run in this order: permission, then the controller being exactly CONFIGURED, then
	 * agent presence. Each failure resumes the response and returns false.
	 */
	private boolean validateTestConnectionAllowed(DockControllerController dc, AsyncResponse response) {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowConfigure()) {
			response.resume(new WebApplicationException(FORBIDDEN));
			return false;
		}

		// This requires CONFIGURED, which is stricter than the other endpoints, which only reject
		// OPEN.
		if (!dc.getMode().equals(Mode.CONFIGURED)) {
			response.resume(new PssWebApplicationException("errorDockControllerIsNotConfigured"));
			return false;
		}

		DockControllerExternalAgentController agent = dc.getAgent();
		if (agent == null) {
			response.resume(new PssWebApplicationException("errorDockControllerIsNotConnected"));
			return false;
		}
		return true;
	}

	/**
	 * A new instance is built on every call, so repeated calls within one request recompute the
	 * actions. An invisible result always gives 403.
	 */
	private DockControllerAllowedActions getAllowedActions() {
		DockControllerAllowedActions actions = new DockControllerAllowedActions(getController(), getVisit());
		if (!actions.isVisible()) {
			throw new WebApplicationException(FORBIDDEN);
		}
		return actions;
	}

	/**
	 * The lookup happens once per instance. A controller that exists but is invisible gives the
	 * same 404 as a missing one.
	 */
	private DockControllerController getController() {
		if (dockController == null) {
			dockController = getLogic().dockControllerLogic().findDockController(did);
			if (dockController == null || !dockController.isVisible()) {
				throw new WebApplicationException(NOT_FOUND);
			}
		}
		return dockController;
	}

	/**
	 * Public and static so other resources can reuse it. It returns an empty immutable list when
	 * no offload-defaults field is configured, and otherwise the media field DTOs whose name
	 * equals that field's name.
	 */
	public static List<CustomFieldAdto> createOffloadDefaultsAdtos(DockControllerController controller, DockControllerAllowedActions allowedActions, Logic logic, PssVisit visit) {
		CustomField offloadDefaultsField = logic.customFieldsLogic().getOffloadDefaultsField();
		if (offloadDefaultsField == null) {
			return List.of();
		}
		CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
		ArrayList<CustomFieldAdto> adtos = CustomFieldResourceUtil.createAdtos(controller.getDockController(), fieldSet,
				allowedActions, logic.getServerBundle(), new CFLocale(visit.getLocale(), logic.getSettings().getServerLocale()));
		// The stream's toList result is unmodifiable.
		return adtos.stream().filter(adto -> adto.name.equals(offloadDefaultsField.getName())).toList();
	}
}
