/*
 * JPA static metamodel for PlatformPrivateKey. The persistence provider fills its attribute fields
 * so that criteria queries can refer to the entity's attributes by type.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.platform.PlatformKey;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link PlatformPrivateKey}.
 *
 */
@StaticMetamodel(PlatformPrivateKey.class)
public abstract class PlatformPrivateKey_ extends SerializableHibernateEntity_ {

    /**
     * Null until the provider populates the metamodel. KEY_ID and KEY give the same attribute
     * names as plain strings.
     */
    public static volatile SingularAttribute<PlatformPrivateKey, String> keyId;
    public static volatile EntityType<PlatformPrivateKey> class_;
    public static volatile SingularAttribute<PlatformPrivateKey, PlatformKey> key;

    public static final String KEY_ID = "keyId";
    public static final String KEY = "key";

}
