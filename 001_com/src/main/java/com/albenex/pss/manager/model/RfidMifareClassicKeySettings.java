/*
 * Adds a JSON Hibernate user type to the Mifare Classic key settings base, so an instance can be
 * stored as one JSON column value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.rfid.model.RfidMifareClassicKeySettingsBase;

public class RfidMifareClassicKeySettings extends RfidMifareClassicKeySettingsBase {

	private static final long serialVersionUID = 2877693344754351542L;
	
	public static class RfidMifareClassicKeySettingsUserType extends JsonUserType<RfidMifareClassicKeySettings> {
		public RfidMifareClassicKeySettingsUserType() {
			super(RfidMifareClassicKeySettings.class);
		}
	}

}
