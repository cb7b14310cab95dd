/*
 * Provides the JPA static metamodel for BatteryStatusEvent, with typed attributes filled in by the
 * persistence provider and string constants naming the same properties.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(BatteryStatusEvent.class)
public abstract class BatteryStatusEvent_ extends SerializableReplicatableHibernateEntity_ {

	/**
	 * Typed by the nested enum, so criteria comparisons on this attribute take BadBatteryId
	 * values, not the raw asterisk strings.
	 */
	public static volatile SingularAttribute<BatteryStatusEvent, BatteryStatusEvent.BadBatteryId> badBatteryId;
	public static volatile EntityType<BatteryStatusEvent> class_;
	public static volatile SingularAttribute<BatteryStatusEvent, Device> device;
	public static volatile SingularAttribute<BatteryStatusEvent, Date> timestamp;

	public static final String BAD_BATTERY_ID = "badBatteryId";
	public static final String DEVICE = "device";
	public static final String TIMESTAMP = "timestamp";
}
