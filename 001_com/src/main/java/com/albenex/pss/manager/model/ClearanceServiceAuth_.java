/*
 * Static metamodel for ClearanceServiceAuth; the persistence provider fills in its json attribute
 * and entity handle at startup, and JSON names the same attribute as a plain string.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClearanceServiceAuth.class)
public abstract class ClearanceServiceAuth_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<ClearanceServiceAuth, String> json;
	public static volatile EntityType<ClearanceServiceAuth> class_;
	
	public static final String JSON = "json";
}
