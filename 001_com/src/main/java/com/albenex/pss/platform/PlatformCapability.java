/*
 * Enumerates platform capabilities, with unrecognised named as the enum's JSON default.
 */
package com.albenex.pss.platform;

import com.albenex.pss.util.json.JsonEnumUnrecognisedDefault;

@JsonEnumUnrecognisedDefault("unrecognised")
public enum PlatformCapability
{
  unrecognised,
  modify_platform,
  configure_manager
}
