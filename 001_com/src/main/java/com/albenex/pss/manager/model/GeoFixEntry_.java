/*
 * JPA static metamodel for GeoFixEntry: the persistence provider fills the volatile attribute
 * fields at startup, and criteria queries use them or the string constants to name properties with
 * type checking. Extending the base entity's metamodel mirrors the entity hierarchy so inherited
 * attributes resolve as well.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(GeoFixEntry.class)
public abstract class GeoFixEntry_ extends SerializableReplicatableHibernateEntity_ {

	public static volatile SingularAttribute<GeoFixEntry, Date> timeStamp;
	public static volatile SingularAttribute<GeoFixEntry, Boolean> deleted;
	public static volatile SingularAttribute<GeoFixEntry, GeoFix> fix;
	public static volatile SingularAttribute<GeoFixEntry, GeoFixEntry.GeoLocationSource> source;
	public static volatile EntityType<GeoFixEntry> class_;
	public static volatile SingularAttribute<GeoFixEntry, Device> device;
	public static volatile SingularAttribute<GeoFixEntry, PssUserOrGroup> operator;

	/**
	 * These constants must equal the getter-derived property names; renaming a GeoFixEntry
	 * property means updating them too.
	 */
	public static final String TIME_STAMP = "timeStamp";
	public static final String DELETED = "deleted";
	public static final String FIX = "fix";
	public static final String SOURCE = "source";
	public static final String DEVICE = "device";
	public static final String OPERATOR = "operator";
}
