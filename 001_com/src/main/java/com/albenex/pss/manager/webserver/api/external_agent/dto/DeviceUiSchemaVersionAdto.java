package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Identifies the schema version used by the device UI of a custom SDK device
 */
public class DeviceUiSchemaVersionAdto {

	/** The user-facing name to identify this schema internally */
	public String versionName;

	/** An opeque space for any device-specific capabilities that cannot be modelled in the default manager-handled fields */
	public String capabilities;
}
