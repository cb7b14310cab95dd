/*
 * Reads and updates the AI redaction settings over REST, with viewing required for the whole class
 * and edit permission for PUT. GET builds the DTO inside SettingsResource.withLocked. PUT copies
 * the current settings and overlays the request fields. It encrypts a new API key unless the
 * placeholder was sent, applies the copy through SettingsResource.updateSettings, and returns a
 * fresh GET result.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AiRedactionSettings;
import com.albenex.pss.manager.webserver.api.dto.AiRedactionSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response.Status;

@PssPermissionRequired(PssPermission.AI_REDACTION_SETTINGS_VIEW)
public class AiRedactionSettingsResource extends PssSubResource {
  private static final Log LOG = Log.makeLog();

  public AiRedactionSettingsResource(PssResourceContext ctxt) {
    super(ctxt);
  }

  @GET
  public AiRedactionSettingsAdto getAiRedactionSettings() {
    // Callers without edit permission receive the settings marked read-only.
    boolean readOnly = !hasPermission(PssPermission.AI_REDACTION_SETTINGS_EDIT);
    return SettingsResource.withLocked(this, s -> {
      AiRedactionSettings config = getLogic().getSettings().getAiRedactionSettings();
      return new AiRedactionSettingsAdto(s, readOnly, config);
    });
  }

  @PUT
  @PssPermissionRequired(PssPermission.AI_REDACTION_SETTINGS_EDIT)
  public AiRedactionSettingsAdto setAiRedactionSettings(AiRedactionSettingsAdto adto) {
    if (adto==null) {
      throw new WebApplicationException(Status.BAD_REQUEST);
    }
    // A serialised copy is edited so the live settings stay unchanged until updateSettings applies
    // the new object.
    AiRedactionSettings aiRedactionSettings = ObjectUtil.serialisedCopy(getLogic().getSettings().getAiRedactionSettings());
    aiRedactionSettings.aiRedactionEnabled=adto.aiRedactionEnabled;
    aiRedactionSettings.tenantId = adto.tenantId;
    aiRedactionSettings.projectGroupName = adto.projectGroupName;
    aiRedactionSettings.baseUrlCalipsaService = adto.baseUrlCalipsaService;

    // The placeholder "-(noChange)-" keeps the encrypted key already held in the copy; any other
    // value is encrypted, and any failure is logged and reported as an invalid API key.
    if (!StringUtil.areEqual(adto.apiKey, "-(noChange)-")) {
      try {
        aiRedactionSettings.apiKey = getLogic().certificateLogic().getEncryptor().encrypt(adto.apiKey);
      } catch (Throwable e) {
        LOG.error(e, "Error processing Assisted Redaction api key");
        throw new PssWebApplicationException("settingsGroupAIRedactionSettingsInvalidApiKey");
      }
    }

    SettingsResource.updateSettings(this, adto, settings -> settings.setAiRedactionSettings(aiRedactionSettings));
    // The result is re-read from the settings, so it shows what was stored rather than echoing the
    // request.
    return getAiRedactionSettings();
  }
}
