/*
 * Holds the key, key type, sector and block needed to read one MIFARE Classic block, with value
 * equality over those four fields and a copy constructor.
 */
package com.albenex.pss.manager.rfid.model;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.rfid.RfidMifareClassicKeyType;

import java.io.Serializable;
import java.util.Objects;

public class RfidMifareClassicKeySettingsBase implements Serializable {
    private static final long serialVersionUID = 936192437311490509L;

    @JsonRedact
    public String tagKey;
    public RfidMifareClassicKeyType keyType;
    public int sector;
    public int block;

    public RfidMifareClassicKeySettingsBase() {}

    public RfidMifareClassicKeySettingsBase(RfidMifareClassicKeySettingsBase keySettings) {
        tagKey = keySettings.tagKey;
        keyType = keySettings.keyType;
        sector = keySettings.sector;
        block = keySettings.block;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        RfidMifareClassicKeySettingsBase that = (RfidMifareClassicKeySettingsBase) o;
        // sector and block are ints, so they compare with ==; tagKey and keyType go through
        // Objects.equals, so null on both sides counts as equal.
        return Objects.equals(tagKey, that.tagKey) && Objects.equals(keyType, that.keyType) && sector == that.sector && block == that.block;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tagKey, keyType, sector, block);
    }
}
