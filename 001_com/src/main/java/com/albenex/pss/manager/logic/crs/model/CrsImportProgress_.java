/*
 * JPA static metamodel for CrsImportProgress. The persistence provider fills the volatile
 * attribute fields at startup, and criteria queries use them for type-safe access. The string
 * constants give the same attribute names at compile time, for places that need a constant, such
 * as the entity's index annotation.
 */
package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(CrsImportProgress.class)
public abstract class CrsImportProgress_ extends SerializableHibernateEntity_ {
    
    public static volatile SingularAttribute<CrsImportProgress, String> callId;
    public static volatile SingularAttribute<CrsImportProgress, ImportProfile>  profile;
    public static volatile SingularAttribute<CrsImportProgress, Boolean> imported;
    /**
     * Refers to the entity type itself, not to one attribute.
     */
    public static volatile EntityType<CrsImportProgress> class_;
    public static volatile SingularAttribute<CrsImportProgress, Date> timestamp;
    
    public static final String CALL_ID = "callId";
    public static final String PROFILE = "profile";
    public static final String IMPORTED = "imported";
    public static final String TIMESTAMP = "timestamp"; 

}
