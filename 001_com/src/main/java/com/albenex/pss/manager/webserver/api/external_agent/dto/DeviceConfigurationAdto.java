/*
 * Aggregates a device's full configuration: opaque metadata, assignment, shareable key,
 * certificates, per-family settings blocks, capability list, board options, wireless, app config,
 * service status and time zone. It extends ObjectWithGsonOverrides, and toString renders the whole
 * object through the config Gson instead of default object text.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.devAgent.impl.dto.GenericSettingsAdto;
import com.albenex.pss.manager.json.AppConfig;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.metadata.ObjectWithGsonOverrides;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;

public class DeviceConfigurationAdto extends ObjectWithGsonOverrides {
	public DeviceConfigurationMetadata opaque;
	public DeviceAssignmentConfigurationAdto assignment;
	public KeyAdto shareableKey;
	public CertificatesAdto certificates;
	public String shortId;
	public PssSettingsAdto pssSettings;
	/**
	 * Typed as Pss3SettingsAdto and, alone among these fields, marked JsonRedact with the RENAME
	 * action.
	 */
	@JsonRedact(action = JsonRedactionAction.RENAME)
	public Pss3SettingsAdto hipssSettings;
	public PssxSettingsAdto pssxSettings;
	public GenericSettingsAdto genericSettings;
	public Pss2DeviceCapabilityConfiguration[] capsConfiguration;
	public BoardOptions boardOptions;
	public WirelessConfigurationAdto wireless;
	public AppConfig appConfiguration;
	public ServiceStatusAdto serviceStatus;
	public DeviceTimeZoneAdto timeZone;

	/**
	 * Builds the text with ConfigGsonBuilder's simple Gson via JsonElementUtil, so printing the
	 * object, e.g. in logs, shows its fields as JSON.
	 */
	@Override
	public String toString() {
		return JsonElementUtil.toString(ConfigGsonBuilder.createSimpleGson(), this);
	}
}
