/*
 * Static JPA metamodel for HibernateEntityBase; the persistence provider fills class_ at startup.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HibernateEntityBase.class)
public abstract class HibernateEntityBase_ {
	public static volatile MappedSuperclassType<HibernateEntityBase> class_;
}
