/*
 * Carries the name of an attached footage file, its attached original, the original file name, an
 * audio stream index, and a map from temporary file names to asset file metadata. All values are
 * stored exactly as passed.
 */
package com.albenex.pss.manager.metadata;

import java.util.Map;

public class AttachedFilesMetadata {
  private String attachedFootageName; 
  private String attachedOriginalFileName;
  private String originalFileName;
  /**
   * Boxed Integer, so it may be null where a primitive int could not be.
   */
  private Integer audioStreamIndex;
  private Map<String, AssetFileMetadata> tmpFileNameToAssetFileMap;

  protected AttachedFilesMetadata() {
  }

  /**
   * The map is stored by reference, so later changes the caller makes to it show through
   * getTmpFileNameToAssetFileMap.
   */
  public AttachedFilesMetadata(String attachedFootageName, String attachedOriginalFileName, String originalFileName, Integer audioStreamIndex, Map<String, AssetFileMetadata> tmpFileNameToAssetFileNameMap) {
    this.attachedFootageName = attachedFootageName;
    this.attachedOriginalFileName = attachedOriginalFileName;
    this.originalFileName = originalFileName;
    this.audioStreamIndex = audioStreamIndex;
    this.tmpFileNameToAssetFileMap = tmpFileNameToAssetFileNameMap;
  }

  public String getAttachedFootageFileName() { return attachedFootageName; }
  public String getAttachedOriginalFileName() { return attachedOriginalFileName; }
  public String getOriginalFileName() { return originalFileName; } 
  public Integer getAudioStreamIndex() { return audioStreamIndex; }
  public Map<String, AssetFileMetadata> getTmpFileNameToAssetFileMap() { return tmpFileNameToAssetFileMap; }
}
