/*
 * Maps one RFID tag type to its mode, key settings for Mifare Classic or DesFire, and an optional
 * post-processing script, with value equality over all six fields; the nested user type stores it
 * as JSON.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.rfid.RfidTagModeType;
import com.albenex.pss.manager.rfid.RfidTagType;
import com.albenex.pss.manager.rfid.model.RfidDesFireKeySettingsBase;
import com.albenex.pss.manager.rfid.model.RfidMifareClassicKeySettingsBase;

import java.io.Serializable;
import java.util.Objects;

public class RfidTagTypeMapping implements Serializable {

	private static final long serialVersionUID = 7901927081111736214L;

	/**
	 * Serialises RfidTagTypeMapping values to and from JSON.
	 */
	public static class RfidSettingsUserType extends JsonUserType<RfidTagTypeMapping> {
		
		public RfidSettingsUserType() {
			super(RfidTagTypeMapping.class);
		}
		
	}
	
	public RfidTagType rfidTagType;
	
	public RfidTagModeType rfidTagMode;
	
	public RfidMifareClassicKeySettingsBase rfidMifareClassicKeySettings;
	
	public RfidDesFireKeySettingsBase rfidDesFireKeySettings;
	
	public boolean postProcessingEnabled;

	public String postProcessingScript;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares exact classes, so a subclass instance never equals a plain mapping.
		if (o == null || getClass() != o.getClass()) return false;
		RfidTagTypeMapping that = (RfidTagTypeMapping) o;
		// The tag type is compared with ==, by reference, while the other object fields go through
		// Objects.equals, which also treats two nulls as equal.
		return postProcessingEnabled == that.postProcessingEnabled &&
				rfidTagType == that.rfidTagType &&
				Objects.equals(rfidTagMode, that.rfidTagMode) &&
				Objects.equals(rfidMifareClassicKeySettings, that.rfidMifareClassicKeySettings) &&
				Objects.equals(rfidDesFireKeySettings, that.rfidDesFireKeySettings) &&
				Objects.equals(postProcessingScript, that.postProcessingScript);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal mappings share a hash.
		return Objects.hash(rfidTagType, rfidTagMode, rfidMifareClassicKeySettings, rfidDesFireKeySettings, postProcessingEnabled, postProcessingScript);
	}
	
}
