/*
 * Serves the RFID settings REST endpoints: reading the settings, replacing them as a whole, adding
 * or removing one tag-type mapping, and test-running a post-processing script. Reads go through
 * SettingsResource.withLocked, and every write goes through SettingsResource.updateSettings. The
 * tag-mapping endpoints change the mapping list of a DTO built by getRfidSettings and then
 * resubmit the whole list through the same path. Before anything is stored,
 * sanitizeRfidSettingsFromDtos checks the mappings and encrypts new keys, or carries over stored
 * keys. Each write returns a fresh read, so clients see the stored form rather than what they
 * sent.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.model.RfidTagTypeMapping;
import com.albenex.pss.manager.rfid.RfidTagModeType;
import com.albenex.pss.manager.rfid.RfidTagType;
import com.albenex.pss.manager.rfid.ScriptUtil;
import com.albenex.pss.manager.webserver.api.dto.RfidSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.RfidTagTypeMappingAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.RFID_SETTINGS_VIEW)
public class RfidSettingsResource extends PssSubResource {

  private static final Log LOG = Log.makeLog();

  @Autowired
  protected RfidSettingsResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }

  //-----------------------------------------------------------------------------------------------
  //  RFID tag type mapping front end functions
  //-----------------------------------------------------------------------------------------------

  @GET
  public RfidSettingsAdto getRfidSettings() {
    // Users who can view but not edit still get the settings, with the DTO marked read-only.
    boolean readOnly = !hasPermission(PssPermission.RFID_SETTINGS_EDIT);

    // Legacy settings are attached only when the init settings differ from the default legacy
    // configuration; otherwise that field stays unset.
    return SettingsResource.withLocked(this, (s) -> {
      RfidSettingsAdto adto = new RfidSettingsAdto(s, readOnly);
      InitSettings initSettings = getLogic().getInitSettings();
      if (!RfidLogic.isDefaultLegacyConfig(initSettings)) {
        adto.rfidLegacySettings = RfidLogic.getRfidLegacySettings(initSettings);
      }
      return adto;
    });
  }

  @PUT
  @PssPermissionRequired(PssPermission.RFID_SETTINGS_EDIT)
  public RfidSettingsAdto updateRfidSettings(RfidSettingsAdto adto) {
    if (adto == null) {
      throw noData();
    }
    
    // The whole RFID settings object is replaced by a sanitized copy built from the request, so
    // mappings missing from the request are dropped.
    SettingsResource.updateSettings(this, adto, (settings) -> settings.setRfidSettings(sanitizeRfidSettingsFromDtos(adto)));
    return getRfidSettings();
  }

  @PUT
  @Path("/tag-mapping")
  @PssPermissionRequired(PssPermission.RFID_SETTINGS_EDIT)
  public RfidSettingsAdto createRfidTagTypeMapping(RfidTagTypeMappingAdto adto) {
    if (adto == null) {
      throw noData();
    }

    // Replace the mapping for the same tag type in place, or append it if there is none
    RfidSettingsAdto currentRfidSettings = getRfidSettings();
    // This list belongs to the DTO just built by getRfidSettings, and its changes reach the stored
    // settings only through updateSettings below.
    List<RfidTagTypeMappingAdto> rfidTagTypeMappings = currentRfidSettings.rfidTagTypeMappings;

    boolean found = false;
    for (int i = 0; i < rfidTagTypeMappings.size(); i++) {
      // Tag types are enum constants, so identity comparison is enough; stored settings pass the
      // uniqueness check, so at most one entry matches.
      if (rfidTagTypeMappings.get(i).rfidTagType == adto.rfidTagType) {
        rfidTagTypeMappings.set(i, adto);
        found = true;
        break;
      }
    }

    if (!found) {
      rfidTagTypeMappings.add(adto);
    }

    // All mappings, changed or not, go through sanitization again, and sanitization also rejects a
    // list that now holds duplicates.
    SettingsResource.updateSettings(this, currentRfidSettings, (settings) -> settings.setRfidSettings(sanitizeRfidSettingsFromDtos(currentRfidSettings)));
    return getRfidSettings();
  }

  @DELETE
  @Path("/tag-mapping/{rfidTagType}")
  @PssPermissionRequired(PssPermission.RFID_SETTINGS_EDIT)
  public RfidSettingsAdto deleteRfidTagTypeMapping(@PathParam("rfidTagType") String rfidTagType) {
    try {
      if (rfidTagType == null) {
        throw noData();
      }
      // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException,
      // which the catch below turns into errorSettingsRfidTagTypeInvalid.
      RfidTagType rfidTagTypeEnum = RfidTagType.valueOf(rfidTagType);

      RfidSettingsAdto currentRfidSettings = getRfidSettings();
      // Removing a type that has no mapping is not an error; the settings are written back
      // unchanged.
      currentRfidSettings.rfidTagTypeMappings.removeIf(rtm -> rtm.rfidTagType == rfidTagTypeEnum);

      SettingsResource.updateSettings(this, currentRfidSettings, (settings) -> settings.setRfidSettings(sanitizeRfidSettingsFromDtos(currentRfidSettings)));

      return getRfidSettings();
    } catch (IllegalArgumentException e) {
      throw new PssWebApplicationException("errorSettingsRfidTagTypeInvalid");
    }
  }

  /**
   * Request body for the script check; isInvalid rejects it when any of the three fields is null
   * or empty.
   */
  public static class RfidScriptCheckAdto {
    public String script;
    public String initial;
    public String expected;

    boolean isInvalid() {
      return StringUtil.isEmpty(script) || StringUtil.isEmpty(initial) || StringUtil.isEmpty(expected);
    }
  }

  @POST
  @Path("/rfid-script-check")
  public ScriptUtil.RfidScriptCheckResultAdto checkRfidScript(RfidScriptCheckAdto adto) {
    if (adto == null) {
      throw noData();
    }
    if (adto.isInvalid()) {
      throw new WebApplicationException(Response
              .status(Response.Status.BAD_REQUEST)
              .entity("Script, initial and expected values must be provided")
              .build());
    }

    // The log records the script only in the form returned by ScriptUtil.mungeScript. This
    // endpoint needs only the class-level view permission.
    LOG.info("User '%s' checking RFID script : %s", getAuditUser().getUserName(), ScriptUtil.mungeScript(adto.script));
    return ScriptUtil.checkScript(adto.script, adto.initial, adto.expected);
  }

  //-----------------------------------------------------------------------------------------------
  //  Private methods
  //-----------------------------------------------------------------------------------------------

  private void validateUniqueRfidTagTypes(List<RfidTagTypeMappingAdto> rfidTagTypeMappings) {
    // Set.add returns false for a repeated type, so the first duplicate aborts the update before
    // any key is encrypted.
    Set<RfidTagType> seenTagTypes = new HashSet<>();
    for (RfidTagTypeMappingAdto mapping : rfidTagTypeMappings) {
      if (!seenTagTypes.add(mapping.rfidTagType)) {
        throw new PssWebApplicationException("errorSettingsRfidTagTypeDuplicated");
      }
    }
  }

  /**
   * A null DTO yields a new RfidSettings with no mappings added and its defaults otherwise.
   */
  private RfidSettings sanitizeRfidSettingsFromDtos(RfidSettingsAdto adto) {
    RfidSettings rfidSettings = new RfidSettings();

    if (adto != null) {

      validateUniqueRfidTagTypes(adto.rfidTagTypeMappings);

      KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
      RfidSettings currentRfidSettings = getLogic().getSettings().getRfidSettings();

      // Stored mappings are indexed by tag type so that each incoming mapping can find its current
      // counterpart, needed when a key is left unchanged.
      Map<RfidTagType, RfidTagTypeMapping> existingMappings =
              currentRfidSettings.rfidTagTypeMappings.stream().collect(Collectors.toMap(tm -> tm.rfidTagType, tm -> tm));

      adto.rfidTagTypeMappings.forEach(rs -> {
        RfidTagTypeMapping currentRfidTagTypeMapping = existingMappings.get(rs.rfidTagType);

        // Mappings are rebuilt in request order; each one gets the stored mapping for its type, or
        // null when the type is new.
        RfidTagTypeMapping rfidTagTypeMapping = sanitizeRfidSettingsFromDtos(encryptor, rs, currentRfidTagTypeMapping);
        rfidSettings.rfidTagTypeMappings.add(rfidTagTypeMapping);
      });

      rfidSettings.useLegacySettings = adto.useLegacySettings;
    }
    return rfidSettings;
  }

  private RfidTagTypeMapping sanitizeRfidSettingsFromDtos(KeyEncryptor encryptor,
                                                          RfidTagTypeMappingAdto newRfidTagMapping,
                                                          RfidTagTypeMapping currentRfidTagTypeMapping) {
    // Checks run in order: tag type, then mode, then key settings, which are required only for the
    // MIFARE Classic key mode and the two DESFire key modes.
    if (newRfidTagMapping.rfidTagType == null) {
      throw new PssWebApplicationException("errorSettingsRfidTagTypeRequired");
    }
    if (newRfidTagMapping.rfidTagMode == null) {
      throw new PssWebApplicationException("errorSettingsRfidTagModeRequired");
    }
    if (newRfidTagMapping.rfidTagType == RfidTagType.mifareClassic &&
            newRfidTagMapping.rfidTagMode == RfidTagModeType.mifareClassicKey &&
            newRfidTagMapping.rfidMifareClassicKeySettings == null) {
      throw new PssWebApplicationException("errorSettingsRfidKeySettingsRequired");
    }
    if (newRfidTagMapping.rfidTagType == RfidTagType.desFire &&
            (newRfidTagMapping.rfidTagMode == RfidTagModeType.desFireKey ||
            newRfidTagMapping.rfidTagMode == RfidTagModeType.desFireKeyFallback) &&
            newRfidTagMapping.rfidDesFireKeySettings == null) {
      throw new PssWebApplicationException("errorSettingsRfidKeySettingsRequired");
    }
    // Validation errors raised while handling the keys are rethrown as they are; any other
    // failure, such as a missing scramble key or a failed encryption, is logged and reported as
    // errorSettingsRfidKeyProcessingError.
    try {
      RfidTagTypeMapping rfidTagTypeMappingSanitized = new RfidTagTypeMapping();
      rfidTagTypeMappingSanitized.rfidTagType = newRfidTagMapping.rfidTagType;
      rfidTagTypeMappingSanitized.rfidTagMode = newRfidTagMapping.rfidTagMode;
      // sanitizeRfidKeys rewrites the incoming DTO's key settings in place, so it must run before
      // they are copied below.
      sanitizeRfidKeys(encryptor, newRfidTagMapping, currentRfidTagTypeMapping);
      rfidTagTypeMappingSanitized.rfidMifareClassicKeySettings = newRfidTagMapping.rfidMifareClassicKeySettings;
      rfidTagTypeMappingSanitized.rfidDesFireKeySettings = newRfidTagMapping.rfidDesFireKeySettings;
      rfidTagTypeMappingSanitized.postProcessingEnabled = newRfidTagMapping.postProcessingEnabled;
      rfidTagTypeMappingSanitized.postProcessingScript = newRfidTagMapping.postProcessingScript;
      return rfidTagTypeMappingSanitized;
    } catch (PssWebApplicationException e) {
      throw e;
    }
    catch (Throwable e) {
      LOG.error(e, "Error processing RFID type mapping");
      throw new PssWebApplicationException("errorSettingsRfidKeyProcessingError");
    }
  }

  /**
   * For the two key-bearing cases, the key settings that don't belong to the mode are cleared and
   * the key is settled. If the key equals the marker "-(noChange)-" and a stored mapping exists,
   * the stored key is reused as is. A non-empty key is encrypted; an empty key is kept unchanged.
   */
  private void sanitizeRfidKeys(KeyEncryptor encryptor, RfidTagTypeMappingAdto newRfidTagMapping,
          RfidTagTypeMapping currentRfidTagTypeMapping) throws
          ScrambleKeyMissingException, EncryptionFailureException {
    if (newRfidTagMapping.rfidTagType == RfidTagType.mifareClassic &&
            newRfidTagMapping.rfidTagMode == RfidTagModeType.mifareClassicKey) {

      // For example, a MIFARE Classic mapping in key mode stores no DESFire settings, even if the
      // request carried some.
      newRfidTagMapping.rfidDesFireKeySettings = null;
      if (currentRfidTagTypeMapping != null && "-(noChange)-".equals(newRfidTagMapping.rfidMifareClassicKeySettings.tagKey)) {
        newRfidTagMapping.rfidMifareClassicKeySettings.tagKey =
                currentRfidTagTypeMapping.rfidMifareClassicKeySettings.tagKey;
      } else if (StringUtil.isNotEmpty(newRfidTagMapping.rfidMifareClassicKeySettings.tagKey)) {
        newRfidTagMapping.rfidMifareClassicKeySettings.tagKey =
                encryptor.encrypt(newRfidTagMapping.rfidMifareClassicKeySettings.tagKey);
      }

    } else if (newRfidTagMapping.rfidTagType == RfidTagType.desFire &&
            (newRfidTagMapping.rfidTagMode == RfidTagModeType.desFireKey ||
            newRfidTagMapping.rfidTagMode == RfidTagModeType.desFireKeyFallback)) {

      // Both DESFire key modes handle the key the same way; only the MIFARE Classic settings are
      // dropped.
      newRfidTagMapping.rfidMifareClassicKeySettings = null;
      if (currentRfidTagTypeMapping != null && "-(noChange)-".equals(newRfidTagMapping.rfidDesFireKeySettings.key)) {
        newRfidTagMapping.rfidDesFireKeySettings.key =
                currentRfidTagTypeMapping.rfidDesFireKeySettings.key;
      } else if (StringUtil.isNotEmpty(newRfidTagMapping.rfidDesFireKeySettings.key)) {
        newRfidTagMapping.rfidDesFireKeySettings.key =
                encryptor.encrypt(newRfidTagMapping.rfidDesFireKeySettings.key);
      }

    } else {
      // Any other type and mode combination stores no key settings at all, for example MIFARE
      // Classic in a non-key mode.
      newRfidTagMapping.rfidMifareClassicKeySettings = null;
      newRfidTagMapping.rfidDesFireKeySettings = null;
    }
  }
}
