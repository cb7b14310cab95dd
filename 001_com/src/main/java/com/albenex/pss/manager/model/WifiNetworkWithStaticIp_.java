/*
 * JPA static metamodel for WifiNetworkWithStaticIp: the string constants name its two properties
 * for string-based queries, and the provider fills the volatile attribute fields at startup,
 * leaving them null until then.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WifiNetworkWithStaticIp.class)
public abstract class WifiNetworkWithStaticIp_
{
    public static final String WIFI_NETWORK="wifiNetwork";
    public static final String STATIC_IP_ADDRESS_CONFIG="staticIpAddressConfig";

    public static volatile SingularAttribute<WifiNetworkWithStaticIp, WifiNetwork> wifiNetwork;
    public static volatile EmbeddableType<WifiNetworkWithStaticIp> class_;
    public static volatile SingularAttribute<WifiNetworkWithStaticIp, StaticIpAddressConfig> staticIpAddressConfig;

}
