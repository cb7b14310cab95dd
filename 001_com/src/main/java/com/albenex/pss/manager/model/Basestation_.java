/*
 * Declares the JPA static metamodel for Basestation, so criteria queries can refer to its
 * properties with type checking. The persistence provider fills in the attribute fields at
 * startup. The string constants give the same property names for lookups by name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(Basestation.class)
public abstract class Basestation_ extends SerializableHibernateEntity_ {

	/**
	 * Names follow the properties derived from the getters, so the display name appears as
	 * displayName and the is_local column appears as local.
	 */
	public static volatile SingularAttribute<Basestation, Date> lastSeenTime;
	public static volatile SingularAttribute<Basestation, String> serialNumber;
	public static volatile SingularAttribute<Basestation, String> displayName;
	public static volatile SingularAttribute<Basestation, String> uuid;
	public static volatile SingularAttribute<Basestation, Boolean> local;
	public static volatile SingularAttribute<Basestation, Boolean> connected;
	public static volatile SingularAttribute<Basestation, Integer> randomId;
	public static volatile SingularAttribute<Basestation, Date> firstSeenTime;
	public static volatile SingularAttribute<Basestation, Boolean> wrongUuid;
	public static volatile SingularAttribute<Basestation, AuditLocation> location;
	public static volatile EntityType<Basestation> class_;
	public static volatile SingularAttribute<Basestation, String> softwareVersion;
	public static volatile SingularAttribute<Basestation, BasestationType> basestationType;

	/**
	 * Each string must match a Basestation property name exactly, so renaming a getter there means
	 * changing the matching constant here.
	 */
	public static final String LAST_SEEN_TIME = "lastSeenTime";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String DISPLAY_NAME = "displayName";
	public static final String UUID = "uuid";
	/**
	 * This LOCAL is only the property name string, separate from the Basestation.LOCAL placeholder
	 * instance.
	 */
	public static final String LOCAL = "local";
	public static final String CONNECTED = "connected";
	public static final String RANDOM_ID = "randomId";
	public static final String FIRST_SEEN_TIME = "firstSeenTime";
	public static final String WRONG_UUID = "wrongUuid";
	public static final String LOCATION = "location";
	public static final String SOFTWARE_VERSION = "softwareVersion";
	public static final String BASESTATION_TYPE = "basestationType";
}
