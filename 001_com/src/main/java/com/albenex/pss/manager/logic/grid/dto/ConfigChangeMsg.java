package com.albenex.pss.manager.logic.grid.dto;

/**
 * A change in server config that the worker may need to know about
 */
public class ConfigChangeMsg {

	/**
	 * Each flag marks one area that changed; several may be set in the same message.
	 */
	public boolean timecodeTrackConfigChanged;

	public boolean vdsServerSettingsUpdated;

	/**
	 * child workers should watch the logo changes and adjust themes
	 */
	public boolean themeResourcesChanged;

	/**
	 * child workers should watch latest custom field defns
	 */
	public boolean customFieldsUpdated;

	/**
	 * child workers should watch FIPS config
	 */
	public boolean fipsConfigChanged;

	/**
	 * child workers should watch CCVaultV2 config
	 */
	public boolean ccVaultV2ConfigUpdated;

	/**
	 * child workers should watch for changes in the email properties
	 */
	public boolean emailPropertiesConfigChanged;

	/**
	 * If not null, provides the new password hash for Vehicle Admin Password.
	 */
	public String newVehicleAdminPasswordHash;

	/**
	 * Installation key for MA3 reduced-keyset export.
	 * If not null, provides the new installation group key to use for future exports.
	 */
	public String newParGroupKey;
}
