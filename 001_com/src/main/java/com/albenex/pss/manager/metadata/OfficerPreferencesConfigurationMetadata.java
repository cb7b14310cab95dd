/*
 * Pairs a list of officer preference records with the replication version it completes. The
 * constructor stores both references as given, without copying; either may be null.
 */
package com.albenex.pss.manager.metadata;

import java.util.List;

public class OfficerPreferencesConfigurationMetadata
{
  private List<OfficerPreferencesMetadata> officerPreferences;
  private Long completesReplicationToVersion;

  protected OfficerPreferencesConfigurationMetadata() {
    // For GSON
  }

  public OfficerPreferencesConfigurationMetadata(
      List<OfficerPreferencesMetadata> officerPreferences,
      Long completesReplicationToVersion )
  {
    this.officerPreferences = officerPreferences;
    this.completesReplicationToVersion = completesReplicationToVersion;
  }

  public List<OfficerPreferencesMetadata> getOfficerPreferences() {
    return officerPreferences;
  }

  public Long getCompletesReplicationToVersion() {
    return completesReplicationToVersion;
  }
}
