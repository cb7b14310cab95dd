/*
 * Settings payload grouping per-input settings with gesture, AV, GPS, input and charger sections.
 * It extends ObjectWithGsonOverrides, which supplies its JSON handling.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.metadata.ObjectWithGsonOverrides;

import java.util.Map;

public class PssSettingsAdto extends ObjectWithGsonOverrides {

  /**
   * The KEYS redaction action applies to this map, which is keyed by integer input number.
   */
  @JsonRedact(action = JsonRedactionAction.KEYS)
  public Map<Integer, String> perInputSettings;
  
  public GesturesAdto gestures;
  
  public PssxAvSettingsAdto av;
  
  public GpsAdto gps;
  
  public InputPolicyAdto inputs;

  public ChargerAdto charger;
  
}
