/*
 * Describes a BLE profile by pairing type, host MAC address and a peripherals configuration, with
 * each field under a one-letter JSON key.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.model.UserPairingType;
import com.google.gson.annotations.SerializedName;

public class BleProfileCdto {

	@SerializedName(value = "t")
	public UserPairingType type;
	@SerializedName(value = "h")
	public String hostMacAddress;
	/**
	 * Kept as unparsed JSON text, so Gson writes it as a quoted string value and not as a nested
	 * object.
	 */
	@SerializedName(value = "p")
	public String peripheralsConfigJson;

	public BleProfileCdto() {

	}

	public BleProfileCdto(UserPairingType type, String hostMacAddress, String peripheralsConfigJson) {
		this.type = type;
		this.hostMacAddress = hostMacAddress;
		this.peripheralsConfigJson = peripheralsConfigJson;
	}

}
