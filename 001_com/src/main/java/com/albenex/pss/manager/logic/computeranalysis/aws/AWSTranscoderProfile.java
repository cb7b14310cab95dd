/*
 * Preset transcoder output profiles, each with an output height. profileForHeight returns the
 * smallest profile whose height reaches the requested one, using a list sorted by height that is
 * built on first use.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public enum AWSTranscoderProfile {
  GENERIC_1080("1351620000001-000001", 1080),
  GENERIC_720("1351620000001-000010", 720),
  GENERIC_480("1351620000001-000020", 480);

  /**
   * The maximum profile we can scale to.
   */
  public static AWSTranscoderProfile MAX_PROFILE = GENERIC_1080;

  private String profileId;
  private int height;
  private static List<AWSTranscoderProfile> values;

  private AWSTranscoderProfile(String profileId, int height) {
    this.profileId = profileId;
    this.height = height;
  }

  public int getHeight() {
    return height;
  }

  public String getProfileId() {
    return profileId;
  }

  /**
   * Example: a request for 700 skips GENERIC_480 and returns GENERIC_720, 1080 returns
   * GENERIC_1080, and 1081 throws.
   */
  public static AWSTranscoderProfile profileForHeight(int height) {
    if (values == null) {
      initValues();
    }
    for (AWSTranscoderProfile profile : values) {
      if (profile.height >= height) {
        return profile;
      }
    }
    // values is sorted by ascending height, so the largest is last
    throw new IllegalArgumentException("The largest profile " + values.get(values.size() - 1).name() + " is too small for " + height);
  }

  private static void initValues() {
    // Sorting by height makes the first match the smallest one that fits, whatever order the
    // constants are declared in.
    values = Arrays.stream(AWSTranscoderProfile.values()).sorted(Comparator.comparingInt(v -> v.height)).collect(Collectors.toList());
  }
}
