/*
 * Carries companion app Wi-Fi settings: an enable flag, connection method, SSID and passphrase.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.google.gson.annotations.SerializedName;

public class CompanionAppWifiConfigHolderCdto {

	@SerializedName(value = "e")
	public boolean enabled;
	@SerializedName(value = "m")
	public CompanionAppConnectionMethod method;
	/**
	 * Kept as raw bytes, so the SSID does not have to be valid text.
	 */
	@SerializedName(value = "s")
	public byte[] ssid;
	@SerializedName(value = "p")
	public String passphrase;

}
