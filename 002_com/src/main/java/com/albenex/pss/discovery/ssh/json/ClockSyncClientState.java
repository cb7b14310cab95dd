/*
 * Enumerates the clock-sync states a device reports, with a Gson deserializer that maps any
 * unrecognised string to unknown instead of failing the parse.
 */
package com.albenex.pss.discovery.ssh.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum ClockSyncClientState
{ unknown, disabled, unsynchronised, synchronised;
  
  public static class Adapter implements JsonDeserializer<ClockSyncClientState>
  { @Override
    public ClockSyncClientState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    { ClockSyncClientState state;
      // valueOf must match a constant name exactly and case-sensitively: "synchronised" matches,
      // while "Synchronised" yields unknown.
      try { state = ClockSyncClientState.valueOf(json.getAsString()); }
      catch (IllegalArgumentException e)
      { state = unknown; }
      return state;
    }
  }
}
