/*
 * Holds MIFARE Classic key settings (a key string, a key type, a sector and a block), copied from
 * a RfidMifareClassicKeySettingsBase or set directly, with value equality over all four fields.
 */
package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.rfid.RfidMifareClassicKeyType;
import com.albenex.pss.manager.rfid.model.RfidMifareClassicKeySettingsBase;

import java.util.Objects;

public class RfidMifareClassicKeyAdto {

    public String tagKey;
    public RfidMifareClassicKeyType keyType;
    public int sector;
    public int block;

    public RfidMifareClassicKeyAdto() {
    }

    /**
     * A null settings throws NullPointerException, since its fields are read directly.
     */
    public RfidMifareClassicKeyAdto( RfidMifareClassicKeySettingsBase settings ) {
        this.tagKey = settings.tagKey;
        this.keyType = settings.keyType;
        this.sector = settings.sector;
        this.block = settings.block;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof RfidMifareClassicKeyAdto )) return false;
        RfidMifareClassicKeyAdto that = (RfidMifareClassicKeyAdto)o;
        // The int fields and the enum key type compare with ==, and the key string with
        // null-tolerant Objects.equals.
        return sector == that.sector && block == that.block && Objects.equals( tagKey, that.tagKey ) && keyType == that.keyType;
    }

    @Override
    public int hashCode() {
        return Objects.hash( tagKey, keyType, sector, block );
    }
}
