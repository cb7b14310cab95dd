/*
 * Builds the mobile app settings view from the given MobileAppSettings, with the shared Settings
 * and read-only flag going to the base class. It also works out which app options the client may
 * see.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;

public class MobileAppSettingsAdto extends BaseSettingsAdto {
  public boolean useSsl;
  public double companionAppUpdateInterval;
  public double deviceUpdateInterval;
  public boolean smartControlWatermarksEnabled;
  public MobileAppAuthMode smartControl2DefaultAuthMode;
  public MobileAppSupportAdto mobileAppOptions;

  public boolean showCompanionAppSettings;

  public MobileAppSettingsAdto(
      final Settings settings,
      boolean readOnly,
      final MobileAppSettings mobileAppSettings) {
    super(settings, readOnly);
    this.useSsl = mobileAppSettings.useSsl;
    this.companionAppUpdateInterval = mobileAppSettings.companionAppUpdateInterval;
    this.deviceUpdateInterval = mobileAppSettings.deviceUpdateInterval;
    this.smartControlWatermarksEnabled = mobileAppSettings.smartControlWatermarksEnabled;
    this.smartControl2DefaultAuthMode = mobileAppSettings.smartControl2DefaultAuthMode;
    // The allowed options are computed from mobileAppSettings, and the next line depends on them:
    // showCompanionAppSettings is true only when at least one device family lists the companion
    // app.
    this.mobileAppOptions = DeviceProfileAllowedConfigurations.createMobileAppAllowedOptions(mobileAppSettings);
    this.showCompanionAppSettings = mobileAppOptions.containsApp(MobileAppType.COMPANION_APP);
  }
}
