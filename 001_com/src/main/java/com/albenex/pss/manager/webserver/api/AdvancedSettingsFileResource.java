/*
 * Lets users view and replace the advanced settings properties file, and turn redirection of the
 * system configuration on or off. GET builds a DTO from the current settings, the redirect path
 * and two read-only flags, and attaches the raw file text. PUT reads the current text through the
 * same GET method and audits only when the new text differs by more than newline style. It then
 * writes the file and afterwards applies any redirect change. Redirect failures become message
 * keys built from the "errorRedirect" prefix.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.grid.GridActiveCoreLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.AdvancedSettingsFileAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import java.io.IOException;

public class AdvancedSettingsFileResource extends PssSubResource {
  private static final String ERROR_REDIRECT = "errorRedirect";
  private static final String ERROR_REDIRECT_NO_PATH = "errorRedirectNoPath";
  
  protected AdvancedSettingsFileResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }

  @GET
  @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_VIEW)
  public AdvancedSettingsFileAdto getSettingsFile() {
    try {
      String redirect = OsUtil.getConfigRedirectPath();
      // With no redirect set, the redirect stays editable and the grid core records are not read.
      boolean canModifyRedirect = true;

      if (redirect != null) {
        // Disable modifying redirect if there is still more than 1 record
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
          int recordCount = ctxt.db.gridCore.findAll().size();
          canModifyRedirect = recordCount <= 1;
        }
      }

      // The constructor takes "locked" style flags, so the two booleans are negated: the redirect
      // is locked when it cannot be modified, and the file is read-only without edit permission.
      AdvancedSettingsFileAdto adto =  new AdvancedSettingsFileAdto(getLogic().getSettings().get(), redirect, !canModifyRedirect, !hasPermission(PssPermission.ADVANCED_SETTINGS_FILE_EDIT));
      adto.fileText = getLogic().getInitSettings().getPropsFileText();
      return adto;
    } catch (IOException ex) {
      throw new PssWebApplicationException("errorReadingAdvancedSettingsFile", ex);
    }
  }

  @PUT
  @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_EDIT)
  public void editSettings(AdvancedSettingsFileAdto adto) {
    if (adto==null || adto.fileText==null) {
      throw noData();
    }
    try {
      // The current text is read through getSettingsFile, which also opens a read-only database
      // context when a redirect is set.
      String currentFileText = getSettingsFile().fileText;
      // Comparing while ignoring newline style means a CRLF versus LF difference alone writes no
      // audit entry; the file is still rewritten below.
      if (!StringUtil.equalsIgnoreNewlineStyle(currentFileText, adto.fileText)) {
        UiBundle.Accessor uiBundle = getLogic().getServerBundle();
        String logMsg = uiBundle.getString(UiBundle.Key.AuditLogAdvancedSettingsUpdated);
        getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.ADVANCED_SETTINGS_UPDATED, logMsg));
      }
      getLogic().getInitSettings().writeNewPropsFile(StringUtil.convertTextNewLines(adto.fileText));
    } catch (IOException ex) {
      throw new PssWebApplicationException("errorWritingNewAdvancedSettingsFile", ex);
    }
    // The redirect is applied only after the file has been written, so a redirect error leaves the
    // new file in place.
    redirectConfig(adto.redirectConfigEnabled, adto.redirectConfigPath);
  }

  private void redirectConfig(boolean enabled, String path) {
    String currentRedirect;
    try {
      currentRedirect = OsUtil.getConfigRedirectPath();
    } catch (IOException ex) {
      throw new PssWebApplicationException(ERROR_REDIRECT);
    }
    // Nothing is done when the redirect is disabled and none exists, or when it is enabled with
    // the same path it already has.
    if ((!enabled && currentRedirect == null) || (enabled && StringUtil.areEqual(currentRedirect, path))) {
      return;
    }
    if (enabled && StringUtil.isEmpty(path)) {
      throw new PssWebApplicationException(ERROR_REDIRECT_NO_PATH);
    }
    try {
      // Passing null turns redirection off.
      getLogic().gridLogic().redirectConfig(enabled ? path : null);

      UiBundle.Accessor uiBundle = getDefaultUiBundle();
      String auditMsg = enabled
        ? uiBundle.formatString(UiBundle.Key.AuditLogRedirectSystemConfigurationEnabled, path)
        : uiBundle.getString(UiBundle.Key.AuditLogRedirectSystemConfigurationDisabled);
      getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.REDIRECT_SYSTEM_CONFIGURATION_UPDATED, auditMsg));
    } catch (IOException ex) {
      throw new PssWebApplicationException(ERROR_REDIRECT);
    } catch (GridActiveCoreLogic.RedirectConfigException ex) {
      // The message key is the prefix plus ex.error, so an error value "X" gives "errorRedirectX",
      // and the args are passed only when present.
      if (ex.args == null) {
        throw new PssWebApplicationException(ERROR_REDIRECT + ex.error);
      }
      throw new PssWebApplicationException(ERROR_REDIRECT + ex.error, ex.args);
    } 
  }
}
