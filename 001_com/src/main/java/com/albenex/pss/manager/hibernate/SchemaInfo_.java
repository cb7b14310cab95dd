/*
 * JPA static metamodel for SchemaInfo. The provider fills the volatile fields at startup, and
 * FINGERPRINT gives the attribute name as text for criteria queries.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SchemaInfo.class)
public abstract class SchemaInfo_ extends HibernateEntity_ {

    public static final String FINGERPRINT = "fingerprint";
    public static volatile SingularAttribute<SchemaInfo, String> fingerprint;
    public static volatile EntityType<SchemaInfo> class_;

}
