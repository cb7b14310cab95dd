/*
 * Replicates the playback reason policy as one element through the simple replicator, tracked by
 * the site's HashVersion record. The data comes from the metadata manager and goes into the
 * playbackReasonPolicy slot of the config metadata. It is enabled by the user-defined-fields
 * setting.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.PlaybackReasonPolicyConfigurationMetadata;
import com.albenex.pss.manager.model.SettingsController;

public class PlaybackReasonPolicyReplicator extends SimpleConfigElementReplicator<PlaybackReasonPolicyConfigurationMetadata> {
  public PlaybackReasonPolicyReplicator(ConfigMetadataManager metadataManager) {
    // This label names the data type.
    super("playback reason policy", metadataManager);
  }

  @Override
  protected boolean isEnabled(SettingsController settings) {
    return settings.getVdsReplicateUserDefinedFields();
  }

  @Override
  public boolean isAffectedByConfigChange(ConfigChangeInfo changes) {
    // Only the playbackReasonPolicyUpdated flag affects this element.
    return changes.playbackReasonPolicyUpdated;
  }

  @Override
  protected ConfigurationVersionMetadata.HashVersion getVersion(ConfigurationVersionMetadata siteVersions) {
    return siteVersions.playbackReasonPolicy;
  }

  @Override
  protected PlaybackReasonPolicyConfigurationMetadata computeData(int compat) {
    // compat does not change the result; every site gets the same policy metadata.
    return metadataManager.getPlaybackReasonPolicyMetadata();
  }

  @Override
  protected void populateConfigMetadata(ConfigurationMetadata configMetadata, int compat,
      PlaybackReasonPolicyConfigurationMetadata data) {
    configMetadata.playbackReasonPolicy = data;
  }
}
