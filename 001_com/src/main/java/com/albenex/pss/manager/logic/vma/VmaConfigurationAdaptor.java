package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.model.VmaSecurityConfig;

/**
 * This class can be used to query settings so will check if certain actions should be performed or not, in case VMA is enabled or not.
 * If VMA is not enabled an action that depends on certain strictness level is not 'allowed'.
 */
public class VmaConfigurationAdaptor {
  private final VmaSecurityConfig configuration;

  public VmaConfigurationAdaptor(VmaSecurityConfig configuration) {
    if (configuration == null) {
      throw new IllegalArgumentException("configuration field is required");
    }

    this.configuration = configuration; 
  }
  
  public boolean shouldEnrollDevices() {
    return configuration.enabled;
  }

  public boolean shouldShowClientToServerVerificationWarnings() {
    return shouldShowWarningBasedOnMode(configuration.clientStrictness);
  }

  public boolean shouldShowServerToClientVerificationWarnings() {
    return shouldShowWarningBasedOnMode(configuration.serverStrictness);
  }

  /**
   * Shared by both warning queries; when VMA is disabled no warning is shown, whatever strictness
   * is configured.
   */
  private boolean shouldShowWarningBasedOnMode(VmaSecurityConfig.VmaSecurityMode mode) {
    if (!configuration.enabled) return false;
    
    switch(mode) {
    case OPEN:
      return false;

    case TRIAL:
    case NORMAL:
    case STRICT:
      return true;
    }
    // Reached only if the enum gains a constant this switch does not list, so adding a mode fails
    // loudly here instead of defaulting.
    throw new IncompatibleClassChangeError();
  }

  /**
   * Locking needs NORMAL or STRICT server strictness; TRIAL only warns, matching the warning query
   * above.
   */
  public boolean shouldLockClientsWithFailedServerToClientVerification() {
    if (!configuration.enabled) return false;
    
    switch(configuration.serverStrictness) {
    case OPEN:
    case TRIAL:
      return false;
    case NORMAL:
    case STRICT:
      return true;
    }
    throw new IncompatibleClassChangeError();
  }
}
