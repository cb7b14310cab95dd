/*
 * Immutable record pairing a video file and its device with the deletion info under the old and
 * the new deletion policy. All four values are set once in the constructor and only read back.
 */
package com.albenex.pss.manager.model;

/**
 * Tells the user how the deletion of the video file will change under their new deletion policy.
 */
public class DeletionPolicyChangeInfo {
  private final VideoFile videoFile;
  private final Device device;
  private final DeviceFileDeletionInfo oldDeletionInfo;
  private final DeviceFileDeletionInfo newDeletionInfo;

  /**
   * No argument is checked, so null values are stored and returned unchanged.
   */
  public DeletionPolicyChangeInfo(VideoFile videoFile, Device device, DeviceFileDeletionInfo oldDeletionInfo, DeviceFileDeletionInfo newDeletionInfo) {
    this.videoFile = videoFile;
    this.device = device;
    this.oldDeletionInfo = oldDeletionInfo;
    this.newDeletionInfo = newDeletionInfo;
  }
  public VideoFile getVideoFile() {
    return videoFile;
  }
  public Device getDevice() {
    return device;
  }
  public DeviceFileDeletionInfo getOldDeletionInfo() {
    return oldDeletionInfo;
  }
  public DeviceFileDeletionInfo getNewDeletionInfo() {
    return newDeletionInfo;
  }
}
