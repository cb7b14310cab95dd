/*
 * JPA static metamodel for DeviceAvailabilityHistory. The persistence provider fills the attribute
 * fields for criteria queries, and the string constants name the same attributes. The names must
 * stay equal to the entity's property names.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(DeviceAvailabilityHistory.class)
public abstract class DeviceAvailabilityHistory_ extends SerializableHibernateEntity_ {

	/**
	 * The int counts appear as Integer because metamodel attributes take wrapper types.
	 */
	public static volatile SingularAttribute<DeviceAvailabilityHistory, Integer> numAvailable;
	public static volatile SingularAttribute<DeviceAvailabilityHistory, Integer> numAssigned;
	/**
	 * Typed as AuditLocation because the property holds the joined entity.
	 */
	public static volatile SingularAttribute<DeviceAvailabilityHistory, AuditLocation> locationId;
	public static volatile SingularAttribute<DeviceAvailabilityHistory, Integer> numBusy;
	public static volatile SingularAttribute<DeviceAvailabilityHistory, Integer> numCharging;
	public static volatile EntityType<DeviceAvailabilityHistory> class_;
	public static volatile SingularAttribute<DeviceAvailabilityHistory, Date> timestamp;

	public static final String NUM_AVAILABLE = "numAvailable";
	public static final String NUM_ASSIGNED = "numAssigned";
	public static final String LOCATION_ID = "locationId";
	public static final String NUM_BUSY = "numBusy";
	public static final String NUM_CHARGING = "numCharging";
	public static final String TIMESTAMP = "timestamp";

}
