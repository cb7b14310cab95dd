/*
 * AV settings for Pssx devices: frame rate and resolution, timecode overlay, recording length
 * bounds, codec preferences, disable options, audio gain, muting, stabilisation, exposure and
 * tuning profile. Boxed types let each setting be left null when not set.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PssxAvSettingsAdto {

  public Integer framesPerSecond;
  public Integer storedMaxHeight;
  public Boolean enhancedNightVision;
  
  public String storedTimecodeTrack;
  /**
   * The structured overlay configuration, alongside the plain-string storedTimecodeTrack above.
   */
  public PssxTimecodeTrackConfig storedTimecodeTrackEx;
  public Integer storedMinSeconds;
  public Integer storedMaxSeconds;
  
  public List<String> storedPreferredAudioCodecs;
  public List<String> storedPreferredVideoCodecs;
  public String videoOptimisationHint;
  
  public String storedDisable;
  public String streamedDisable;
  
  public Integer audioGainAdjDb;
  public String startMuted;
  public Boolean imageStabilisation;
  
  /**
   * Gson reads and writes these two fields under the names given in SerializedName, not their Java
   * field names.
   */
  @SerializedName("autoExposureTargetIso")
  public Integer exposureSetting;
  
  @SerializedName("imageTuningProfile")
  public String videoTuningProfile;

}
