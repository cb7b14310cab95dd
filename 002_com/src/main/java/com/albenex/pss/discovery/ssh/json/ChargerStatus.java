/*
 * Enumerates charger states read from JSON, with a Gson adapter that maps unrecognised strings to
 * unknown, plus mappings to display text and to the simplified web status.
 */
package com.albenex.pss.discovery.ssh.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum ChargerStatus
{ unknown, discharging, disabled, precharge, done, charge, fault_sleep, half;
  
  public static class Adapter implements JsonDeserializer<ChargerStatus>
  { public ChargerStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    { ChargerStatus chargerStatus;
      // Slashes become underscores, so a value such as "fault/sleep" matches fault_sleep; any
      // other name with no matching constant falls back to unknown.
      try { chargerStatus = ChargerStatus.valueOf(json.getAsString().replace('/', '_')); }
      catch (IllegalArgumentException e)
      { chargerStatus = unknown; }
      return chargerStatus;
    }
  }

  /**
   * Six charging-phase and related states collapse to one text; only unknown reaches the default
   * branch.
   */
  public String toString()
  { switch (this)
    { case discharging: return "discharging";
      case done:        return "chargerd";
      case precharge:
      case charge:
      case half:
      case fault_sleep:
      case disabled:
                        return "charging";
      default:          return "unknown";
    }
  }
  
  /**
   * Unlike toString, discharging maps to Charging here, and half falls to Unknown together with
   * unknown itself.
   */
  public BatteryStatus.SimpleWebChargeStatus getSimpleWebStatus()
  { switch (this)
    { case discharging:
      case precharge:
      case charge:
      case fault_sleep:
      case disabled:    return BatteryStatus.SimpleWebChargeStatus.Charging;
      case done:        return BatteryStatus.SimpleWebChargeStatus.Charged;
      default:          return BatteryStatus.SimpleWebChargeStatus.Unknown;
    }
  }
}
