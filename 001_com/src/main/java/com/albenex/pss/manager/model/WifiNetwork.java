/*
 * Defines a Wi-Fi network that JPA embeds in an owning entity through property access, adding
 * security, identity, signal threshold and band-ignore settings to the SSID and key fields
 * inherited from WifiNetworkBase. The value type supplies equality, a short hash over a list of
 * networks, and a copy whose SSID has its apostrophe substituted. That copy comes from a
 * serialised copy, and then the base-class fields are set on it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;

import java.io.Serializable;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.annotations.JdbcTypeCode;

@Embeddable
@Access(AccessType.PROPERTY)
public class WifiNetwork extends WifiNetworkBase implements Serializable
{
    private static final long serialVersionUID = 1L;

    private WifiSecurity  security;
    private String        authIdentity;
    private SignalThreshold    signalThreshold;
    private boolean ignore24xxMhz;
    private boolean ignore5xxxMhz;

    /**
     * New networks default to WPA2-PSK, an empty identity, key type none, a default signal
     * threshold and both bands in use.
     */
    public WifiNetwork()
    {
        security        = WifiSecurity.wpa2_psk;
        authIdentity    = "";
        keyType         = WifiKeyType.none;
        signalThreshold = new SignalThreshold();
        ignore24xxMhz   = false;
        ignore5xxxMhz   = false;
    }

    @Column(nullable = false)
    public WifiSecurity getSecurity()
    {
        return security;
    }

    public void setSecurity(WifiSecurity security)
    {
        this.security = security;
    }

    /**
     * Stored as a CLOB and declared non-null; the constructor starts it as "" so a new network
     * meets that rule.
     */
    @Column(nullable = false)
    @JdbcTypeCode(Types.CLOB)
    public String getAuthIdentity()
    {
        return authIdentity;
    }

    public void setAuthIdentity(String authIdentity)
    {
        this.authIdentity = authIdentity;
    }

    /**
     * Embedded, so its fields become columns of the owning table; WifiNetworkWithBehaviour renames
     * them.
     */
    @Embedded
    public SignalThreshold getSignalThreshold()
    {
        return signalThreshold;
    }

    public void setSignalThreshold(SignalThreshold signalThreshold)
    {
        this.signalThreshold = signalThreshold;
    }

    /**
     * true means the network is not used on the 2.4 GHz band; getIgnore5xxxMhz does the same for 5
     * GHz.
     */
    @Column(nullable = false)
    public boolean getIgnore24xxMhz()
    {
        return ignore24xxMhz;
    }

    public void setIgnore24xxMhz(boolean ignore24xxMhz)
    {
        this.ignore24xxMhz = ignore24xxMhz;
    }

    @Column(nullable = false)
    public boolean getIgnore5xxxMhz()
    {
        return ignore5xxxMhz;
    }

    public void setIgnore5xxxMhz(boolean ignore5xxxMhz)
    {
        this.ignore5xxxMhz = ignore5xxxMhz;
    }

    /**
     * Serialises the whole list with the simple Gson, takes its MD5 hex and keeps the first 10
     * characters. Any change to a network's serialised fields or to list order changes the hash,
     * and a null list gives "".
     */
    public static String getHash(List<WifiNetwork> networks){
        if (networks == null){
            return "";
        }
        return DigestUtils.md5Hex(MetadataGsonBuilder.createSimpleGson().toJson(networks)).substring(0, 10);
    }

    /**
     * Uses the same six fields as equals: threshold, identity, key text, key type, security and
     * SSID bytes. hidden and the two band-ignore flags are left out, so networks that differ only
     * in them are equal and hash alike.
     */
    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        result = prime * result + (signalThreshold == null ? 0 : signalThreshold.hashCode());
        result = prime * result + (authIdentity == null ? 0 : authIdentity.hashCode());
        result = prime * result + (keyText == null ? 0 : keyText.hashCode());
        result = prime * result + (keyType == null ? 0 : keyType.hashCode());
        result = prime * result + (security == null ? 0 : security.hashCode());
        // Arrays.hashCode hashes the SSID by content, so equal byte arrays give equal hashes.
        result = prime * result + Arrays.hashCode(ssid);
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;
        if (obj == null) return false;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // WifiNetwork.
        if (getClass() != obj.getClass()) return false;
        WifiNetwork other = (WifiNetwork) obj;
        if (!ObjectUtil.areEqual(signalThreshold, other.signalThreshold)) return false;
        if (!StringUtil.areEqual(authIdentity, other.authIdentity)) return false;
        if (keyText == null)
        {
            if (other.keyText != null) return false;
        }
        else if (!keyText.equals(other.keyText)) return false;
        if (keyType != other.keyType) return false;
        if (security != other.security) return false;
        if (!Arrays.equals(ssid, other.ssid)) return false;

        return true;
    }

    @Override
    public String toString()
    {
        // The SSID is raw bytes, so it is rendered through fromAsciiWithHex instead of being
        // decoded as text; ssid must not be null here.
        return StringUtil.fromAsciiWithHex(ssid, 0, ssid.length);
    }

    /*
     * Tries to substitute the apostrophe in the network ssid. If that succeeds, returns a clone
     * of the Wifi network with the updated ssid; otherwise returns null.
     */
    public WifiNetwork tryCloneWithSubstitutedApostrophe()
    {
        // A null result means there was nothing to substitute, and the method returns null without
        // making a copy.
        byte[] newSsid = NetworkHelper.trySubstituteSsidApostrophe(ssid);
        if (newSsid == null)
        {
            return null;
        }
        WifiNetwork clone = ObjectUtil.serialisedCopy(this);
        // The base class is not serialisable, so its fields are copied across here.
        clone.keyText = keyText;
        clone.keyType = keyType;
        clone.hidden = hidden;
        // The new SSID is set last so that it replaces the SSID just copied from this object.
        clone.setSsid(newSsid);
        return clone;
    }
}
