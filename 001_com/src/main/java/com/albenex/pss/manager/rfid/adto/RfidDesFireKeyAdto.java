/*
 * Holds one set of DESFire key settings as nine string fields, copied field for field from a
 * RfidDesFireKeySettingsBase or filled in through the no-argument constructor. Equality and hash
 * code cover all nine fields, so two instances holding the same settings compare equal and
 * collapse together in hash-based collections.
 */
package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.rfid.model.RfidDesFireKeySettingsBase;

import java.util.Objects;

public class RfidDesFireKeyAdto {

    public String key;
    public String appId;
    public String keyIndex;
    public String keyType;
    public String keyMode;
    public String fileIndex;
    public String dataOffset;
    public String dataLength;
    public String commsMode;

    public RfidDesFireKeyAdto() {
    }

    /**
     * Reads every field of settings directly, so a null settings throws NullPointerException; the
     * strings are taken as they are, with no parsing or validation.
     */
    public RfidDesFireKeyAdto( RfidDesFireKeySettingsBase settings ) {
        this.key = settings.key;
        this.appId = settings.appId;
        this.keyIndex = settings.keyIndex;
        this.keyType = settings.keyType;
        this.keyMode = settings.keyMode;
        this.fileIndex = settings.fileIndex;
        this.dataOffset = settings.dataOffset;
        this.dataLength = settings.dataLength;
        this.commsMode = settings.commsMode;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof RfidDesFireKeyAdto )) return false;
        RfidDesFireKeyAdto that = (RfidDesFireKeyAdto)o;
        // Objects.equals treats two null fields as equal, so two default-constructed instances
        // compare equal.
        return Objects.equals( key, that.key ) && Objects.equals( appId, that.appId ) && Objects.equals( keyIndex, that.keyIndex ) && Objects.equals( keyType, that.keyType ) && Objects.equals( keyMode, that.keyMode ) && Objects.equals( fileIndex, that.fileIndex ) && Objects.equals( dataOffset, that.dataOffset ) && Objects.equals( dataLength, that.dataLength ) && Objects.equals( commsMode, that.commsMode );
    }

    @Override
    public int hashCode() {
        return Objects.hash( key, appId, keyIndex, keyType, keyMode, fileIndex, dataOffset, dataLength, commsMode );
    }
}
