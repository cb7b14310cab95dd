/*
 * Registers Gson type adapters on a GsonBuilder passed in by the caller; the caller then builds
 * the Gson instance itself. registerTypeAdapters installs general factories (enums, override
 * hooks, pairs) and fixed adapters for date and time types, UUID, IntPreservedObject and wrapped
 * ISO dates. registerCommonTypeAdapters adds adapters for network, Wi-Fi and device JSON types,
 * most of which supply their own nested Adapter class. Neither method builds or returns anything,
 * and a caller may apply both to the same builder.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.json.ChargerStatus;
import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.json.ClockSyncClientState;
import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.json.IfType;
import com.albenex.pss.manager.json.Ipv4Mode;
import com.albenex.pss.manager.json.PingMode;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.json.RtspAuthMode;
import com.albenex.pss.manager.json.WifiConnectionStatus;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiMode;
import com.albenex.pss.manager.json.WifiPowerMode;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.util.GsonObjectWithAdvancedSerializationTypeAdapterFactory;
import com.albenex.pss.util.json.JsonEnumAdapterFactory;
import com.albenex.pss.util.json.adapters.DateToTimestampTypeAdapter;
import com.albenex.pss.util.json.adapters.Inet4AddressAdapter;
import com.albenex.pss.util.json.adapters.InstantToTimestampTypeAdapter;
import com.albenex.pss.util.json.adapters.IntPreservedObjectTypeAdapter;
import com.albenex.pss.util.json.adapters.IsoDateToTimestampTypeAdapter;
import com.albenex.pss.util.json.adapters.LocalTimeTypeAdapter;
import com.albenex.pss.util.json.adapters.ObjectWithGsonOverridesTypeAdapterFactory;
import com.albenex.pss.util.json.adapters.PairAdapterFactory;
import com.albenex.pss.util.json.adapters.UtcMidnightDateLocalDateTimestampTypeAdapter;
import com.albenex.pss.util.json.adapters.UuidTypeAdapter;
import com.google.gson.GsonBuilder;

import java.net.Inet4Address;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.UUID;

public class TypeAdapterUtil {

	/**
	 * Adds to the given builder in place; the builder must not be null.
	 */
	public static void registerTypeAdapters(GsonBuilder gb) {
		// Generic enum adapter.
		gb.registerTypeAdapterFactory(new JsonEnumAdapterFactory());

		// A factory, unlike a fixed adapter, is asked about every type Gson looks up, and per the
		// Gson contract it may decline a type by returning null.
		gb.registerTypeAdapterFactory(new ObjectWithGsonOverridesTypeAdapterFactory());
		gb.registerTypeAdapterFactory(new GsonObjectWithAdvancedSerializationTypeAdapterFactory());

		// Pair values are handled by a factory rather than a fixed adapter, so a single
		// registration can cover every parameterization of the type.
		gb.registerTypeAdapterFactory(new PairAdapterFactory());

		// Dates / times
		gb.registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter());
		// registerTypeAdapter binds to the exact class only, so java.util.Date and its java.sql
		// subclasses each need their own registration, even with the same adapter type.
		gb.registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter());
		gb.registerTypeAdapter(java.sql.Date.class, new DateToTimestampTypeAdapter());
		gb.registerTypeAdapter(Timestamp.class, new DateToTimestampTypeAdapter());
		// LocalDate is handled by its own adapter, separate from the Date-based types above.
		gb.registerTypeAdapter(LocalDate.class, new UtcMidnightDateLocalDateTimestampTypeAdapter());
		gb.registerTypeAdapter(LocalTime.class, new LocalTimeTypeAdapter());

		// Each of these fixed adapters is created once here and shared by every Gson instance
		// built from this builder.
		gb.registerTypeAdapter(UUID.class, new UuidTypeAdapter());
		// Preserves extra properties via an IntPreservedObject instance, passing integer values through as integers.
		gb.registerTypeAdapter(IntPreservedObject.class, new IntPreservedObjectTypeAdapter());

		// Some inputs come in ISO date format.
		gb.registerTypeAdapter(IsoDateToTimestampTypeAdapter.WrappedIsoGsonDate.class, new IsoDateToTimestampTypeAdapter());
	}

	/**
	 * Same exact-type registration as above; a field declared with a supertype of one of these
	 * classes would not use these adapters.
	 */
	public static void registerCommonTypeAdapters(GsonBuilder gb) {
		gb.registerTypeAdapter(WifiPowerMode.class, new WifiPowerMode.Adapter());
		gb.registerTypeAdapter(WifiMode.class, new WifiMode.Adapter());
		gb.registerTypeAdapter(WifiSecurity.class, new WifiSecurity.Adapter());
		gb.registerTypeAdapter(WifiSSID.class, new WifiSSID.Adapter());
		gb.registerTypeAdapter(WifiKeyType.class, new WifiKeyType.Adapter());
		gb.registerTypeAdapter(WifiConnectionStatus.class, new WifiConnectionStatus.Adapter());
		gb.registerTypeAdapter(IfType.class, new IfType.Adapter());
		// The one entry here that uses a shared utility adapter rather than a nested Adapter of
		// its type; it is bound to Inet4Address only.
		gb.registerTypeAdapter(Inet4Address.class, new Inet4AddressAdapter());
		gb.registerTypeAdapter(Ipv4Mode.class, new Ipv4Mode.Adapter());
		gb.registerTypeAdapter(PingMode.class, new PingMode.Adapter());
		gb.registerTypeAdapter(DeviceCapability.class, new DeviceCapability.Adapter());
		gb.registerTypeAdapter(Pss2DeviceCapabilityConfiguration.class, new Pss2DeviceCapabilityConfiguration.Adapter());
		gb.registerTypeAdapter(ChargerStatus.class, new ChargerStatus.Adapter());
		gb.registerTypeAdapter(RtspAuthMode.class, new RtspAuthMode.Adapter());
		gb.registerTypeAdapter(ClockSyncClientState.class, new ClockSyncClientState.Adapter());
		gb.registerTypeAdapter(ClockSync.class, new ClockSync.Adapter());
	}

}
