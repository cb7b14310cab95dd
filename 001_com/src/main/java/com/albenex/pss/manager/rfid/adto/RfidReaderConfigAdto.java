/*
 * Carries a reader configuration: a flag, a dump level, the list of per-tag-type mappings, and the
 * legacy mode, key and frequency mask fields; equals and hashCode span all seven fields.
 */
package com.albenex.pss.manager.rfid.adto;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RfidReaderConfigAdto {
    public boolean ignoreLegacyModeSettings;
    public int dumpLevel;
    /**
     * Starts as an immutable empty list, so code that adds mappings must assign a new list first;
     * equality compares the lists element by element through RfidTagTypeMappingAdto.equals.
     */
    public List<RfidTagTypeMappingAdto> rfidTagTypeMappings = Collections.emptyList();

    // legacy fields
    public int mode;
    public String key;
    public String lowFrequencyMask = "FFFFFFFF";
    public String highFrequencyMask = "FFFFFFFF";

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof RfidReaderConfigAdto )) return false;
        RfidReaderConfigAdto that = (RfidReaderConfigAdto)o;
        return ignoreLegacyModeSettings == that.ignoreLegacyModeSettings && dumpLevel == that.dumpLevel && mode == that.mode && Objects.equals( rfidTagTypeMappings, that.rfidTagTypeMappings ) && Objects.equals( key, that.key ) && Objects.equals( lowFrequencyMask, that.lowFrequencyMask ) && Objects.equals( highFrequencyMask, that.highFrequencyMask );
    }

    @Override
    public int hashCode() {
        return Objects.hash( ignoreLegacyModeSettings, dumpLevel, rfidTagTypeMappings, mode, key, lowFrequencyMask, highFrequencyMask );
    }
}
