/*
 * JPA static metamodel for the SerializableHibernateEntityBase mapped superclass; it declares only
 * the class_ handle.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SerializableHibernateEntityBase.class)
public abstract class SerializableHibernateEntityBase_ extends HibernateEntityBase_ {

    public static volatile MappedSuperclassType<SerializableHibernateEntityBase> class_;

}
