/*
 * Pairs a companion app advertisement mode with an advertise duration in milliseconds, both
 * written by Gson under one-letter JSON keys.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppAdvertisementMode;
import com.google.gson.annotations.SerializedName;

public class BleCompanionAppAdvertisementPolicyCdto {
	@SerializedName(value = "m")
	public BleCompanionAppAdvertisementMode mode;
	@SerializedName(value = "a")
	public int advertiseMs;
}
