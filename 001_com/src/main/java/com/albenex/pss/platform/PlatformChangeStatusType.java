/*
 * Kinds of change status: upgrade_progress during a run, then applied or failed.
 */
package com.albenex.pss.platform;

import com.albenex.pss.util.json.JsonEnumUnrecognisedDefault;

@JsonEnumUnrecognisedDefault("unrecognised")
public enum PlatformChangeStatusType
{
  unrecognised,

  upgrade_progress,
  
  applied,
  failed
}
