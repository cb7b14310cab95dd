/*
 * JPA static metamodel for DeviceProfile, used to build typed criteria queries. The volatile
 * attribute fields are filled in by the persistence provider when it starts, and the String
 * constants give the same attribute names as plain text. Only persisted properties appear here, so
 * the transient parsed configuration has no entry.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

@StaticMetamodel(DeviceProfile.class)
public abstract class DeviceProfile_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<DeviceProfile, String> configuration;
	public static volatile SingularAttribute<DeviceProfile, String> name;
	public static volatile SingularAttribute<DeviceProfile, DeviceProfileFamily> family;
	public static volatile SingularAttribute<DeviceProfile, Integer> priority;
	public static volatile SingularAttribute<DeviceProfile, Date> deletionTimeStamp;
	public static volatile EntityType<DeviceProfile> class_;
	public static volatile SingularAttribute<DeviceProfile, UUID> uuid;
	public static volatile SingularAttribute<DeviceProfile, Integer> globalVersion;

	public static final String CONFIGURATION = "configuration";
	public static final String NAME = "name";
	public static final String FAMILY = "family";
	public static final String PRIORITY = "priority";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
	/**
	 * This String constant shares its name with the imported java.util.UUID type; Java keeps them
	 * apart because one is used as a value and the other as a type.
	 */
	public static final String UUID = "uuid";
	public static final String GLOBAL_VERSION = "globalVersion";

}
