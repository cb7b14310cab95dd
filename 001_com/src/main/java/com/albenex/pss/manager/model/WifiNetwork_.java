/*
 * JPA static metamodel for WifiNetwork: each constant holds a property name for string-based
 * criteria paths, and each volatile field is filled by the persistence provider with the typed
 * attribute for type-checked queries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiSecurity;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WifiNetwork.class)
public abstract class WifiNetwork_
{
    /**
     * These values must match WifiNetwork's property names exactly, or string-based paths built
     * from them will not resolve.
     */
    public static final String IGNORE24XX_MHZ = "ignore24xxMhz";
    public static final String SECURITY = "security";
    public static final String HIDDEN = "hidden";
    public static final String KEY_TEXT = "keyText";
    public static final String AUTH_IDENTITY = "authIdentity";
    public static final String KEY_TYPE = "keyType";
    public static final String IGNORE5XXX_MHZ = "ignore5xxxMhz";
    public static final String SSID = "ssid";
    public static final String SIGNAL_THRESHOLD = "signalThreshold";

    public static volatile SingularAttribute<WifiNetwork, Boolean> ignore24xxMhz;
    public static volatile SingularAttribute<WifiNetwork, WifiSecurity> security;
    public static volatile SingularAttribute<WifiNetwork, Boolean> hidden;
    public static volatile SingularAttribute<WifiNetwork, String> keyText;
    public static volatile SingularAttribute<WifiNetwork, String> authIdentity;
    public static volatile SingularAttribute<WifiNetwork, WifiKeyType> keyType;
    public static volatile SingularAttribute<WifiNetwork, Boolean> ignore5xxxMhz;
    public static volatile EmbeddableType<WifiNetwork> class_;
    /**
     * The SSID is typed as raw bytes, not as a String, so criteria comparisons on it take a byte
     * array.
     */
    public static volatile SingularAttribute<WifiNetwork, byte[]> ssid;
    /**
     * An embeddable value whose enabled, signal_percent and time_s parts get their column names
     * overridden where WifiNetworkWithStaticIp embeds a WifiNetwork.
     */
    public static volatile SingularAttribute<WifiNetwork, SignalThreshold> signalThreshold;

}
