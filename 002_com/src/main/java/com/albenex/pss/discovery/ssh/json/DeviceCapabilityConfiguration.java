package com.albenex.pss.discovery.ssh.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Pairs a capability with an on/off flag, provides two preset modification maps for new installs
 * and upgrades, and merges such a map into an existing configuration array. merge returns a new
 * array only when some flag actually changes. Entries are never edited in place; a changed flag is
 * written as a new instance. The Gson adapter writes each entry as an object with cap and enabled
 * fields.
 */
public class DeviceCapabilityConfiguration
{ public static final Map<DeviceCapability, Boolean> NEW_INSTALL_DEFAULTS = new HashMap<DeviceCapability, Boolean>();
  public static final Map<DeviceCapability, Boolean> UPGRADE_DEFAULTS = new HashMap<DeviceCapability, Boolean>();
  
  static
  { NEW_INSTALL_DEFAULTS.put(DeviceCapability.idle_suspend, true);
    NEW_INSTALL_DEFAULTS.put(DeviceCapability.at_base_warning, true);
    NEW_INSTALL_DEFAULTS.put(DeviceCapability.mp4, false);
    UPGRADE_DEFAULTS.put(DeviceCapability.idle_suspend, false);
    UPGRADE_DEFAULTS.put(DeviceCapability.at_base_warning, false);
    UPGRADE_DEFAULTS.put(DeviceCapability.mp4, false);
  }

  private DeviceCapability cap;
  private boolean enabled;
  
  protected DeviceCapabilityConfiguration()
  { }
  
  public DeviceCapabilityConfiguration(DeviceCapability cap, boolean enabled)
  { this.cap = cap;
    this.enabled = enabled;
  }
  
  public DeviceCapability getCap()
  { return cap; }
  
  public boolean isEnabled()
  { return enabled; }
  
  /* Applies the passed modifications to a copy of the configuration.
   * 
   * Return Value
   *  Returns the modified copy of orig[] if any value changed, otherwise null.
   */
  public static DeviceCapabilityConfiguration[] merge(DeviceCapabilityConfiguration orig[],
                                                      Map<DeviceCapability, Boolean> modifications)
  { DeviceCapabilityConfiguration merged[] = orig.clone();
    // Counts modifications not yet matched, so the outer loop stops once every key has been seen;
    // each occurrence of a capability in orig decrements it, including repeats.
    int remaining = modifications.size();
    boolean modified = false;
    
    nextOrigCap:
    for (int i = 0; i < merged.length && remaining > 0; ++i)
      for (Map.Entry<DeviceCapability, Boolean> modification: modifications.entrySet())
        if (merged[i].cap == modification.getKey())
        { if (merged[i].enabled != modification.getValue())
          { merged[i] = new DeviceCapabilityConfiguration(merged[i].cap, modification.getValue());
            modified = true;
          }
          --remaining;
          continue nextOrigCap; // we've handled the current orig[], move to the next
        }

    // Keys absent from orig are ignored, and null signals that nothing changed rather than an
    // empty configuration.
    return modified? merged: null;
  }
  
  public static class Adapter implements JsonSerializer<DeviceCapabilityConfiguration>
  { public JsonElement serialize(DeviceCapabilityConfiguration src, Type typeOfSrc, JsonSerializationContext context)
    { JsonObject o = new JsonObject();
      o.add("cap", context.serialize(src.cap));
      o.add("enabled", context.serialize(src.enabled));
      return o;
    }
  }
}
