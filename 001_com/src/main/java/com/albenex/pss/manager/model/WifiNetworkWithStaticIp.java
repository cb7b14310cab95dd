/*
 * Pairs a WifiNetwork with a StaticIpAddressConfig as a JPA embeddable that is mapped through its
 * getters. Equality and hashing look at both parts, so two pairs match only when the networks
 * match and the IP configs match, with null matching only null. getHash turns a whole list of
 * pairs into a short fingerprint by writing it as JSON and hashing that text.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Property access means the persistence provider reads and writes through the getters and setters,
 * which is why the mapping annotations sit on the getters rather than on the fields.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class WifiNetworkWithStaticIp  implements Serializable
{
    private static final long serialVersionUID = 1L;

    private WifiNetwork wifiNetwork;
    private StaticIpAddressConfig staticIpAddressConfig;

    public WifiNetworkWithStaticIp()
    {
    }

    /**
     * Stores both references as given, and a null IP config is accepted here.
     */
    public WifiNetworkWithStaticIp(WifiNetwork wifiNetwork, StaticIpAddressConfig staticIpConfig)
    {
        this.wifiNetwork = wifiNetwork;
        this.staticIpAddressConfig = staticIpConfig;
    }

    /**
     * Gives the nested signalThreshold fields of the embedded network their own non-null columns
     * with a signal_threshold_ prefix.
     */
    @Embedded
    @NotNull
    @AttributeOverrides({
        @AttributeOverride(name="signalThreshold.enabled", column = @Column(name = "signal_threshold_enabled", nullable = false)),
        @AttributeOverride(name="signalThreshold.signal_percent", column = @Column(name ="signal_threshold_percent", nullable = false)),
        @AttributeOverride(name="signalThreshold.time_s", column = @Column(name = "signal_threshold_time_s", nullable = false))
    })
    public WifiNetwork getWifiNetwork()
    {
        return wifiNetwork;
    }
    public void setWifiNetwork(WifiNetwork wifiNetwork)
    {
        this.wifiNetwork = wifiNetwork;
    }
    @Embedded
    public StaticIpAddressConfig getStaticIpAddressConfig()
    {
        return staticIpAddressConfig;
    }

    public void setStaticIpAddressConfig(StaticIpAddressConfig staticIpAddressConfig)
    {
        this.staticIpAddressConfig = staticIpAddressConfig;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each null part adds 0, so a pair with both parts null hashes to 31 * (31 * 1 + 0) + 0 =
        // 961.
        result = prime * result + ((staticIpAddressConfig == null) ? 0 : staticIpAddressConfig.hashCode());
        result = prime * result + ((wifiNetwork == null) ? 0 : wifiNetwork.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WifiNetworkWithStaticIp other = (WifiNetworkWithStaticIp) obj;
        if (staticIpAddressConfig == null)
        {
            if (other.staticIpAddressConfig != null)
                return false;
        }
        else if (!staticIpAddressConfig.equals(other.staticIpAddressConfig))
            return false;
        if (wifiNetwork == null)
        {
            if (other.wifiNetwork != null)
                return false;
        }
        else if (!wifiNetwork.equals(other.wifiNetwork))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // Shows only the network, so two pairs that differ only in IP config print the same, and a
        // null network prints as an empty string.
        return wifiNetwork == null ? "" : wifiNetwork.toString();
    }

    /**
     * A null list gives an empty string. An empty list is still serialized, as "[]", and hashed,
     * so it yields a full 10-character value.
     */
    public static String getHash(List<WifiNetworkWithStaticIp> networks)
    {
        if(networks == null)
            return "";
        // The MD5 hex digest is 32 characters, and only its first 10 are kept, so the same list
        // contents always give the same 10-character string.
        return DigestUtils.md5Hex(MetadataGsonBuilder.createSimpleGson().toJson(networks)).substring(0, 10); //Unmarshalling not needed in this case so using simple Gson.
    }

}
