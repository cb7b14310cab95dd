/*
 * JPA static metamodel for SerializableHibernateEntity. It exposes the id and version attributes,
 * and their names as string constants, for criteria queries. The provider fills the volatile
 * fields when the persistence unit starts.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SerializableHibernateEntity.class)
public abstract class SerializableHibernateEntity_ extends SerializableHibernateEntityBase_ {

    public static final String ID = "id";
    public static final String VERSION = "version";
    public static volatile SingularAttribute<SerializableHibernateEntity, Long> id;
    public static volatile MappedSuperclassType<SerializableHibernateEntity> class_;
    public static volatile SingularAttribute<SerializableHibernateEntity, Long> version;

}
