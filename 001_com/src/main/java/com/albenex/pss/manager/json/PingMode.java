/*
 * Lists ping target modes with display labels, and a Gson deserializer that maps exact constant
 * names, falling back to unknown for anything else.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum PingMode
{
	unknown("unknown"), disabled("Disabled"), automatic("Automatic"), default_gateway("Default gateway"), dhcp_server("DHCP server"), fixed_ip("Fixed IP"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Excludes unknown, the value the deserializer returns for an unmatched string such as "Fixed
	 * IP" or "FIXED_IP".
	 */
	public static PingMode[] VALID = { disabled, automatic, default_gateway, dhcp_server, fixed_ip };
	private String desc;

	private PingMode(String desc)
	{
		this.desc = desc;
	}

	@Override
	public String toString()
	{
		return desc;
	}

	public static class Adapter implements JsonDeserializer<PingMode>
	{

		@Override
		public PingMode deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
				throws JsonParseException
		{
			try
			{
				// Matches constant names, not labels: "fixed_ip" gives fixed_ip while "Fixed IP"
				// does not.
				return PingMode.valueOf(json.getAsString());
			}
			catch (final IllegalArgumentException e)
			{
				return PingMode.unknown;
			}
		}

	}
}
