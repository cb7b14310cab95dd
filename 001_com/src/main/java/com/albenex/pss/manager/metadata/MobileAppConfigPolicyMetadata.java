/*
 * Holds a mobile app settings snapshot for a configuration policy, serialised through Gson. The
 * constructor deep-copies the given settings with a JSON round trip, then copies the global SSL
 * flag into both per-app SSL fields, and calls recomputeHash only after both steps.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.MobileAppSettings;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MobileAppConfigPolicyMetadata
    extends AutoHashingConfigurationMetadataElement
{
  private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

  /**
   * Gson reads and writes this field under the JSON key "companionAppSettings".
   */
  @SerializedName("companionAppSettings")
  private MobileAppSettings mobileAppSettings;

  protected MobileAppConfigPolicyMetadata() {
    // For GSON
  }

  public MobileAppConfigPolicyMetadata( MobileAppSettings settings ) {
    // Gson builds a new object from the JSON, so the SSL adjustment below changes this copy and
    // not the caller's settings.
    this.mobileAppSettings = GSON.fromJson( GSON.toJson( settings ),
        MobileAppSettings.class );
    prepareBackwardsCompatibility( mobileAppSettings );
    recomputeHash();
  }

  private void prepareBackwardsCompatibility( MobileAppSettings settings ) {
    // Copy the global SSL setting into the per-app SSL fields
    boolean globalUseSsl = settings.useSsl;
    // Any per-app SSL values in the input are overwritten with the global flag.
    settings.companionAppUseSsl = globalUseSsl;
    settings.smartControlUseSsl = globalUseSsl;
  }

  public MobileAppSettings getMobileAppSettings() {
    return mobileAppSettings;
  }
}
