/*
 * Lists IPv4 addressing modes and gives each a display label that toString returns. A Gson adapter
 * maps between JSON names and constants. static_ has a trailing underscore because static is a
 * Java keyword. The adapter translates between "static" and that name in both directions.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public enum Ipv4Mode
{
	unknown("unknown"), disabled("Disabled"), automatic("Automatic"), link_local_only("Link-Local only"), dhcp_only("DHCP only"), static_("Static"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Holds every mode except unknown, which the adapter returns for unrecognised input.
	 */
	public static Ipv4Mode[] VALID = { disabled, automatic, link_local_only, dhcp_only, static_ };
	private String desc;

	private Ipv4Mode(String desc)
	{
		this.desc = desc;
	}

	@Override
	public String toString()
	{
		return desc;
	}

	public static class Adapter implements JsonDeserializer<Ipv4Mode>, JsonSerializer<Ipv4Mode>
	{

		@Override
		public Ipv4Mode deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
				throws JsonParseException
		{
			// Example: "static" becomes static_, "dhcp_only" maps directly, and "Static" or "foo"
			// fall through to unknown.
			String str = json.getAsString();
			if (str.equals("static")) //$NON-NLS-1$
			{
				str = "static_"; //$NON-NLS-1$
			}
			try
			{
				return Ipv4Mode.valueOf(str);
			}
			catch (final IllegalArgumentException e)
			{
				return Ipv4Mode.unknown;
			}
		}

		@Override
		public JsonElement serialize(final Ipv4Mode src, final Type typeOfSrc, final JsonSerializationContext context)
		{
			// Writes the constant name, not the display label, so automatic is sent as "automatic"
			// rather than "Automatic".
			String str = src.name();
			if (str.equals("static_")) //$NON-NLS-1$
			{
				str = "static"; //$NON-NLS-1$
			}
			return new JsonPrimitive(str);
		}

	}
}
