/*
 * JPA static metamodel for SerializableReplicatableHibernateEntity, exposing its id and version
 * attributes and their names as string constants. Like the entity, it extends the
 * SerializableHibernateEntityBase metamodel, and the provider fills its volatile fields at
 * startup.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SerializableReplicatableHibernateEntity.class)
public abstract class SerializableReplicatableHibernateEntity_ extends SerializableHibernateEntityBase_ {

    public static final String ID = "id";
    public static final String VERSION = "version";
    public static volatile SingularAttribute<SerializableReplicatableHibernateEntity, Long> id;
    public static volatile MappedSuperclassType<SerializableReplicatableHibernateEntity> class_;
    public static volatile SingularAttribute<SerializableReplicatableHibernateEntity, Long> version;

}
