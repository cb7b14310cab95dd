/*
 * Carries the portal settings to the client. from builds it out of the stored Settings version and
 * the portal settings, and the no-argument constructor leaves every field null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

public class MsiPortalSettingsAdto extends BaseSettingsAdto {
  public String tokenEndpoint;
  public String endpoint;
  public String clientId;
  public String clientSecret;
  public String pendoConfigEndpoint;

  public MsiPortalSettingsAdto() {
    // Nothing extra
  }

  public MsiPortalSettingsAdto(
    long version,
    String tokenEndpoint,
    String endpoint,
    String clientId,
    String clientSecret,
    String pendoConfigEndpoint) {
    super(version, false);
    this.tokenEndpoint = tokenEndpoint;
    this.endpoint = endpoint;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.pendoConfigEndpoint = pendoConfigEndpoint;
  }

  public static MsiPortalSettingsAdto from(
    final Settings settings, final MsiPortalSettings portalSettings) {

    // A null portalSettings is replaced by one built from five empty strings, so a response is
    // still produced when nothing is stored.
    MsiPortalSettings settingsObj =
      (portalSettings != null) ? portalSettings : new MsiPortalSettings("", "", "", "", "");
    // getVersion() is unboxed with longValue(), so a null version throws NullPointerException.
    return new MsiPortalSettingsAdto(
      settings.getVersion().longValue(),
      settingsObj.tokenEndpoint,
      settingsObj.endpoint,
      settingsObj.clientId,
      // the client secret itself is never sent back, only a no-change marker
      StringUtil.isEmpty(settingsObj.clientSecret) ? "" : "-(noChange)-",
      settingsObj.pendoConfigEndpoint);
  }
}
