/*
 * JPA static metamodel for ChargeEntry, giving type-safe handles on its persistent attributes for
 * use in criteria queries. The persistence provider fills the volatile static attribute fields
 * when it bootstraps, so they stay null until then. The string constants hold the same attribute
 * names and can be used at any time, for instance in string-based queries or metamodel lookups.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ChargeEntry.class)
public abstract class ChargeEntry_ extends SerializableReplicatableHibernateEntity_ {
	/**
	 * Primitive properties of the entity appear here with their wrapper types, so battery is an
	 * Integer attribute and temperature a Double. Each field name must match the entity's property
	 * name exactly, or the provider cannot bind it.
	 */
	public static volatile SingularAttribute<ChargeEntry, Date> dataTimestamp;
	public static volatile SingularAttribute<ChargeEntry, Long> timeRecording;
	public static volatile SingularAttribute<ChargeEntry, Long> timeSinceFullyCharged;
	public static volatile SingularAttribute<ChargeEntry, Integer> battery;
	public static volatile SingularAttribute<ChargeEntry, Long> uptime;
	public static volatile SingularAttribute<ChargeEntry, Long> timeShutdown;
	public static volatile SingularAttribute<ChargeEntry, String> rowType;
	public static volatile SingularAttribute<ChargeEntry, Date> logTimestamp;
	public static volatile SingularAttribute<ChargeEntry, String> powerState;
	public static volatile SingularAttribute<ChargeEntry, Long> timeSuspended;
	public static volatile SingularAttribute<ChargeEntry, String> systemState;
	public static volatile SingularAttribute<ChargeEntry, String> chargerState;
	public static volatile SingularAttribute<ChargeEntry, String> shutdownReason;
	public static volatile SingularAttribute<ChargeEntry, Double> temperature;
	/**
	 * Handle on the entity type itself rather than on one attribute.
	 */
	public static volatile EntityType<com.albenex.pss.manager.model.ChargeEntry> class_;
	public static volatile SingularAttribute<ChargeEntry, Device> device;
	public static volatile SingularAttribute<ChargeEntry, Long> tripTime;

	/**
	 * Each constant repeats its attribute's name as a string and must be renamed together with the
	 * property.
	 */
	public static final String DATA_TIMESTAMP = "dataTimestamp";
	public static final String TIME_RECORDING = "timeRecording";
	public static final String TIME_SINCE_FULLY_CHARGED = "timeSinceFullyCharged";
	public static final String BATTERY = "battery";
	public static final String UPTIME = "uptime";
	public static final String TIME_SHUTDOWN = "timeShutdown";
	public static final String ROW_TYPE = "rowType";
	public static final String LOG_TIMESTAMP = "logTimestamp";
	public static final String POWER_STATE = "powerState";
	public static final String TIME_SUSPENDED = "timeSuspended";
	public static final String SYSTEM_STATE = "systemState";
	public static final String CHARGER_STATE = "chargerState";
	public static final String SHUTDOWN_REASON = "shutdownReason";
	public static final String TEMPERATURE = "temperature";
	public static final String DEVICE = "device";
	public static final String TRIP_TIME = "tripTime";
}
