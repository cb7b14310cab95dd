/*
 * Maps one tag type to the read mode used for it, together with the key settings that mode needs
 * and an optional post-processing script. The full constructor keeps only the settings that match
 * the mode, so a mapping built this way carries at most one of the two key objects. Equality
 * compares the nested key objects by their own value equality.
 */
package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.rfid.RfidTagModeType;
import com.albenex.pss.manager.rfid.RfidTagType;
import com.albenex.pss.manager.rfid.model.RfidDesFireKeySettingsBase;
import com.albenex.pss.manager.rfid.model.RfidMifareClassicKeySettingsBase;

import java.util.Objects;

public class RfidTagTypeMappingAdto {

    public RfidTagType rfidTagType;
    public RfidTagModeType rfidTagMode;
    public RfidMifareClassicKeyAdto rfidMifareClassicKey;
    public RfidDesFireKeyAdto rfidDesFireKey;
    public String postProcessingScript;

    public RfidTagTypeMappingAdto() {
    }

    public RfidTagTypeMappingAdto(
        RfidTagType rfidTagType,
        RfidTagModeType rfidTagMode,
        RfidMifareClassicKeySettingsBase rfidMifareClassicKeySettings,
        RfidDesFireKeySettingsBase rfidDesFireKeySettings,
        boolean postProcessingEnabled,
        String postProcessingScript
        ) {
        this.rfidTagType = rfidTagType;
        this.rfidTagMode = rfidTagMode;
        // Mifare settings are kept only in mifareClassicKey mode; under any other mode, or when
        // the settings are null, the field stays null even if settings were passed.
        if ( this.rfidTagMode == RfidTagModeType.mifareClassicKey && rfidMifareClassicKeySettings != null ) {
            this.rfidMifareClassicKey = new RfidMifareClassicKeyAdto( rfidMifareClassicKeySettings );
        }
        // Both desFireKey and desFireKeyFallback take the DESFire settings; for example,
        // desFireKeyFallback with non-null settings yields a copied RfidDesFireKeyAdto.
        if (( this.rfidTagMode == RfidTagModeType.desFireKey || this.rfidTagMode == RfidTagModeType.desFireKeyFallback ) && rfidDesFireKeySettings != null ) {
            this.rfidDesFireKey = new RfidDesFireKeyAdto( rfidDesFireKeySettings );
        }
        // When post-processing is disabled, the script text is dropped and the field stays null,
        // so equals and hashCode ignore whatever text was passed.
        if ( postProcessingEnabled ) {
            this.postProcessingScript = postProcessingScript;
        }
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof RfidTagTypeMappingAdto )) return false;
        RfidTagTypeMappingAdto that = (RfidTagTypeMappingAdto)o;
        return rfidTagType == that.rfidTagType && rfidTagMode == that.rfidTagMode && Objects.equals( rfidMifareClassicKey, that.rfidMifareClassicKey ) && Objects.equals( rfidDesFireKey, that.rfidDesFireKey ) && Objects.equals( postProcessingScript, that.postProcessingScript );
    }

    @Override
    public int hashCode() {
        return Objects.hash( rfidTagType, rfidTagMode, rfidMifareClassicKey, rfidDesFireKey, postProcessingScript );
    }
}
