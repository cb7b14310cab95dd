/*
 * JPA static metamodel for the ApiKey entity. The persistence provider fills the volatile
 * attribute fields when the persistence unit starts, which lets criteria queries refer to ApiKey
 * properties in a type-checked way. The string constants give the same property names for queries
 * written with plain strings.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.Silo;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ApiKey.class)
public abstract class ApiKey_ extends SerializableHibernateEntity_
{ 
   /**
    * Typed by the ApiKeyRole enum, so queries on it compare enum constants.
    */
   public static volatile SingularAttribute<ApiKey, ApiKeyRole> keyRole;
   public static volatile SingularAttribute<ApiKey, PssRole> role;
   public static volatile SingularAttribute<ApiKey, Boolean> audit;
   public static volatile SingularAttribute<ApiKey, String> name;
   public static volatile SingularAttribute<ApiKey, String> secret;
   public static volatile SingularAttribute<ApiKey, Silo> silo;
   /**
    * The entity type itself, also set by the provider.
    */
   public static volatile EntityType<ApiKey> class_;
   public static volatile SingularAttribute<ApiKey, String> key;
   public static volatile SingularAttribute<ApiKey, Date> expiryTimeStamp;

   // --- String constants for JPA Query Criteria.
   public static final String KEY_ROLE = "keyRole";
   /**
    * Each constant must match its attribute's field name exactly, or string-based criteria lookups
    * will fail.
    */
   public static final String ROLE = "role";
   public static final String AUDIT = "audit";
   public static final String NAME = "name";
   public static final String SECRET = "secret";
   public static final String SILO = "silo";
   public static final String KEY = "key";
   public static final String EXPIRY_TIME_STAMP = "expiryTimeStamp";   
}
