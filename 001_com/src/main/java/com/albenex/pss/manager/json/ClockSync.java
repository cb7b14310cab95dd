package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * API to use for communicating clock sync status from a WB.
 */

public class ClockSync {

	private long t0; // Server timestamp at start of request
	private long t1; // Client timestamp at arrival of request
	private long t2; // Client timestamp at start of response
	/**
	 * Only ever set when a response is deserialised.
	 */
	private long t3; // Server timestamp at arrival of response
	
	public static class Adapter implements JsonDeserializer<ClockSync>, JsonSerializer<ClockSync> {

		public ClockSync deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// Read before parsing so that the arrival time sits as close as possible to receipt.
			long now = System.currentTimeMillis();
			JsonObject o = json.getAsJsonObject();
			ClockSync cs = new ClockSync();
			cs.t0 = o.get("t0").getAsLong();
			cs.t1 = o.get("t1").getAsLong();
			cs.t2 = o.get("t2").getAsLong();
			// A t1 of zero marks an incoming request, so the receive time goes into t1; otherwise
			// this is a reply and the time goes into t3.
			if( cs.t1 == 0 )
				cs.t1 = now;
			else
				cs.t3 = now;
			return cs;
		}

		public JsonElement serialize(ClockSync sync, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject o = new JsonObject();
			long now = System.currentTimeMillis();
			// A t0 of zero means a new sync is starting, so the current time is sent as t0 and the
			// other fields as zero; otherwise the reply is stamped with t2.
			if( sync.t0 == 0 ) {
				o.add("t0", context.serialize(now));
				o.add("t1", context.serialize(0L));
				o.add("t2", context.serialize(0L));
				o.add("t3", context.serialize(0L));
			}
			else {
				o.add("t0", context.serialize(sync.t0));
				o.add("t1", context.serialize(sync.t1));
				o.add("t2", context.serialize(now));
				o.add("t3", context.serialize(0L));
			}
			return o;
		}
	}
	
	public long getOffset() {
		// Standard NTP offset. For example t0=100, t1=160, t2=170, t3=130 gives ((60)+(40))/2 = 50
		// ms.
		return ((t1 - t0) + (t2 - t3)) / 2;
	}

}
