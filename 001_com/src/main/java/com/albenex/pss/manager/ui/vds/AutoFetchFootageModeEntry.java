/*
 * Wraps each auto-fetch footage mode with a readable description so that it can be used as a combo
 * box entry. Two entries are equal when their modes match, whatever their descriptions. This lets
 * the blank-description entry from getEntry select the matching item in a list. The vault list
 * offers four concrete modes. The site list adds a DEFAULT entry whose label names the vault's
 * current mode.
 */
package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.manager.model.Settings;

import java.util.Vector;

/**
 * An auto-fetch footage mode with its description, for use as a combo box entry.
 */
public class AutoFetchFootageModeEntry {
  private String description;
  private Settings.AutoFetchFootageMode mode;
  
  private AutoFetchFootageModeEntry(String description, Settings.AutoFetchFootageMode mode) {
    this.description = description;
    this.mode = mode;
  }
  
  public Settings.AutoFetchFootageMode getMode() {
    return mode;
  }
  
  @Override
  public String toString() {
    return description;
  }
  
  /**
   * Compares only the mode, so an entry made by getEntry equals the listed entry for that mode;
   * hashCode matches this by also using only the mode.
   */
  @Override
  public boolean equals(Object o) {
    return (o instanceof AutoFetchFootageModeEntry) && ((AutoFetchFootageModeEntry) o).mode == mode;
  }

  @Override
  public int hashCode() {
    return mode.hashCode();
  }
  
  public static Vector<AutoFetchFootageModeEntry> getVaultOptions() {
    return getOptions(false, null);
  }

  public static Vector<AutoFetchFootageModeEntry> getSiteOptions(Settings.AutoFetchFootageMode vaultMode) {
    return getOptions(true, vaultMode);
  }
  
  /**
   * The description is empty because this entry serves only as a lookup key for equals.
   */
  public static AutoFetchFootageModeEntry getEntry(Settings.AutoFetchFootageMode vaultMode) {
    return new AutoFetchFootageModeEntry("", vaultMode);
  }
  
  private static Vector<AutoFetchFootageModeEntry> getOptions(boolean includeDefault, Settings.AutoFetchFootageMode defaultMode) {
    Vector<AutoFetchFootageModeEntry> entries = new Vector<AutoFetchFootageModeEntry>();
    entries.add(new AutoFetchFootageModeEntry("Don't auto-upload footage", Settings.AutoFetchFootageMode.NONE));
    entries.add(new AutoFetchFootageModeEntry("Auto-upload footage from committed incidents", Settings.AutoFetchFootageMode.COMMITTED_INCIDENT));
    entries.add(new AutoFetchFootageModeEntry("Auto-upload incident footage", Settings.AutoFetchFootageMode.INCIDENT));
    entries.add(new AutoFetchFootageModeEntry("Auto-upload all footage", Settings.AutoFetchFootageMode.ALL));
    
    // Example: with vaultMode INCIDENT the label becomes "Default (Auto-upload incident footage)";
    // a mode not among the four listed, null included, leaves the label as plain "Default".
    if (includeDefault) {
      String description = "Default";
      for (AutoFetchFootageModeEntry entry : entries) {
        if (entry.mode == defaultMode) {
          description += " (" + entry.description + ")";
          break;
        }
      }
      entries.add(new AutoFetchFootageModeEntry(description, Settings.AutoFetchFootageMode.DEFAULT));
    }
    return entries;
  }
}
