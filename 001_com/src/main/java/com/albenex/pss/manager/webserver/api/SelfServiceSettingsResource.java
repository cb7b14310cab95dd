/*
 * Serves self-service settings: registration and password-reset switches and texts, email
 * templates, and profiles that link address patterns to groups. A GET reads the stored profiles in
 * a read-only context and builds the DTO under SettingsResource.withLocked, falling back to
 * default settings when none are stored. It marks the result read-only when the caller lacks edit
 * permission. A PUT validates the request, converts it to entities, replaces the profiles, stores
 * the settings through SettingsResource.updateSettings, and returns a fresh read. Export reuses
 * the GET view, strips ids and group details, and returns pretty-printed JSON as an audited file
 * download.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceEmailConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class-level view permission covers the GET; the edit and export methods declare their own
 * permissions.
 */
@PssPermissionRequired(PssPermission.SELF_SERVICE_SETTINGS_VIEW)
public class SelfServiceSettingsResource extends PssSubResource {
  private static final Log LOG = Log.makeLog();
  /**
   * Built once and shared; only export uses it.
   */
  private static final Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(true);

  protected SelfServiceSettingsResource(PssResourceContext context) {
    super(context);
  }

  @GET
  public SelfServiceSettingsAdto getSelfServiceSettings() {
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      boolean readOnly = !hasPermission(PssPermission.SELF_SERVICE_SETTINGS_EDIT);
      List<SelfServiceProfile> profiles = ctxt.db.selfServiceProfiles.findAllByIndexOrder();
      // s is the settings object withLocked supplies. When it has no self-service settings yet,
      // the defaults are shown instead of null.
      return SettingsResource.withLocked(this, (s) -> new SelfServiceSettingsAdto(s, readOnly, s.getSelfServiceSettings() != null ? s.getSelfServiceSettings() : SelfServiceSettings.defaultSettings(), profiles));
    }
  }

  @PUT
  @PssPermissionRequired(PssPermission.SELF_SERVICE_SETTINGS_EDIT)
  public SelfServiceSettingsAdto setSelfServiceSettings(SelfServiceSettingsAdto adto) {
    if (adto == null) {
      throw noData();
    }
    // Validation runs before any conversion, so a rejected request changes neither the profiles
    // nor the settings.
    validateSettings(adto);

    try {
      SelfServiceSettings selfServiceSettings = new SelfServiceSettings();
      selfServiceSettings.registrationEnabled = adto.registrationEnabled;
      selfServiceSettings.registerLabel = adto.registerLabel;
      selfServiceSettings.registerLinkText = adto.registerLinkText;
      selfServiceSettings.passwordResetEnabled = adto.passwordResetEnabled;
      selfServiceSettings.passwordResetLabel = adto.passwordResetLabel;
      selfServiceSettings.passwordResetLinkText = adto.passwordResetLinkText;
      // The request carries a single expiry value, and it is copied into both the password-reset
      // and the registration expiry.
      selfServiceSettings.passwordResetVerificationExpiryTimeMinutes = adto.verificationExpiryTimeMinutes;
      selfServiceSettings.registrationVerificationExpiryTimeMinutes = adto.verificationExpiryTimeMinutes;
      selfServiceSettings.registrationTerms = adto.registrationTerms;
      // templates is non-empty here because validateSettings checked it. Template types other than
      // these three are skipped, and a later entry of the same type overwrites an earlier one.
      adto.templates.forEach(config -> {
        switch (config.templateType) {
          case WELCOME:
            selfServiceSettings.welcomeEmail = new SelfServiceEmailConfig(config.subjectTemplate, config.contentTemplate, config.sendAsHtml);
            break;
          case ALREADY_REGISTERED:
            selfServiceSettings.alreadyRegisteredEmail = new SelfServiceEmailConfig(config.subjectTemplate, config.contentTemplate, config.sendAsHtml);
            break;
          case PASSWORD_RESET:
            selfServiceSettings.passwordResetEmail = new SelfServiceEmailConfig(config.subjectTemplate, config.contentTemplate, config.sendAsHtml);
            break;
          default:
            break;
        }
      });

      List<SelfServiceProfile> profiles = new ArrayList<>();
      if (adto.profiles != null) {
        adto.profiles.forEach(profileAdto -> {
          SelfServiceProfile profile = new SelfServiceProfile();
          profile.setId(profileAdto.id);
          profile.setAddressPattern(profileAdto.addressPattern);
          profile.setEnabledForSelfService(profileAdto.enabledForSelfService);
          // The group is looked up by name, not by any id in the request. This lets exported
          // files, whose group ids are cleared, still be applied.
          profile.setGroup(getLogic().userAndGroupLogic().findPssGroup(profileAdto.group.name, false));
          profile.setOrderIndex(profileAdto.orderIndex);
          profiles.add(profile);
        });
      }
      // Profiles are replaced before the settings are stored.
      getLogic().selfServiceLogic().updateProfiles(profiles);
      SettingsResource.updateSettings(this, adto, settings->settings.setSelfServiceSettings(selfServiceSettings));
    } catch (Throwable e) {
      LOG.error(e, "error updating self service settings");
      throw e;
    }

    // Returns the re-read stored state rather than echoing the request.
    return getSelfServiceSettings();
  }

  /**
   * Collects every check before failing, then answers with one 400. The expiry must be positive,
   * profiles must be present (an empty list passes), and templates must be non-empty.
   */
  private void validateSettings(SelfServiceSettingsAdto adto) {
    boolean valid = true;
    if (adto.verificationExpiryTimeMinutes <= 0L) {
      valid = false;
    }
    if (adto.profiles == null) {
      valid = false;
    }
    if (adto.templates == null || adto.templates.isEmpty()) {
      valid = false;
    }

    if (!valid) {
      throw badRequest("Bad self service configuration");
    }
  }

  /**
   * Export shape with only six fields; the label and link-text fields are left out.
   */
  public static class SelfServiceSettingsExportAdto {
    public long verificationExpiryTimeMinutes;
    public List<SelfServiceEmailConfigAdto> templates;
    public List<SelfServiceProfileAdto> profiles;
    public boolean passwordResetEnabled;
    public boolean registrationEnabled;
    public String registrationTerms;

    public SelfServiceSettingsExportAdto(SelfServiceSettingsAdto adto) {
      verificationExpiryTimeMinutes = adto.verificationExpiryTimeMinutes;
      templates = adto.templates;
      profiles = adto.profiles;
      passwordResetEnabled = adto.passwordResetEnabled;
      registrationEnabled = adto.registrationEnabled;
      registrationTerms = adto.registrationTerms;
    }
  }

  @GET
  @Produces("application/octet-stream")
  @Path("export")
  @PssPermissionRequired(PssPermission.SELF_SERVICE_SETTINGS_EXPORT)
  public Response export() {
    // SimpleDateFormat is not thread-safe, so each call builds its own. The pattern gives a
    // local-time stamp of year, month and day, a dash, then hours, minutes and seconds.
    final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    Date date = new Date();
    SelfServiceSettingsAdto settings = getSelfServiceSettings();
    // The cleanup changes only this freshly built DTO, not stored data.
    cleanForExport(settings);

    String fileName = "self-service-settings-" + dateFormat.format(date) + ".json";
    return createFileDownloadResponse(StringUtil.toUtf8(gson.toJson(new SelfServiceSettingsExportAdto(settings))), fileName,
            AuditTemplateType.SELF_SERVICE_SETTINGS_EXPORT);

  }

  /**
   * Clears profile ids and every group field except the name, leaving the name as the key that
   * setSelfServiceSettings resolves groups by.
   */
  private void cleanForExport(SelfServiceSettingsAdto settings) {
    settings.profiles.forEach(profile -> {
      profile.id = null;
      profile.group.id = null;
      profile.group.displayName = null;
      profile.group.type = null;
    });
  }

}
