/*
 * Bundles what the companion app gets with a device profile: permissions, media property
 * templates, security and SSL material, BLE settings, DevAgent connection details, Wi-Fi settings,
 * a configuration hash and an update time. Gson writes each field under the short key in its
 * annotation, so renaming a Java field leaves the JSON unchanged, while editing a key changes it.
 */
package com.albenex.pss.manager.config;

import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains information delivered to the companion app in a DeviceProfile to authenticate and access the PSS.
 *
 */
public class CompanionAppDeviceInfoCdto {

	@SerializedName(value = "e")
	public boolean enabled;
	@SerializedName(value = "p")
	public String permissions;

	/**
	 * Starts as an empty list, so code can add templates without a null check, and a JSON input
	 * without this key leaves it empty.
	 */
	@SerializedName(value = "pr")
	public List<CompanionAppMediaPropertyTemplateCdto> properties = new ArrayList<>();

	/**
	 * Starts as a fresh security config, so a JSON input without this key still yields a non-null
	 * object.
	 */
	@SerializedName(value = "sc")
	public CompanionAppSecurityConfigCdto security = new CompanionAppSecurityConfigCdto();

	@SerializedName(value = "s")
	public CompanionAppSslConfigCdto ssl;

	@SerializedName(value = "b")
	public BleCompanionAppServiceSettingsCdto ble;

	@SerializedName(value = "i")
	public boolean iframesOnly;
	@SerializedName(value = "c")
	public DevagentConfigurationCdto devAgentConfiguration;
	@SerializedName(value = "k")
	public String publicKeyOpaque;
	@SerializedName(value = "h")
	public String configHash;
	@SerializedName(value = "t")
	public Instant configUpdateTime;

	/**
	 * Boxed so that a missing estate key entity id stays null instead of becoming zero.
	 */
	@SerializedName(value = "ek")
	public Long estateKeyEntityId;

	@SerializedName(value = "el")
	public boolean enableAgentLocation;

	@SerializedName(value = "es")
	public boolean enableAgentLiveStream;
	@SerializedName(value = "ps")
	public boolean permissionToAllowStreaming;

	@SerializedName(value = "w")
	public CompanionAppWifiConfigHolderCdto caWifiConfig;

    @SerializedName(value = "vc")
    public boolean verifyClientCertificates;
}
