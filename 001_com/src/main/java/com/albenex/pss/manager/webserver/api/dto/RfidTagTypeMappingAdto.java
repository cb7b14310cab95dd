/*
 * Holds one RFID tag type mapping: the tag type and mode, optional MIFARE Classic or DESFire key
 * settings, and a post-processing script with its enable flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.RfidTagTypeMapping;
import com.albenex.pss.manager.rfid.RfidTagModeType;
import com.albenex.pss.manager.rfid.RfidTagType;
import com.albenex.pss.manager.rfid.model.RfidDesFireKeySettingsBase;
import com.albenex.pss.manager.rfid.model.RfidMifareClassicKeySettingsBase;

public class RfidTagTypeMappingAdto {
        public RfidTagType rfidTagType;
        public RfidTagModeType rfidTagMode;
        public RfidMifareClassicKeySettingsBase rfidMifareClassicKeySettings;
        public RfidDesFireKeySettingsBase rfidDesFireKeySettings;
        public boolean postProcessingEnabled;
        public String postProcessingScript;

        /**
         * Lets callers such as RfidSettingsAdto create an empty instance and fill the public
         * fields one by one.
         */
        public RfidTagTypeMappingAdto() {
        }

        /**
         * Unlike RfidSettingsAdto.createTagTypeAdto, this constructor shares the mapping's key
         * settings objects as they are, including their keys, with no placeholder.
         */
        public RfidTagTypeMappingAdto(RfidTagTypeMapping rfidTagTypeMapping) {
            rfidTagType = rfidTagTypeMapping.rfidTagType;
            rfidTagMode = rfidTagTypeMapping.rfidTagMode;
            rfidMifareClassicKeySettings = rfidTagTypeMapping.rfidMifareClassicKeySettings;
            rfidDesFireKeySettings = rfidTagTypeMapping.rfidDesFireKeySettings;
            postProcessingEnabled = rfidTagTypeMapping.postProcessingEnabled;
            postProcessingScript = rfidTagTypeMapping.postProcessingScript;
        }
    }
