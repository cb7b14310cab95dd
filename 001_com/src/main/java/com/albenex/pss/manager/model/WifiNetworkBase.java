/*
 * Declares the persisted fields shared by Wi-Fi network types: raw SSID bytes, key type, key text
 * and hidden flag. As a JPA mapped superclass it has no table of its own; each subclass stores
 * these columns through the getters.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.metadata.JsonRedact;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@MappedSuperclass
public abstract class WifiNetworkBase
{
    /**
     * The SSID is the network's audit identifier and is kept as bytes, since an SSID need not be
     * valid text.
     */
    @AuditIdentifier
    protected byte[]              ssid;
    protected WifiKeyType         keyType;
    /**
     * The key text is marked for redaction in JSON output.
     */
    @JsonRedact
    protected String              keyText;
    protected boolean             hidden;

    /**
     * keyType is not set here and stays null; WifiNetwork's constructor sets it to none.
     */
    public WifiNetworkBase()
    {
        ssid    = new byte[0];
        keyText = "";
        hidden  = false;
    }

    @Column(nullable = false)
    public byte[] getSsid()
    {
        return ssid;
    }

    public void setSsid(byte[] ssid)
    {
        this.ssid = ssid;
    }

    @Column(nullable = false)
    public WifiKeyType getKeyType()
    {
        return keyType;
    }

    public void setKeyType(WifiKeyType keyType)
    {
        this.keyType = keyType;
    }

    /**
     * Stored as a CLOB; unlike the other columns it is not declared non-null.
     */
    @JdbcTypeCode(Types.CLOB)
    public String getKeyText()
    {
        return keyText;
    }

    public void setKeyText(String keyText)
    {
        this.keyText = keyText;
    }

    @Column(nullable = false)
    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }
}
