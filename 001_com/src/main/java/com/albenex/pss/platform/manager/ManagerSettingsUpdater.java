/*
 * Applies change requests of the kinds the generator builds to the running manager's settings and
 * users. All settings changes go through one helper. It takes the settings update lock, lets a
 * callback edit the new copy, and submits that copy for validation and saving under the audit
 * session; a report that is not OK raises an Error. Enabling recorderadmin goes through the user
 * logic instead.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.ManagerChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.StringUtil;

public class ManagerSettingsUpdater {
  private Logic logic;
  private ContextLogger logger;
  private AuditSession auditSession;

  public ManagerSettingsUpdater(Logic logic, ContextLogger logger, AuditSession auditSession) {
    this.logic = logic;
    this.logger = logger;
    this.auditSession = auditSession;
  }

  private interface SettingsUpdater {
    void update(Settings settings);
  }

  /**
   * The lock is released by try-with-resources whether the update succeeds or throws, so a failed
   * validation does not leave settings locked.
   */
  private void updateSettings(ManagerChange request, SettingsUpdater updater) {
    try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
      Settings settings = lockedSettings.getNew();
      updater.update(settings);
      SettingsValidator.SettingsUpdateReport report = logic.settingsLogic().updateSettings(lockedSettings, auditSession);
      if (!report.isOk()) {
        throw new Error("Settings update failed");
      }
      logger.info("Settings updated successfully");
    }
  }

  /**
   * Applying site settings also switches off central-manager mode, so the receiving installation
   * becomes a site that uses the given server connection, identifier and password.
   */
  public void update(SiteSettings request) {
    updateSettings(request, new SettingsUpdater() {
      @Override
      public void update(Settings settings) {
        settings.setVdsCentralManager(false);
        settings.updateVdsSiteSettings(
          request.enabled,
          request.serverHost,
          request.serverPort,
          request.serverUseSsl,
          request.siteIdentifier,
          request.sitePassword,
          request.fetchSiteSecret);
      }
    });
  }

  /**
   * Each non-null address replaces its whole list with a single entry that uses the default
   * functions. A listen address is applied whatever its host. A public address whose host is null
   * or blank leaves the public list unchanged; for example, host "  " with port 443 changes
   * nothing.
   */
  public void update(WebServerSettings request) {
    updateSettings(request, new SettingsUpdater() {
      @Override
      public void update(Settings settings) {
        WebServerConfig webServerConfig = settings.getWebServerConfig();
        if (request.listenAddress != null) {
          webServerConfig.listenAddresses.clear();
          ListenAddressConfig listenAddressConfig = ListenAddressConfig.create();
          listenAddressConfig.functions = WebServerConfig.DEFAULT_FUNCTIONS;
          listenAddressConfig.host = request.listenAddress.host;
          listenAddressConfig.port = request.listenAddress.port;
          listenAddressConfig.useSsl = request.listenAddress.useSsl;
          webServerConfig.listenAddresses.add(listenAddressConfig);
        }
        if (request.publicAddress != null && StringUtil.trimToNull(request.publicAddress.host) != null) {
          webServerConfig.publicAddresses.clear();
          PublicAddressConfig publicAddressConfig = PublicAddressConfig.create();
          publicAddressConfig.functions = WebServerConfig.DEFAULT_FUNCTIONS;
          publicAddressConfig.url = WebServerConfig.getWebUri(request.publicAddress.host, request.publicAddress.port, request.publicAddress.useSsl);
          webServerConfig.publicAddresses.add(publicAddressConfig);
        }
        settings.updateVdsServerSettings(webServerConfig, null);
      }
    });
  }

  /**
   * Looks up recorderadmin and the admin group in a read-only context, then makes the changes
   * outside it. If no such user exists, a new one is built. In both cases the user gets the admin
   * role, is enabled, and has its password set to the empty string before it is saved under the
   * audit session.
   */
  public void update(EnableRecorderadmin request) {
    final PssUserOrGroup adminUser;
    final PssRole adminGroup;
    try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
      adminUser = ctx.db.pssUsers.findUserByNameInitialized("recorderadmin", true);
      adminGroup = ctx.db.pssRoles.getAdminGroup();
    }
    PssUserOrGroup recorderadmin;
    if (adminUser == null) {
      Credentials credentials = Credentials.forAppUser("recorderadmin", null);
      recorderadmin = PssUserOrGroup.user(credentials, "recorderadmin");
    }
    else {
      recorderadmin = adminUser;
    }
    recorderadmin.addRole(adminGroup);
    recorderadmin.updateState(PssUserOrGroup.PssUserState.ENABLED);
    recorderadmin.setPassword("", false);
    logic.userAndGroupLogic().updatePssUserOrGroup(recorderadmin, auditSession);
    logger.info("recorderadmin enabled");
  }
}
