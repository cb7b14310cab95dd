/*
 * Carries named parameters as a map of strings, with typed objects turned into strings through a
 * Transport. Senders set strings, numbers, booleans or dates directly and stage objects with
 * setObjectParam. packBeforeSending then packs each staged object into a string parameter of the
 * same name, adds a class-name parameter for transport versions 2 and below, and drops the staging
 * map. Receivers read strings at once, but unpackAfterReceiving only records the transport and
 * version, and each getObjectParam call unpacks lazily. So getObjectParam needs
 * unpackAfterReceiving first, and staging works only before packing.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientJobExportResult;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;
import com.albenex.pss.util.json.Transport.PackForTransport;
import com.albenex.pss.util.json.Transport.TransportException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VdsMessage implements Transport.PackForTransport
{
	private static final Log LOG = Log.makeLog();

	private static final String PAYLOAD = "PAYLOAD";

	/**
	 * Appended to a parameter name to form the parameter that carries its class name, for example
	 * "PAYLOAD__CLASS".
	 */
	private static final String LEGACY_CLASS_SUFFIX = "__CLASS";

	private int messageVersion = 1;

	/**
	 * Null until the first setParam; readers treat null as having no parameters.
	 */
	private Map<String, String> params = null;
	/**
	 * Objects staged for packing. It is transient, unlike params, which hold the sent values.
	 */
	private transient Map<String, Object> packObjectParams = new HashMap<>();

	/**
	 * Set only by unpackAfterReceiving and needed by every getObjectParam call.
	 */
	private transient Transport unpackTransport;
	private transient int unpackTransportVersion;

	/**
	 * Maps each listed class to a fixed name string sent with its packed value for transport
	 * versions 2 and below. Several of these strings differ from the class's current package or
	 * nesting.
	 */
	private static final Map<Class<?>, String> LEGACY_CLASS_NAMES;
	static
	{
		LEGACY_CLASS_NAMES = new HashMap<>();
		LEGACY_CLASS_NAMES.put(ExportRequest.class, "com.albenex.pss.manager.webserver.data.ExportRequest");
		LEGACY_CLASS_NAMES.put(VdsExportHandler.VdsResponseCode.class, "com.albenex.pss.manager.webserver.vds.VdsExportHandler$VdsResponseCode");
		LEGACY_CLASS_NAMES.put(VdsClientEventResponse.class, "com.albenex.pss.manager.model.vds.VdsClientEventResponse");
		LEGACY_CLASS_NAMES.put(VdsClientJobExportResult.class, "com.albenex.pss.manager.model.vds.VdsClient$VdsClientJobExportResult");
		LEGACY_CLASS_NAMES.put(VdsLoginHandler.VdsLoginResponse.class, "com.albenex.pss.manager.webserver.vds.VdsLoginHandler$VdsLoginResponse");
		LEGACY_CLASS_NAMES.put(VdsClientReportHandler.VdsClientReport.class, "com.albenex.pss.manager.webserver.vds.VdsClientReportHandler$VdsClientReport");
		LEGACY_CLASS_NAMES.put(String.class, "java.lang.String");
		LEGACY_CLASS_NAMES.put(Long.class, "java.lang.Long");
		LEGACY_CLASS_NAMES.put(long[].class, "[J");
	}

	protected VdsMessage()
	{
	}

	@Override
	public String toString()
	{
		return String.format("%s[params=%s]", getClass().getSimpleName(), this.params);
	}

	protected int getMessageVersion()
	{
		return messageVersion;
	}

	/**
	 * Creates the map on first use, and a later call with the same name overwrites. A null value
	 * is stored but reads back as absent.
	 */
	public VdsMessage setParam(String name, String value)
	{
		if(this.params == null)
			this.params = new HashMap<>();

		this.params.put(name, value);
		return this;
	}

	public String getParam(String name, String defaultIfNone)
	{
		String s = this.params == null ? null : this.params.get(name);
		return s == null ? defaultIfNone : s;
	}

	/**
	 * Stored as epoch milliseconds through the long overload. A null date leaves any existing
	 * value unchanged.
	 */
	public VdsMessage setParam(String name, Date date)
	{
		if(date != null)
			setParam(name, date.getTime());
		return this;
	}

	@Override
	public void packBeforeSending(Transport transport, int transportVersion) throws TransportException
	{
		for(Map.Entry<String, Object> entry : packObjectParams.entrySet())
		{
			String name = entry.getKey();
			Object payload = entry.getValue();

			try
			{
				if(payload instanceof PackForTransport)
				{
					PackForTransport packForTransportPayload = (PackForTransport) payload;
					packForTransportPayload.packBeforeSending(transport, transportVersion);
				}
				// Nested PackForTransport objects pack their own contents first. Then the whole
				// object is packed and stored under its name, replacing any string parameter of
				// that name.
				setParam(name, transport.pack(payload, transportVersion));
				if(transportVersion <= 2)
				{
					// For example, an ExportRequest payload at version 2 also gets
					// "PAYLOAD__CLASS". Classes missing from the map get no class-name parameter.
					String legacyClassName = LEGACY_CLASS_NAMES.get(payload.getClass());
					if(legacyClassName != null)
						setParam(name + LEGACY_CLASS_SUFFIX, legacyClassName);
				}
			}
			catch(TransportException jx)
			{
				LOG.error(jx, "Pack failed for: %s", payload);
				throw jx;
			}
		}

		// Packing is one-shot. After this, a second pack, setObjectParam or getPrePackObjectParam
		// would find the staging map null.
		this.packObjectParams = null; // Truth from now on is the String params
	}

	@Override
	public void unpackAfterReceiving(Transport transport, int transportVersion) throws TransportException
	{
		unpackTransport = transport;
		unpackTransportVersion = transportVersion;
	}

	public VdsMessage setObjectParam(String name, Object payload)
	{
		// A null payload is skipped, so the receiver's getObjectParam returns null or the given
		// default.
		if(payload != null)
			packObjectParams.put(name, payload);

		return this;
	}

	/**
	 * Reads a staged object before packing. The cast throws ClassCastException if the staged type
	 * differs.
	 */
	protected <T> T getPrePackObjectParam(String name, Class<T> clazz)
	{
		return clazz.cast(this.packObjectParams.get(name));
	}

	public <T> T getObjectParam(String name, Class<T> clazz)
		throws TransportException
	{
		String paramAsString = getParam(name, null);
		if(paramAsString == null)
			return null;

		try
		{
			// Each call unpacks the string again; nothing is cached.
			Object objectParam = unpackTransport.unpack(paramAsString, clazz, unpackTransportVersion);

			// Mirrors packing: a nested PackForTransport object gets the same transport and
			// version so it can unpack its own contents.
			if(objectParam instanceof PackForTransport)
			{
				PackForTransport packForTransportPayload = (PackForTransport) objectParam;
				packForTransportPayload.unpackAfterReceiving(unpackTransport, unpackTransportVersion);
			}
			return clazz.cast(objectParam);
		}
		catch(TransportException e)
		{
			LOG.error(e, "Error unpacking payload as %s", clazz);
			throw e;
		}
	}

	public <T> T getObjectParam(String name, Class<T> clazz, T defaultIfNull)
		throws TransportException
	{
		T o = getObjectParam(name, clazz);
		return o == null ? defaultIfNull : o;
	}

	public VdsMessage setPayload(Object payload)
	{
		return setObjectParam(PAYLOAD, payload);
	}

	public <T> T getPayload(Class<T> clazz)
		throws TransportException
	{
		return getObjectParam(PAYLOAD, clazz);
	}

	public String getStringPayload()
		throws TransportException
	{
		return getObjectParam(PAYLOAD, String.class);
	}

	public VdsMessage setParam(String name, long value)
	{
		return setParam(name, "" + value);
	}

	public VdsMessage setParam(String name, boolean value)
	{
		return setParam(name, "" + value);
	}

	/**
	 * Any non-null string other than a case-insensitive "true" gives false, for example "yes".
	 */
	public Boolean getBooleanParam(String name, Boolean defaultIfNone)
	{
		String s = getParam(name, null);
		return s == null
			   ? defaultIfNone
			   : Boolean.valueOf(s);
	}

	public Date getDateParam(String name, Date defaultIfNone)
	{
		// Rebuilds the date from epoch milliseconds. An unparseable value is logged, and the
		// default is returned.
		Long l = getLongParam(name, null);
		if(l != null)
			return new Date(l);

		return defaultIfNone;
	}

	public Long getLongParam(String name, Long defaultIfNone)
	{
		return parseLong(getParam(name, null), defaultIfNone);
	}

	public String getParamReport()
	{
		if(this.params == null || this.params.isEmpty())
			return "NoParams";
		else
			return this.params.toString();
	}

	/**
	 * Null or empty gives the default without logging. Text such as "12x" or " 5" (parseLong does
	 * not trim) logs an error and also returns the default.
	 */
	public static Long parseLong(String value, Long defaultIfNone)
	{
		if(StringUtil.isNotEmpty(value))
		{
			try
			{
				return Long.parseLong(value);
			}
			catch(NumberFormatException nx)
			{
				LOG.error(nx, "Error parsing long:'%s'", value);
				/* Drop through to returning default */
			}
		}
		return defaultIfNone;
	}
}
