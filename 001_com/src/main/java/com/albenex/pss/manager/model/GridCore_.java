/*
 * JPA static metamodel for GridCore: the persistence provider fills the volatile attributes at
 * startup, and criteria queries use them or the string constants to refer to properties. It
 * extends the base entity's metamodel so inherited attributes stay reachable.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(GridCore.class)
public abstract class GridCore_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<GridCore, Boolean> primaryNode;
	public static volatile SingularAttribute<GridCore, String> webAddress;
	public static volatile SingularAttribute<GridCore, String> name;
	public static volatile EntityType<GridCore> class_;
	public static volatile SingularAttribute<GridCore, String> wsAddress;
	public static volatile SingularAttribute<GridCore, Instant> lastConnectionTimestamp;
	public static volatile SingularAttribute<GridCore, Instant> firstConnectionTimestamp;

	/**
	 * Each constant must match its getter-derived property name, so renaming a property requires
	 * updating it here.
	 */
	public static final String PRIMARY_NODE = "primaryNode";
	public static final String WEB_ADDRESS = "webAddress";
	public static final String NAME = "name";
	public static final String WS_ADDRESS = "wsAddress";
	public static final String LAST_CONNECTION_TIMESTAMP = "lastConnectionTimestamp";
	public static final String FIRST_CONNECTION_TIMESTAMP = "firstConnectionTimestamp";
}
