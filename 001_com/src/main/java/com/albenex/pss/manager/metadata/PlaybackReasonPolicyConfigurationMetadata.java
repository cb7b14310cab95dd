/*
 * Holds the playback reason policy as a single nullable Integer whose name gives it in seconds
 * since recording.
 */
package com.albenex.pss.manager.metadata;

public class PlaybackReasonPolicyConfigurationMetadata
    extends AutoHashingConfigurationMetadataElement
{
  /**
   * Public and boxed, so callers may set or read null directly.
   */
  public Integer playbackReasonRequiredSecsSinceRecorded;

  protected PlaybackReasonPolicyConfigurationMetadata() {
    // For GSON
  }

  public PlaybackReasonPolicyConfigurationMetadata( Integer playbackReasonRequiredSecsSinceRecorded ) {
    this.playbackReasonRequiredSecsSinceRecorded = playbackReasonRequiredSecsSinceRecorded;
  }
}
