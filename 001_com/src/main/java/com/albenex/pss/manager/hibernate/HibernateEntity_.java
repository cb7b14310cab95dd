/*
 * Static JPA metamodel for HibernateEntity: provider-populated id and version attributes, with
 * their names as string constants for name-based queries.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HibernateEntity.class)
public abstract class HibernateEntity_ extends HibernateEntityBase_ {
	public static volatile SingularAttribute<HibernateEntity, Long> id;
	public static volatile MappedSuperclassType<HibernateEntity> class_;
	public static volatile SingularAttribute<HibernateEntity, Long> version;
	public static final String ID = "id";
	public static final String VERSION = "version";
}
