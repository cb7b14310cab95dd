/*
 * JPA static metamodel for the WifiProfile entity: the constants give each stored property name
 * for string-based criteria paths, and the provider fills the volatile typed attributes at
 * startup. It extends the metamodel of SerializableHibernateEntity, so attributes inherited from
 * that base class are reached through the parent type. Only stored properties appear here, and
 * derived flags such as isDeleted or getUsesUserSsids have no entry.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

@StaticMetamodel(WifiProfile.class)
public abstract class WifiProfile_ extends SerializableHibernateEntity_
{
    /**
     * Each value must equal a WifiProfile property name, since queries built from these strings
     * fail at run time rather than at compile time.
     */
    public static final String USER_NETWORK_BEHAVIOUR = "userNetworkBehaviour";
    public static final String STREAMING_SERVER_ENABLED = "streamingServerEnabled";
    public static final String ENABLE_LIVE_STREAMING = "enableLiveStreaming";
    public static final String LTE_ENABLED = "lteEnabled";
    public static final String SETTING_OVERRIDES = "settingOverrides";
    public static final String NAME = "name";
    public static final String ENABLE_WIFI_DOWNLOAD = "enableWifiDownload";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
    public static final String NETWORKS = "networks";
    public static final String UUID = "uuid";
    public static final String USER_NETWORK_POSITION = "userNetworkPosition";
    public static final String GLOBAL_VERSION = "globalVersion";

    /**
     * A ListAttribute rather than a SingularAttribute because networks is an ordered element
     * collection, so criteria joins on it reach WifiNetworkWithBehaviour values.
     */
    public static volatile ListAttribute<WifiProfile, WifiNetworkWithBehaviour> networks;
    public static volatile SingularAttribute<WifiProfile, Date> deletionTimeStamp;
    public static volatile SingularAttribute<WifiProfile, UUID> uuid;
    public static volatile SingularAttribute<WifiProfile, WifiNetworkBehaviour> userNetworkBehaviour;
    public static volatile SingularAttribute<WifiProfile, String> name;
    public static volatile EntityType<WifiProfile> class_;
    public static volatile SingularAttribute<WifiProfile, String> settingOverrides;
    public static volatile SingularAttribute<WifiProfile, Boolean> streamingServerEnabled;
    public static volatile SingularAttribute<WifiProfile, Boolean> enableLiveStreaming;
    public static volatile SingularAttribute<WifiProfile, Boolean> lteEnabled;
    public static volatile SingularAttribute<WifiProfile, Boolean> enableWifiDownload;
    public static volatile SingularAttribute<WifiProfile, Integer> userNetworkPosition;
    /**
     * The version counter that incrementGlobalVersion raises, here typed as Integer for use in
     * query expressions.
     */
    public static volatile SingularAttribute<WifiProfile, Integer> globalVersion;

}
