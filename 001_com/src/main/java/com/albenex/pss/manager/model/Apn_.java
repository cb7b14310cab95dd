/*
 * JPA static metamodel for the Apn entity. The persistence provider fills the volatile attribute
 * fields at startup for type-checked criteria queries. The string constants repeat the property
 * names for queries built from strings.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Apn.class)
public abstract class Apn_ extends SerializableHibernateEntity_
{	
	public static volatile SingularAttribute<Apn, String> mobileCountryCode;
	public static volatile SingularAttribute<Apn, String> mobileNetworkCode;
	/**
	 * Typed as Integer because the metamodel uses the boxed type for the entity's primitive int
	 * priority.
	 */
	public static volatile SingularAttribute<Apn, Integer> priority;
	public static volatile SingularAttribute<Apn, String> apn;
	public static volatile SingularAttribute<Apn, String> userName;
	public static volatile SingularAttribute<Apn, String> password;
	public static volatile EntityType<Apn> class_;
	
	/**
	 * These strings must stay equal to the Apn property names for string-based queries to resolve.
	 */
	public static final String MOBILE_COUNTRY_CODE = "mobileCountryCode";
	public static final String MOBILE_NETWORK_CODE = "mobileNetworkCode";
	public static final String PRIORITY = "priority";
	public static final String APN = "apn";
	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "password";
}
