/*
 * Writes the VMA enabled flag and both strictness modes into the stored settings by handing a
 * mutation to SettingsLogic.updateSettings together with the audit session.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VmaSecurityConfig;

public class VmaConfigurationUpdater {
  private final SettingsLogic settingsLogic;
  private final AuditSession auditSession;

  public VmaConfigurationUpdater(SettingsLogic settingsLogic, AuditSession auditSession) {
    this.settingsLogic = settingsLogic;
    this.auditSession = auditSession;
  }

  public void update(boolean enabled, VmaSecurityConfig.VmaSecurityMode serverStrictness, VmaSecurityConfig.VmaSecurityMode clientStrictness) {
    // All three values are set in one mutation. A null strictness is stored as given, and
    // VmaConfigurationAdaptor's switch on it would throw NullPointerException while VMA is
    // enabled.
    settingsLogic.updateSettings(settings -> { 
      var config = settings.getVmaSecurityConfig();
      config.enabled = enabled;
      config.serverStrictness = serverStrictness;
      config.clientStrictness = clientStrictness;
      settings.setVmaSecurityConfig(config);
    }, auditSession);
  }
}
