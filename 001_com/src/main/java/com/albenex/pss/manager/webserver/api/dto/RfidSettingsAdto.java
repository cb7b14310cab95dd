/*
 * Builds the RFID settings view sent to the web client, on top of the shared base settings fields.
 * It reads the stored RFID settings for the legacy flag. It then copies each stored tag-type
 * mapping, in stored order, into a new list entry through createTagTypeAdto, which hides the key
 * values.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.model.RfidTagTypeMapping;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.rfid.model.RfidDesFireKeySettingsBase;
import com.albenex.pss.manager.rfid.model.RfidMifareClassicKeySettingsBase;

import java.util.ArrayList;
import java.util.List;

public class RfidSettingsAdto extends BaseSettingsAdto {

    public List<RfidTagTypeMappingAdto> rfidTagTypeMappings = new ArrayList<>();
    public boolean useLegacySettings;
    public String rfidLegacySettings;

    public RfidSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        RfidSettings rfidSettingsTmp = settings.getRfidSettings();
        useLegacySettings = rfidSettingsTmp.useLegacySettings;
        // A null mapping list leaves rfidTagTypeMappings as the empty list created at its
        // declaration, so the client always receives a list.
        if (rfidSettingsTmp.rfidTagTypeMappings != null) {
            rfidSettingsTmp.rfidTagTypeMappings.forEach(rtm -> {
                rfidTagTypeMappings.add(createTagTypeAdto(rtm));
            });
        }
    }

    /**
     * Builds new key settings objects from the stored ones and writes the placeholder into the new
     * object's key field, so the stored mapping keeps its real key. Null key settings stay null in
     * the result.
     */
    private RfidTagTypeMappingAdto createTagTypeAdto(RfidTagTypeMapping mapping) {
        RfidTagTypeMappingAdto adto = new RfidTagTypeMappingAdto();
        adto.rfidTagType = mapping.rfidTagType;
        adto.rfidTagMode = mapping.rfidTagMode;
        if (mapping.rfidMifareClassicKeySettings != null) {
            adto.rfidMifareClassicKeySettings = new RfidMifareClassicKeySettingsBase(mapping.rfidMifareClassicKeySettings);
            // The literal -(noChange)- replaces the real key in the output, so the key value
            // itself is not sent to the client.
            adto.rfidMifareClassicKeySettings.tagKey = "-(noChange)-";
        }
        if (mapping.rfidDesFireKeySettings != null) {
            adto.rfidDesFireKeySettings = new RfidDesFireKeySettingsBase(mapping.rfidDesFireKeySettings);
            adto.rfidDesFireKeySettings.key = "-(noChange)-";
        }
        adto.postProcessingEnabled = mapping.postProcessingEnabled;
        adto.postProcessingScript = mapping.postProcessingScript;
        return adto;
    }
}
