/*
 * Static JPA metamodel for KeyManagementServiceConfiguration. It exposes each persistent attribute
 * as a typed SingularAttribute, so criteria queries can refer to the enabled flag, host,
 * credentials type, username, password, the protocol major and minor versions and the
 * key-encryption-key UUID without using string names. The JPA provider fills in these static
 * fields at startup. Attributes inherited from the entity's superclass come through
 * SerializableReplicatableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(KeyManagementServiceConfiguration.class)
public abstract class KeyManagementServiceConfiguration_ extends SerializableReplicatableHibernateEntity_ {
    /**
     * Until the persistence unit has initialised the metamodel, these fields stay null, so they
     * can only be used in queries built after startup.
     */
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, Boolean> enabled;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, String> host;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, KeyManagementServiceConfiguration.CredentialsType> credentialsType;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, String> username;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, String> password;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, Integer> protocolMajorVersion;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, Integer> protocolMinorVersion;
    public static volatile SingularAttribute<KeyManagementServiceConfiguration, String> keyEncryptionKeyUuid;
}
