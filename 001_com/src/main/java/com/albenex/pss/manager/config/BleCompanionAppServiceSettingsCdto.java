/*
 * Groups the companion app BLE service settings and nests an advertisement policy. Boxed Boolean
 * and Integer fields stay null when their key is absent, instead of falling back to false or zero.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

public class BleCompanionAppServiceSettingsCdto {

	@SerializedName(value = "e")
	public Boolean enable;
	@SerializedName(value = "u")
	public String uniqueUserId;
	@SerializedName(value = "s")
	public String secret;
	@SerializedName(value = "i")
	public Integer informationReportRate;
	@SerializedName(value = "n")
	public String net;
	@SerializedName(value = "a")
	public BleCompanionAppAdvertisementPolicyCdto advertisementPolicy;

}
