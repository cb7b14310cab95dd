/*
 * Static JPA metamodel for Key. It gives typed handles for the shareable flag, fingerprint,
 * description and key text, plus the entity type itself, and string constants with the same
 * attribute names.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Key.class)
public abstract class Key_ extends SerializableHibernateEntity_ {

    public static volatile SingularAttribute<Key, Boolean> shareable;
    public static volatile SingularAttribute<Key, String> fingerprint;
    public static volatile SingularAttribute<Key, String> description;
    public static volatile SingularAttribute<Key, String> keyText;
    public static volatile EntityType<Key> class_;

    /**
     * These constants spell the attribute names as plain strings, for APIs that take a path name
     * instead of a SingularAttribute.
     */
    public static final String SHAREABLE = "shareable";
    public static final String FINGERPRINT = "fingerprint";
    public static final String DESCRIPTION = "description";
    public static final String KEY_TEXT = "keyText";
}
