/*
 * Carries the four timestamps of a clock-synchronisation exchange between a recorder device and a
 * server, and computes clock offset and round-trip time from them. The device side serialises a
 * request holding only t0, its current time; the server deserialises it and stamps t1 from its own
 * clock. The server then serialises the reply adding t2, and the device deserialises that reply
 * and stamps t3 on arrival. The two getters give meaningful results only after that last step.
 */
package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.external_agent.AgentServerTime;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ClockSync 
{ private long t0; // recorder device time the request was sent
  private long t1; // server time the request was received
  private long t2; // server time the response was sent
  private long t3; // recorder device time the response was received
  
  public static class ClientAdapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync>
  { public ClockSync deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    { long now = System.currentTimeMillis();
      JsonObject o = json.getAsJsonObject();
      ClockSync cs = new ClockSync();
      cs.t0 = o.get("t0").getAsLong();
      cs.t1 = o.get("t1").getAsLong();
      cs.t2 = o.get("t2").getAsLong();
      cs.t3 = now;
      return cs;
    }
  
    @Override public JsonElement serialize(ClockSync sync, Type typeOfSrc, JsonSerializationContext context)
    { JsonObject o = new JsonObject();
      long now = System.currentTimeMillis();
      // The passed object's fields are ignored; a fresh request carries only the send time, with
      // the other three stamps zeroed.
      o.add("t0", context.serialize(now));
      o.add("t1", context.serialize(0L));
      o.add("t2", context.serialize(0L));
      o.add("t3", context.serialize(0L));
      return o;
    }
  }
  
  public static class ServerAdapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync>
  { public ClockSync deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    { long now = AgentServerTime.now();
      JsonObject o = json.getAsJsonObject();
      ClockSync cs = new ClockSync();
      cs.t0 = o.get("t0").getAsLong();
      cs.t1 = now;
      cs.t2 = 0;
      cs.t3 = 0;
      return cs;
    }
  
    @Override public JsonElement serialize(ClockSync sync, Type typeOfSrc, JsonSerializationContext context)
    { JsonObject o = new JsonObject();
      long now = AgentServerTime.now();
      o.add("t0", context.serialize(sync.t0));
      o.add("t1", context.serialize(sync.t1));
      o.add("t2", context.serialize(now));
      o.add("t3", context.serialize(0L));
      return o;
    }
  }
  
  /**
   * Average of the two one-way clock differences. Example: t0=100, t1=160, t2=170, t3=130 gives
   * (60 + 40) / 2 = 50, so the server clock runs 50 ahead; integer division truncates odd sums.
   */
  public long getOffset()
  { return ((t1 - t0) + (t2 - t3)) / 2; }

  /**
   * Elapsed device time for the whole exchange, including server time between t1 and t2; with the
   * example above, 130 - 100 = 30.
   */
  public long getRoundTripTime()
  { return t3 - t0; }
}
