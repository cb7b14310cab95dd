/*
 * Hands out VMA configuration helpers built on the settings logic of the shared Logic object.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;

public class VmaLogic {
  private final Logic logic;

  public VmaLogic(Logic logic) {
    this.logic = logic;
  }

  public VmaConfigurationAdaptor getConfigurationAdaptor() {
    // Builds a new adaptor from the settings as read at this call. The adaptor constructor throws
    // IllegalArgumentException if the settings hold no VMA config.
    return new VmaConfigurationAdaptor(logic.settingsLogic().getSettings().getVmaSecurityConfig());
  }

  public VmaConfigurationUpdater getConfigurationUpdater(AuditSession auditSession) {
    // The updater gets the same SettingsLogic and passes this session on each update.
    return new VmaConfigurationUpdater(logic.settingsLogic(), auditSession);
  }
}
