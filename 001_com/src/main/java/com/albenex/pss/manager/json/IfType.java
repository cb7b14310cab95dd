/*
 * Lists interface types and supplies a Gson deserializer that maps a JSON string to the constant
 * with exactly that name.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum IfType
{
	unknown, ppp, bnep, wifi, vtun, gsm;

	public static class Adapter implements JsonDeserializer<IfType>
	{

		@Override
		public IfType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
				throws JsonParseException
		{
			try
			{
				// Any string that is not an exact constant name, such as "WIFI" or "eth", yields
				// unknown instead of failing the parse.
				return IfType.valueOf(json.getAsString());
			}
			catch (final IllegalArgumentException e)
			{
				return IfType.unknown;
			}
		}

	}
}
