/*
 * Serves a REST sub-resource for device profiles: it reads, lists, creates, updates, soft-deletes,
 * reorders and exports them, and turns an imported JSON file into a preview DTO. Each write opens
 * an outer Hibernate context, checks the incoming DTO by device family against the profile's
 * stored configuration, records an audit entry, commits, and only then fires a
 * configuration-change event with the touched profiles. Read paths use a read-only context and
 * build DTOs through createAdto, which replaces stored companion-app passwords with the
 * "-(noChange)-" marker. On write, the clean* methods turn that marker back into the stored value,
 * so a password survives a round trip without ever being sent to the client.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.device.DeviceProfileAllowedActions;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAllowedConfigurations;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileBaseVehicleConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileExportAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500EConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto.DeviceProfileButtonAssignment;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto.ProgrammableButtonFunction;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto.ProgrammableButtonOperationMode;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileV700ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileWgBwcCommonProperties;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileWgConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonObject;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every endpoint needs DEVICE_PROFILES_VIEW at class level; methods that change data also carry
 * DEVICE_PROFILES_EDIT, and export carries DEVICE_PROFILE_EXPORT.
 */
@PssPermissionRequired(PssPermission.DEVICE_PROFILES_VIEW)
public class DeviceProfilesResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	public DeviceProfilesResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@Path("/{profileId:\\d+}")
	@GET
	public DeviceProfileAdto getProfile(@PathParam("profileId") long profileId) {
		// A read-only context is enough because nothing is modified; it is closed by
		// try-with-resources once the DTO has been built.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			DeviceProfile profile = ctxt.db.deviceProfiles.get(profileId);

			// Soft-deleted profiles still exist in the table with a deletion timestamp, so they
			// must be reported as 404 exactly like missing ids.
			if (profile == null || profile.isDeleted()) {
				throw new WebApplicationException(Status.NOT_FOUND);
			}

			// The single-profile view includes detail and the external-app flag from settings,
			// unlike the list view.
			return createAdto(profile, ctxt.db.deviceProfiles.isFamilyDefault(profile), true,
					getShowExternalAppConfig(), getAllowedActions(profile.getFamily()),
					getAllowedConfigurations(profile));
		}
	}

	@Path("/template")
	@GET
	public DeviceProfileAdto getTemplateProfile(@QueryParam("family") DeviceProfileFamily family) {
		// A missing family query parameter falls back to VB_400, so the endpoint always returns a
		// usable template.
		if (family == null) {
			family = DeviceProfileFamily.VB_400;
		}

		// Builds an unsaved default profile with an empty name, using the current event category
		// name from the custom-fields logic; it is never persisted here.
		DeviceProfile profile = DeviceProfile.createDefault("", family, getLogic().customFieldsLogic().getEventCategory().getName());
		return createAdto(profile, false, true, getShowExternalAppConfig(), getAllowedActions(family),
				getAllowedConfigurations(profile));
	}

	/** @deprecated @see getTemplateProfile */
	@Deprecated
	@Path("/templateAs")
	@POST
	public DeviceProfileAdto getTemplateAs(DeviceProfileAdto profileAdto,
			@QueryParam("family") DeviceProfileFamily family) {
		// The request body is not used; a null family maps to VB here, while getTemplateProfile
		// itself would map null to VB_400.
		return getTemplateProfile(family == null ? DeviceProfileFamily.VB : family);
	}

	@Path("/reorder")
	@POST
	@PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
	public void reorderProfiles(List<DeviceProfileNameAdto> profileOrder) {
		// Renumbers all profiles, listed or not, from 1 upward in one transaction. Example:
		// profiles 1..4 and body [3, 1] give 3→1 and 1→2, then 2 and 4 take 3 and 4 in HashMap
		// iteration order.
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			List<DeviceProfile> changed = new ArrayList<>();
			int priority = 1;

			HashMap<Long, DeviceProfile> profilesById = new HashMap<>();
			for (DeviceProfile profile : ctxt.db.deviceProfiles.findAll()) {
				profilesById.put(profile.getId(), profile);
			}

			for (DeviceProfileNameAdto adto : profileOrder) {
				// Removing from the map, not just reading, means a duplicate id in the body finds
				// null the second time and is skipped, so no profile gets two priorities.
				DeviceProfile dp = profilesById.remove(Long.valueOf(adto.id));
				// Because of short-circuit evaluation, priority++ runs only when the id matched,
				// so unknown or duplicate ids leave no gaps in the numbering.
				if (dp != null && dp.updatePriority(priority++)) {
					changed.add(dp);
				}
			}

			// Profiles missing from the request keep no particular order among themselves, since
			// HashMap iteration order is unspecified.
			for (DeviceProfile profile : profilesById.values()) {
				if (profile.updatePriority(priority++)) {
					changed.add(profile);
				}
			}

			// The event is fired only after the commit so listeners see the committed priorities;
			// only profiles whose updatePriority returned true are sent.
			ctxt.commit();
			fireConfigurationChanged(changed);
		}
	}

	@Path("/{profileId:\\d+}")
	@PUT
	@PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
	public DeviceProfileAdto updateProfile(@PathParam("profileId") long profileId,
			DeviceProfileAdto profileAdto) {
		// A null body is rejected before any database context is opened.
		if (profileAdto == null) {
			throw badRequest("No configuration");
		}

		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			DeviceProfile profile = ctxt.db.deviceProfiles.get(profileId);

			if (profile == null || profile.isDeleted()) {
				throw new WebApplicationException(Status.NOT_FOUND);
			}
			// check if profile with the name exists already
			for (DeviceProfile p : ctxt.db.deviceProfiles.getProfilesByFamily(profileAdto.family)) {
				if (p.getName().equals(profileAdto.name) &&
						!p.getId().equals(profileAdto.id)) {
					throw new PssWebApplicationException("settingsGroupDeviceProfileNameDuplicateError");
				}
			}
			// Takes a snapshot before mutation so auditDifference can compare old and new state;
			// without the clone both arguments would be the same mutated entity.
			DeviceProfile currentProfile = profile.clone();
			updateProfileFromAdto(profile, profileAdto);

			getLogic().auditLogic().auditDifference(currentProfile, profile, getAuditSession(),
					EventType.DEVICE_PROFILE_UPDATED);

			// The DTO is built before the commit while the context is still open, from the
			// already-updated entity.
			DeviceProfileAdto result = createAdto(profile, ctxt.db.deviceProfiles.isFamilyDefault(profile), true,
					getShowExternalAppConfig(), getAllowedActions(profile.getFamily()),
					getAllowedConfigurations(profile));

			ctxt.commit();
			fireConfigurationChanged(List.of(profile));

			return result;
		}
	}

	@Path("/{profileId:\\d+}")
	@DELETE
	@PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
	public void deleteProfile(@PathParam("profileId") long profileId) {
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			DeviceProfile profile = ctxt.db.deviceProfiles.get(profileId);

			if (profile == null || profile.isDeleted()) {
				throw new WebApplicationException(Status.NOT_FOUND);
			}

			// The family default cannot be deleted; this is reported with an explicit 400 body
			// rather than a localized key.
			if (ctxt.db.deviceProfiles.isFamilyDefault(profile)) {
				throw new WebApplicationException(
						Response.status(Status.BAD_REQUEST)
								.entity("Cannot delete the family default profile")
								.build());
			}

			// Deletion is soft: the global version is bumped and a timestamp set, so the row stays
			// and later reads treat it as not found.
			profile.incrementGlobalVersion();
			profile.setDeletionTimeStamp(new Date());
			getLogic().log(AuditLog.event(getAuditSession(), EventType.DEVICE_PROFILE_DELETED,
					String.format("Deleted device profile \"%s\"", profile.getName())));

			ctxt.commit();
			fireConfigurationChanged(List.of(profile));
		}
	}

	@POST
	@PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
	public DeviceProfileAdto createProfile(DeviceProfileAdto profileAdto) {
		if (profileAdto == null) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}

		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			// A fresh entity has no stored configuration, so the per-family validators compare
			// against a default-constructed config for that family.
			DeviceProfile profile = new DeviceProfile();
			profile.setFamily(profileAdto.family);

			List<DeviceProfile> otherProfiles = ctxt.db.deviceProfiles.getProfilesByFamily(profileAdto.family);

			// The new profile goes after every existing one in its family: its priority is the
			// largest existing priority plus one, or 1 if the family is empty. Example: existing
			// priorities 1, 4 and 2 give 5.
			int priority = 1;
			for (DeviceProfile p : otherProfiles) {
				// check if profile with the name exists already
				if (p.getName().equals(profileAdto.name)) {
					throw new PssWebApplicationException("settingsGroupDeviceProfileNameDuplicateError");
				}
				priority = Math.max(priority, p.getPriority() + 1);
			}
			updateProfileFromAdto(profile, profileAdto);
			profile.setPriority(priority);

			// A null old state makes the audit record the full new profile as a creation.
			getLogic().auditLogic().auditDifference(null, profile, getAuditSession(),
					EventType.DEVICE_PROFILE_CREATED);

			// Saved before the commit so the entity gets its id, which fireConfigurationChanged
			// uses as the map key.
			ctxt.db.deviceProfiles.save(profile);

			ctxt.commit();
			fireConfigurationChanged(List.of(profile));

			// The new profile counts as family default only when its family had no profiles before
			// it.
			return createAdto(profile, otherProfiles.isEmpty(), true,
					getShowExternalAppConfig(), getAllowedActions(profile.getFamily()),
					getAllowedConfigurations(profile));
		}
	}

	@GET
	@PssPermissionRequired({ PssPermission.DEVICE_PROFILES_VIEW, PssPermission.ROLES_EDIT })
	public List<DeviceProfileAdto> getProfileList() {
		// Each family's default is taken to be the first profile of that family met in findAll's
		// order; later ones of the same family are not defaults.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			Set<DeviceProfileFamily> defaults = new HashSet<>();
			ArrayList<DeviceProfileAdto> result = new ArrayList<>();

			for (DeviceProfile profile : ctxt.db.deviceProfiles.findAll()) {
				// List entries omit detail and the external-app settings, keeping the list payload
				// small.
				DeviceProfileAdto adto = createAdto(profile, !defaults.contains(profile.getFamily()), false,
						false, getAllowedActions(profile.getFamily()),
						getAllowedConfigurations(profile));

				result.add(adto);
				defaults.add(profile.getFamily());
			}

			return result;
		}
	}

	@Path("/{profileId:\\d+}/export")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@PssPermissionRequired(PssPermission.DEVICE_PROFILE_EXPORT)
	@GET
	public Response exportProfile(@PathParam("profileId") long profileId) {
		DeviceProfile profile;

		// The entity is read inside the context but used after it closes, so only its
		// already-loaded name and configuration are touched below.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			profile = ctxt.db.deviceProfiles.get(profileId);
		}
		if (profile == null || profile.isDeleted()) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}

		// The file name carries the time as hours, minutes and seconds, then day, month and year,
		// so exports of the same profile get different names.
		DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
		Date date = new Date();
		// Spaces become hyphens and the name is lower-cased in the client's locale before being
		// made file-name safe. Example: "Patrol Unit" becomes "patrol-unit", giving
		// "device-profile-patrol-unit-<time>.json".
		String profileName = StringUtil.toSafeFileName(profile.getName().replace(' ', '-')
				.toLowerCase(getClientBundle().getLocale()));
		String fileName = "device-profile-" + profileName +
				"-" + dateFormat.format(date) + ".json";

		DeviceProfileExportAdto adto = new DeviceProfileExportAdto(profile);
		// Pretty-printed JSON, encoded as UTF-8, is what the user downloads and can later post
		// back to the import endpoint.
		byte[] data = StringUtil.toUtf8(MetadataGsonBuilder.createPrettyWebApiGson(true).toJson(adto));

		return createFileDownloadResponseWithAuditTemplateAndParams(data, fileName,
				AuditTemplateType.DEVICE_PROFILE_EXPORTED, profile.getName(), fileName);
	}

	@Path("import")
	@POST
	public DeviceProfileAdto importProfile(JsonObject json) {
		try {
			DeviceProfileExportAdto exportAdto = MetadataGsonBuilder.createWebApiGson(false)
					.fromJson(json, DeviceProfileExportAdto.class);
			if (exportAdto == null) {
				throw new Exception("No JSON object inside imported device profile");
			}

			DeviceProfileFamily family = exportAdto.family;

			// Legacy files either carry the legacy purpose constant or have no purpose but do have
			// a family; for these the file itself holds the family's settings.
			if (StringUtil.areEqual(exportAdto.importPurpose, DeviceProfileExportAdto.IMPORT_PURPOSE_PRE_15_2) || exportAdto.importPurpose == null && family != null) {
				// A legacy file without a configuration object is wrapped: the overrides are
				// lifted from the top level and a deep copy of the whole object is placed under
				// the family name, matching the shape fromObject expects.
				if (exportAdto.configuration == null && family != null) {
					JsonObject configObject = new JsonObject();
					configObject.add("jsonOverrides", json.get("jsonOverrides"));
					configObject.add("settingsOverrides", json.get("settingOverrides"));
					configObject.add(family.name(), json.deepCopy());
					exportAdto.configuration = configObject;
				}
			} else if (!StringUtil.areEqual(exportAdto.importPurpose, DeviceProfileExportAdto.IMPORT_PURPOSE)) {
				throw new PssWebApplicationException("settingsGroupDeviceProfileImportFormatFailure");
			} else if (exportAdto.schema > DeviceProfileExportAdto.SCHEMA) {
				throw new PssWebApplicationException("settingsGroupDeviceProfileImportProfileTooNewFailure", exportAdto.swVersion);
			}

			// The two messages tell apart a family field whose value did not map to a known enum
			// constant from a family field that is absent.
			if (family == null) {
				if (json.has("family")) {
					throw new Exception("Unrecognized family inside imported device profile");
				} else {
					throw new Exception("No family inside imported device profile");
				}
			}

			if (exportAdto.configuration == null) {
				throw new Exception("No configuration in profile");
			}

			DeviceProfile dp = new DeviceProfile();
			dp.setName(exportAdto.name);
			dp.setFamily(family);
			dp.setParsedConfiguration(DeviceProfileConfiguration.fromObject(exportAdto.configuration));

			return createAdto(dp, false, true, getShowExternalAppConfig(), getAllowedActions(family), getAllowedConfigurations(dp));
		} catch (PssWebApplicationException e) {
			throw e;
		} catch (Throwable e) {
			LOG.error(e, "Error importing device profile");
			throw new PssWebApplicationException("settingsGroupDeviceProfileImportFormatFailure");
		}
	}

	private void updateProfileFromAdto(DeviceProfile profile, DeviceProfileAdto adto) {
		updateProfileFromAdto(profile, adto, false);
	}

	/**
	 * The configuration is parsed before any check so the validators can inspect it; with silent
	 * set, validation and password handling are skipped and the parsed config is stored as it is.
	 */
	private void updateProfileFromAdto(DeviceProfile profile, DeviceProfileAdto adto, boolean silent) {
		DeviceProfileConfiguration parsedConfiguration = DeviceProfileConfiguration.fromObject(adto.configuration);
		if (!silent) {
			if (StringUtil.isEmpty(adto.name)) {
				throw badRequest("Invalid name");
			}

			// Limits such as the maximum pre- and post-record seconds come from the profile's
			// current state and the settings, not from the incoming DTO.
			DeviceProfileAllowedConfigurations allowedConfig = getAllowedConfigurations(profile);
			// Families not listed fall to the empty default branch and are stored without
			// validation.
			switch (adto.family) {
			case VB_400, V500, V200 -> validatePssxConfiguration(parsedConfiguration.getPssxConfiguration(adto.family),
					allowedConfig);
			case VB -> validateVBConfiguration(parsedConfiguration.vb, allowedConfig);
			// For V700, M500E and SVX, the password cleaning runs after validation and rewrites
			// fields of the parsed config before it is stored.
			case V700 -> {
				validateV700Configuration(parsedConfiguration.v700, profile);
				cleanV700Config(parsedConfiguration, profile);
			}
			case M500 -> validateM500Configuration(parsedConfiguration.m500, profile);
			case M500E -> {
				validateM500EConfiguration(parsedConfiguration.m500e, profile);
				cleanM500EConfig(parsedConfiguration, profile);
			}
			case SVX -> {
				validateSvxConfiguration(parsedConfiguration.svx, profile);
				cleanSvxConfig(parsedConfiguration, profile);
			}
			default -> {
			}
			}
		}

		profile.setFamily(adto.family);
		profile.setName(adto.name);
		profile.setParsedConfiguration(parsedConfiguration);
		// Bumping the global version on every update marks the profile as changed even when the
		// content is identical.
		profile.incrementGlobalVersion();
	}

	private void checkMaxMicContMuteLimitValid(DeviceProfileWgBwcCommonProperties newConfig, DeviceProfileWgBwcCommonProperties oldConfig) {
		// Only a changed value is range-checked, so an out-of-range value that is already stored
		// passes. Valid range is 0 to 999999999 inclusive.
		if (newConfig.maxMicContinuousMute != oldConfig.maxMicContinuousMute &&
				(newConfig.maxMicContinuousMute > 999999999 || newConfig.maxMicContinuousMute < 0)) {
			throw badRequest("Invalid Max mic continuous mute limit");
		}
	}

	private void checkDelayAutoStopValidVehicle(DeviceProfileBaseVehicleConfigAdto newConfig, DeviceProfileBaseVehicleConfigAdto oldConfig) {
		// if newConfig.autoOnLights = false and autoOnLightsDelay/autoOnLightsAutoStop are dirty, throw a bad request
		if (!newConfig.autoOnLights && oldConfig.autoOnLights &&
				(newConfig.autoOnLightsAutoStop || newConfig.autoOnLightsDelay != 0)) {
			throw badRequest("Auto stop and delay functions are unavailable when the lights are disabled");
		}
		if (!newConfig.autoOnSiren && oldConfig.autoOnSiren &&
				(newConfig.autoOnSirenAutoStop || newConfig.autoOnSirenDelay != 0)) {
			throw badRequest("Auto stop and delay functions are unavailable when the siren is disabled");
		}
		if (!newConfig.autoOnAux1 && oldConfig.autoOnAux1 &&
				(newConfig.autoOnAux1AutoStop || newConfig.autoOnAux1Delay != 0)) {
			throw badRequest("Auto stop and delay functions are unavailable when the Auxiliary 1 is disabled");
		}
		if (!newConfig.autoOnAux2 && oldConfig.autoOnAux2 &&
				(newConfig.autoOnAux2AutoStop || newConfig.autoOnAux2Delay != 0)) {
			throw badRequest("Auto stop and delay functions are unavailable when the Auxiliary 2 is disabled");
		}
	}

	private void validateV700Configuration(DeviceProfileV700ConfigAdto newConfig, DeviceProfile profile) {
		DeviceProfileV700ConfigAdto oldConfig = profile.getParsedConfiguration().v700;
		// A profile with no stored config for this family is compared against a default instance,
		// so unchanged defaults count as no change.
		oldConfig = oldConfig == null ? new DeviceProfileV700ConfigAdto() : oldConfig;

		validateRATFConfiguration(newConfig, oldConfig);
		checkMaxMicContMuteLimitValid(newConfig, oldConfig);
	}

	private void validateSvxConfiguration(DeviceProfileSvxConfigAdto newConfig, DeviceProfile profile) {
		DeviceProfileSvxConfigAdto oldConfig = profile.getParsedConfiguration().svx;
		// SVX runs the common RATF and mute checks, then the PAR range checks and the
		// programmable-button rules, in that order; the first failure stops the rest.
		oldConfig = oldConfig == null ? new DeviceProfileSvxConfigAdto() : oldConfig;

		validateRATFConfiguration(newConfig, oldConfig);
		checkMaxMicContMuteLimitValid(newConfig, oldConfig);
		validateParConfiguration(newConfig, oldConfig);
		validateSvxProgrammableButtons(newConfig);
	}

	private void validateM500Configuration(DeviceProfileM500ConfigAdto newConfig, DeviceProfile profile) {
		DeviceProfileM500ConfigAdto oldConfig = profile.getParsedConfiguration().m500;
		oldConfig = oldConfig == null ? new DeviceProfileM500ConfigAdto() : oldConfig;

		validateRATFConfiguration(newConfig, oldConfig);
		// M500 and M500E share the vehicle auto-stop check; M500E also checks its third auxiliary
		// output.
		checkDelayAutoStopValidVehicle(newConfig, oldConfig);
	}

	private void validateM500EConfiguration(DeviceProfileM500EConfigAdto newConfig, DeviceProfile profile) {
		DeviceProfileM500EConfigAdto oldConfig = profile.getParsedConfiguration().m500e;
		oldConfig = oldConfig == null ? new DeviceProfileM500EConfigAdto() : oldConfig;

		validateRATFConfiguration(newConfig, oldConfig);
		checkDelayAutoStopValidVehicle(newConfig, oldConfig);
		checkDelayAutoStopValidM500E(newConfig, oldConfig);
	}

	private static void checkDelayAutoStopValidM500E(DeviceProfileM500EConfigAdto newConfig, DeviceProfileM500EConfigAdto oldConfig) {
		if (!newConfig.autoOnAux3 && oldConfig.autoOnAux3 &&
				(newConfig.autoOnAux3AutoStop || newConfig.autoOnAux3Delay != 0)) {
			throw badRequest("Auto stop and delay functions are unavailable when the Auxiliary 3 is disabled");
		}
	}

	private void validateSvxProgrammableButtons(DeviceProfileSvxConfigAdto newConfig) {
		// Working mode specific restrictions
		if (newConfig.workingMode == DeviceProfileSvxConfigAdto.DeviceProfileWorkingMode.APX_RSP_ONLY) {
			validateApxRspOnlyMode(newConfig);
		} else if (newConfig.workingMode == DeviceProfileSvxConfigAdto.DeviceProfileWorkingMode.BODY_CAMERA_ONLY) {
			validateBodyCameraOnlyMode(newConfig);
		}

		for (DeviceProfileButtonAssignment button : newConfig.programmableButtonsConfiguration.programmableButtonsList) {
			validateButtonPressFunctions(button);
		}
	}

	private void validateButtonPressFunctions(DeviceProfileButtonAssignment button) {
		// A button with no operation mode is not checked for press functions.
		if (button.operationMode == null) {
			return;
		}

		// short press must be NONE; long press must match the operation mode
		if (button.shortPressFunction != ProgrammableButtonFunction.NONE) {
			throw badRequest("Short press function must be NONE for " + button.name);
		}

		// The long press must match the mode: radio-use-only needs NONE, momentary mute needs
		// MUTE, and video recording needs RECORDING; any other mode value is rejected.
		switch (button.operationMode) {
		case RADIO_USE_ONLY:
			validateLongPressFunction(button, ProgrammableButtonFunction.NONE, "Radio use only");
			break;
		case MOMENTARY_MUTE:
			validateLongPressFunction(button, ProgrammableButtonFunction.MUTE, "Momentary mute");
			break;
		case VIDEO_RECORDING:
			validateLongPressFunction(button, ProgrammableButtonFunction.RECORDING, "Video recording");
			break;
		default:
			throw badRequest("Unknown operation mode for " + button.name);
		}
	}

	private void validateLongPressFunction(DeviceProfileButtonAssignment button,
			ProgrammableButtonFunction expectedLongPress, String operationModeName) {
		if (button.longPressFunction != expectedLongPress) {
			throw badRequest("Long press function must be " + expectedLongPress +
					" when " + operationModeName + " is selected for " + button.name);
		}
	}

	private WebApplicationException svxRemoteSpeakerMicrophoneBadRequest(String settingName) {
		return badRequest("" + settingName + " must match default values when Operating Mode is set to APX Remote Speaker Microphone only");
	}

	private void validateApxRspOnlyMode(DeviceProfileSvxConfigAdto newConfig) {
		// In this mode most recording and network settings are pinned to the values of
		// DeviceProfileSvxConfigAdto.getDefault().
		DeviceProfileSvxConfigAdto defaultConfig = DeviceProfileSvxConfigAdto.getDefault();

		validateDeviceSettings(newConfig);
		validateSmartControlSettings(newConfig);
		validateRecordingSettings(newConfig, defaultConfig);
		validateNetworkSettings(newConfig, defaultConfig);
	}

	/**
	 * Body-camera-only mode forbids every radio link: APX integration, sending covert mode to the
	 * radio, and any radio-use-only button.
	 */
	private void validateBodyCameraOnlyMode(DeviceProfileSvxConfigAdto newConfig) {
		// Check APX radio integration must be false
		if (newConfig.apxRadioIntegration) {
			throw badRequest("APX radio integration must be disabled when Operating Mode is set to Body Camera only");
		}

		// Check sending covert mode to radio must be false
		if (newConfig.otherAllowCovertMode) {
			throw badRequest("Send covert mode to radio must be disabled when Operating Mode is set to Body Camera only");
		}

		// Check all programmable buttons can't have operation mode of RADIO_USE_ONLY
		if (newConfig.programmableButtonsConfiguration != null && newConfig.programmableButtonsConfiguration.programmableButtonsList != null) {
			for (DeviceProfileButtonAssignment button : newConfig.programmableButtonsConfiguration.programmableButtonsList) {
				if (button.operationMode == ProgrammableButtonOperationMode.RADIO_USE_ONLY) {
					throw badRequest("Radio use only must be disabled for all programmable buttons when Operating Mode is set to Body Camera only");
				}
			}
		}
	}

	private void validateDeviceSettings(DeviceProfileSvxConfigAdto newConfig) {
		// GPS must be forced off in APX-RSP-only mode.
		if (!newConfig.gpsForceOff) {
			throw svxRemoteSpeakerMicrophoneBadRequest("GPS");
		}

		if (newConfig.programmableButtonsConfiguration != null && newConfig.programmableButtonsConfiguration.programmableButtonsList != null){
			for (DeviceProfileButtonAssignment button : newConfig.programmableButtonsConfiguration.programmableButtonsList) {
				// A button with a null operation mode also fails here, because null is not
				// RADIO_USE_ONLY.
				if (button.operationMode != ProgrammableButtonOperationMode.RADIO_USE_ONLY) {
					throw badRequest("Radio use only must be enabled for all programmable buttons when Operating Mode is set to APX Remote Speaker Microphone only");
				}
			}
		}
	}

	/**
	 * Every Smart Control feature and APX integration must be off in APX-RSP-only mode; the first
	 * one found enabled names the setting in the error.
	 */
	private void validateSmartControlSettings(DeviceProfileSvxConfigAdto newConfig) {
		if (newConfig.apxRadioIntegration) {
			throw svxRemoteSpeakerMicrophoneBadRequest("APX radio integration");
		}

		if (newConfig.smartControlEnabled){
			throw svxRemoteSpeakerMicrophoneBadRequest("Smart Control integration");
		}

		if (newConfig.scSecurityEnabled){
			throw svxRemoteSpeakerMicrophoneBadRequest("Smart Control PC Security settings");
			}

		if (newConfig.scMobileSecurityEnabled){
			throw svxRemoteSpeakerMicrophoneBadRequest("Smart Control Mobile security settings");
		}
	}

	private void validateRecordingSettings(DeviceProfileSvxConfigAdto newConfig, DeviceProfileSvxConfigAdto defaultConfig) {
		// Each field is compared with the default config, and the first mismatch names the
		// offending setting in the error message.
		if (newConfig.cameraStartConfirmation != defaultConfig.cameraStartConfirmation) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Camera start confirmation");
		}

		if (newConfig.cameraStopButtonHoldSecs != defaultConfig.cameraStopButtonHoldSecs) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Camera stop button hold duration");
		}

		if (newConfig.cameraStartButtonHoldSecs != defaultConfig.cameraStartButtonHoldSecs) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Camera start button hold duration");
		}

		if (newConfig.primaryMicMode != defaultConfig.primaryMicMode) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Primary microphone mode");
		}

		if (newConfig.allowPrimaryMicContinuousMute != defaultConfig.allowPrimaryMicContinuousMute) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Primary microphone continuous mute settings");
		}

		if (newConfig.allowPrimaryMicMute != defaultConfig.allowPrimaryMicMute) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Primary microphone mute settings");
		}

		if (newConfig.maxMicContinuousMute != defaultConfig.maxMicContinuousMute) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Maximum microphone continuous mute duration");
		}

		if (newConfig.mutePeriodicAlert != defaultConfig.mutePeriodicAlert) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Mute periodic alert settings");
		}

		if (newConfig.allowBookmarks != defaultConfig.allowBookmarks) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Bookmark settings");
		}

		if (newConfig.allowSnapshots != defaultConfig.allowSnapshots) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Snapshot settings");
			}

		if (newConfig.preEventRecording != defaultConfig.preEventRecording) {
			throw svxRemoteSpeakerMicrophoneBadRequest("Pre-event recording");
		}
	}

	/**
	 * Wi-Fi location reporting, streaming, upload mode and upload event type must all equal their
	 * defaults in APX-RSP-only mode.
	 */
	private void validateNetworkSettings(DeviceProfileSvxConfigAdto newConfig, DeviceProfileSvxConfigAdto defaultConfig) {
		if (newConfig.wifiEnableLocationReporting != defaultConfig.wifiEnableLocationReporting) {
			throw svxRemoteSpeakerMicrophoneBadRequest("WiFi location reporting");
		}

		if (newConfig.wifiEnableStreaming != defaultConfig.wifiEnableStreaming) {
			throw svxRemoteSpeakerMicrophoneBadRequest("WiFi streaming");
		}

		if (newConfig.wifiEnableUploadMode != defaultConfig.wifiEnableUploadMode) {
			throw svxRemoteSpeakerMicrophoneBadRequest("WiFi upload mode");
		}

		if (newConfig.wifiUploadEventType != defaultConfig.wifiUploadEventType) {
			throw svxRemoteSpeakerMicrophoneBadRequest("WiFi upload event type");
		}
	}

	/**
	 * Users without EDIT_RATF_SETTINGS may save a profile only if the three Record-After-The-Fact
	 * fields match the stored values; ObjectUtil.areEqual is used so null values compare cleanly.
	 */
	private void validateRATFConfiguration(DeviceProfileWgConfigAdto newConfig, DeviceProfileWgConfigAdto oldConfig) {
		boolean RATFCameraChangesExist = !ObjectUtil.areEqual(
				newConfig.cameraRatf, oldConfig.cameraRatf);
		boolean RATFCameraBufferChangesExist = !ObjectUtil.areEqual(
				newConfig.cameraRatfRetentionPolicy, oldConfig.cameraRatfRetentionPolicy);
		boolean RATFCameraBufferDaysChangesExist = !ObjectUtil.areEqual(
				newConfig.cameraRatfRetentionPolicyTimeWindowDays,
				oldConfig.cameraRatfRetentionPolicyTimeWindowDays);

		if (!hasPermission(PssPermission.EDIT_RATF_SETTINGS) &&
				(RATFCameraChangesExist || RATFCameraBufferChangesExist || RATFCameraBufferDaysChangesExist)) {
			throw badRequest("Missing permissions to update Record-After-The-Fact settings.");
		}
	}

	private static void validateParConfiguration(DeviceProfileSvxConfigAdto newConfig, DeviceProfileSvxConfigAdto oldConfig) {
		// Range checks apply only to changed values. The undock delay may be 0 to 7200000 ms (two
		// hours) and the beacon timeout 0 to 86400000 ms (24 hours).
		if (newConfig.parUndockDelayMs != oldConfig.parUndockDelayMs &&
				(newConfig.parUndockDelayMs > 7200000 || newConfig.parUndockDelayMs < 0)) {
			throw badRequest("Invalid Suppress PAR after undocking");
		}
		if (newConfig.parBeaconTimeoutMs != oldConfig.parBeaconTimeoutMs &&
				(newConfig.parBeaconTimeoutMs > 86400000 || newConfig.parBeaconTimeoutMs < 0)) {
			throw badRequest("Invalid PAR beacon timeout");
		}
	}

	/**
	 * The "-(noChange)-" marker that createAdto puts in outgoing DTOs means keep the stored value,
	 * or store an encrypted empty string if there is none; any other value is a new plaintext
	 * password and is encrypted.
	 */
	private static String handleBwcProfilePasswords(String newPassword, String currentPassword) {
		if (StringUtil.areEqual(newPassword, "-(noChange)-")) {
			return (currentPassword == null) ? GridLogic.encryptWgPassword("") : currentPassword;
		} else {
			return GridLogic.encryptWgPassword(newPassword);
		}
	}

	private void cleanV700Config(DeviceProfileConfiguration config, DeviceProfile profile) {
		// The current config is read from the entity before setParsedConfiguration replaces it, so
		// the stored encrypted passwords are still available here.
		DeviceProfileV700ConfigAdto currentConfig = profile.getParsedConfiguration().v700;

		config.v700.scAdminPassword = handleBwcProfilePasswords(
				config.v700.scAdminPassword, currentConfig != null ? currentConfig.scAdminPassword : null);
		config.v700.scMobileAdminPassword = handleBwcProfilePasswords(
				config.v700.scMobileAdminPassword, currentConfig != null ? currentConfig.scMobileAdminPassword : null);
	}

	private void cleanSvxConfig(DeviceProfileConfiguration config, DeviceProfile profile) {
		DeviceProfileSvxConfigAdto currentConfig = profile.getParsedConfiguration().svx;

		config.svx.scAdminPassword = handleBwcProfilePasswords(
				config.svx.scAdminPassword, currentConfig != null ? currentConfig.scAdminPassword : null);
		config.svx.scMobileAdminPassword = handleBwcProfilePasswords(
				config.svx.scMobileAdminPassword, currentConfig != null ? currentConfig.scMobileAdminPassword : null);
	}

	private void cleanM500EConfig(DeviceProfileConfiguration config, DeviceProfile profile) {
		// Unlike the V700 and SVX path, a missing stored M500E config yields an unencrypted empty
		// string instead of an encrypted one.
		if (StringUtil.areEqual(config.m500e.scUserPassword, "-(noChange)-")) {
			DeviceProfileM500EConfigAdto currentConfig = profile.getParsedConfiguration().m500e;

			config.m500e.scUserPassword = currentConfig == null ? "" : currentConfig.scUserPassword;
		} else {
			config.m500e.scUserPassword = GridLogic.encryptWgPassword(config.m500e.scUserPassword);
		}
	}

	private void validatePssxConfiguration(PssxDeviceProfileConfiguration pssxConfig,
			DeviceProfileAllowedConfigurations allowedConfigurations) {
		// The alarm-while-recording period may be 0 to 7200 seconds (2 * 60 * 60, two hours).
		if (pssxConfig.alarmWhileRecordingPeriod < 0 || pssxConfig.alarmWhileRecordingPeriod > 2 * 60 * 60) {
			throw badRequest("Invalid alarm while recording period");
		}
		if (pssxConfig.prerecordSeconds < 0
				|| pssxConfig.prerecordSeconds > allowedConfigurations.configParameters.maxPrerecordSecs) {
			throw badRequest("Invalid prerecord time");
		}
		if (pssxConfig.postrecordSeconds < 0
				|| pssxConfig.postrecordSeconds > allowedConfigurations.configParameters.maxPostrecordSecs) {
			throw badRequest("Invalid postrecord time");
		}
		// Only 25 and 30 frames per second are accepted.
		if (pssxConfig.frameRate != 30 && pssxConfig.frameRate != 25) {
			throw badRequest("Invalid frame rate");
		}
		if (pssxConfig.videoResolution == null) {
			throw badRequest("Invalid video resolution");
		}
		// The PAR sensitivity RSSI must lie between -120 and -40 inclusive.
		if (pssxConfig.parSensitivityRangeRssi < -120 || pssxConfig.parSensitivityRangeRssi > -40) {
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
					.entity("Invalid PAR sensitivity range")
					.build());
		}
		// Manual mobile-network control needs at least one gesture that starts, stops or toggles
		// the network, or the device would have no way to switch it.
		if (pssxConfig.mobileNetworkConnection == GsmPowerBehaviour.MANUAL &&
				!pssxConfig.hasGestureIntent(GestureIntent.START_MOBILE_NETWORK,
				GestureIntent.STOP_MOBILE_NETWORK, GestureIntent.TOGGLE_MOBILE_NETWORK)) {
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST)
					.entity("At least one gesture intent must be configured to control mobile network when manual control is selected")
					.build());
		}
		// A null app type skips the mobile checks entirely, while NONE returns early inside the
		// helper.
		if (pssxConfig.mobileAppEnabled != null) {
			validatePssxMobileConfiguration(allowedConfigurations,
					pssxConfig.mobileAppEnabled,
					pssxConfig.companionAppConnectionMethod,
					pssxConfig.mobileAppAuthMode);
		}
	}

	private void validatePssxMobileConfiguration(DeviceProfileAllowedConfigurations allowedConfigurations,
			MobileAppType mobileAppType, CompanionAppConnectionMethod connectionMethod, MobileAppAuthMode authMode) {
		if (mobileAppType == MobileAppType.NONE) {
			return;
		}

		// The app type must appear in the options allowed for this profile, and the connection
		// method must be one that app supports; the auth mode is checked only when one is given.
		MobileAppDeviceAppOptionsAdto mobileAppOptions = allowedConfigurations.mobileAppOptions.get(mobileAppType);
		if (mobileAppOptions == null) {
			throw badRequest("Device type does not support " + mobileAppType);
		}
		if (!mobileAppOptions.hasConnectionMethod(connectionMethod)) {
			throw badRequest("Mobile app " + mobileAppType + " does not support " + connectionMethod);
		}
		if (authMode != null) {
			if (!mobileAppOptions.hasAuthMode(authMode)) {
				throw badRequest("Mobile app " + mobileAppType + " does not support " + authMode);
			}
		}
	}

	private void validateVBConfiguration(VBDeviceProfileConfiguration config,
			DeviceProfileAllowedConfigurations allowedConfigurations) {
		// Same limits as the PSSX families except that VB has no post-record check.
		if (config.alarmWhileRecordingPeriod < 0 || config.alarmWhileRecordingPeriod > 2 * 60 * 60) {
			throw badRequest("Invalid alarm while recording period");
		}
		if (config.prerecordSeconds < 0
				|| config.prerecordSeconds > allowedConfigurations.configParameters.maxPrerecordSecs) {
			throw badRequest("Invalid prerecord time");
		}
		if (config.frameRate != 30 && config.frameRate != 25) {
			throw badRequest("Invalid frame rate");
		}
		if (config.videoResolution == null) {
			throw badRequest("Invalid video resolution");
		}
	}

	public static DeviceProfileAdto createAdto(DeviceProfile profile, boolean isFamilyDefault, boolean includeDetail,
			boolean showExternalAppSettings, DeviceProfileAllowedActions allowedActions,
			DeviceProfileAllowedConfigurations allowedConfigurations) {
		// The stored configuration string is parsed and the companion-app passwords are replaced
		// with the marker, so the client never receives them and sends the marker back when they
		// are unchanged.
		DeviceProfileConfiguration config = DeviceProfileConfiguration.fromString(profile.getConfiguration());
		if (config.v700 != null) {
			config.v700.scAdminPassword = "-(noChange)-";
			config.v700.scMobileAdminPassword = "-(noChange)-";
		}
		if (config.svx != null) {
			config.svx.scAdminPassword = "-(noChange)-";
			config.svx.scMobileAdminPassword = "-(noChange)-";
		}
		if (config.m500e != null) {
			config.m500e.scUserPassword = "-(noChange)-";
		}
		return new DeviceProfileAdto(profile, config, isFamilyDefault, includeDetail, showExternalAppSettings,
				allowedActions, allowedConfigurations);
	}

	/**
	 * Builds a map of profiles by id for the change event; Collectors.toMap throws
	 * IllegalStateException on duplicate ids, and the callers pass distinct profiles.
	 */
	private void fireConfigurationChanged(Collection<DeviceProfile> updatedDeviceProfiles) {
		Map<Long, DeviceProfile> profilesMap = updatedDeviceProfiles.stream()
				.collect(Collectors.toMap(SerializableHibernateEntity::getId, dp -> dp));

		ConfigChangeInfo changes = new ConfigChangeInfo();
		// The flag tells listeners that device profiles changed, alongside the map of exactly
		// which ones.
		changes.deviceProfilesUpdated = true;
		changes.updatedDeviceProfiles = profilesMap;
		getLogic().fireConfigurationChanged(changes);
	}

	private boolean getShowExternalAppConfig() {
		return getLogic().getSettings().isExternalAppConfigEnabled();
	}

	private DeviceProfileAllowedActions getAllowedActions(DeviceProfileFamily family) {
		// Built from the current visit, so the allowed actions reflect the calling user.
		return new DeviceProfileAllowedActions(getVisit(), family);
	}

	/**
	 * Recomputed on each call from the profile and the current settings, so limits follow settings
	 * changes without caching.
	 */
	private DeviceProfileAllowedConfigurations getAllowedConfigurations(DeviceProfile profile) {
		return DeviceProfileAllowedConfigurations.fromProfile(profile, getLogic().getSettings().get());
	}

}
