/*
 * Static JPA metamodel for ApplicationInfo, extending the HibernateEntity metamodel, so criteria
 * queries can name its attributes in a type-checked way.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA metadata for the ApplicationInfo table.
 */
@StaticMetamodel(ApplicationInfo.class)
public abstract class ApplicationInfo_ extends HibernateEntity_{
    
    /**
     * The persistence provider fills these volatile static fields at startup, and they stay null
     * until then.
     */
    public static volatile SingularAttribute<ApplicationInfo, String> previousSchemaUpdatedByVersion;
    public static volatile SingularAttribute<ApplicationInfo, String> recentlyAccessedByVersion;
    public static volatile EntityType<ApplicationInfo> class_;   
    public static volatile SingularAttribute<ApplicationInfo, String> previousSchemaHash;

    /**
     * These constants give the same attribute names to APIs that take names, so they must match
     * the entity's property names.
     */
    public static final String PREVIOUS_SCHEMA_UPDATED_BY_VERSION = "previousSchemaUpdatedByVersion";
    public static final String RECENTLY_ACCESSED_BY_VERSION = "recentlyAccessedByVersion";
    public static final String PREVIOUS_SCHEMA_HASH = "previousSchemaHash";
    
}
