/*
 * Builds the grid core settings view for the API. The enabled flag, password, legacy-worker flag
 * and await-restart flag come straight from GridCoreSettings. The CSP, database host and accepted
 * addresses depend on whether core is enabled.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

public class GlobalGridCoreAdto extends BaseSettingsAdto{
	public boolean core;
	public String password;
	public boolean enableLegacyWorkers;
	public String csp;
	public String databaseHost;
	public String databaseAcceptAddresses;
	public boolean awaitActiveRestart;
	public boolean overrideWarnings;
	
	public boolean readonly;
	public boolean isLegacyCore;
	public boolean showDatabaseConfig;
		
	public GlobalGridCoreAdto(Settings settings, GridCoreSettings gridCoreSettings, String initDbHost, String initDbAcceptAddresses, 
			FallbackDbHostProvider fallbackDbHostProvider, String fallbackDatabaseAcceptAddresses, boolean isLegacyCore, FallbackCspProvider fallbackCspProvider,
			boolean readonly, boolean showDatabaseConfig){
		super(settings, readonly);
		
		core = gridCoreSettings.enabled;
		password = gridCoreSettings.password;
		enableLegacyWorkers = gridCoreSettings.enableLegacyWorkers;
		awaitActiveRestart = gridCoreSettings.awaitActiveRestart;
				
		// An enabled core shows its stored values as they are. Otherwise each empty value falls
		// back to the init value or to a provider. Both providers are called whenever core is
		// false, even when the stored or init value is non-empty, because their results are
		// computed before defaultIfEmpty runs. When core is true neither provider is touched.
		if (core)
		{
			csp = gridCoreSettings.csp;
			databaseHost = gridCoreSettings.workerDatabaseHost;
			databaseAcceptAddresses = gridCoreSettings.databaseAcceptAddresses;
		}
		else
		{
			csp = StringUtil.defaultIfEmpty(gridCoreSettings.csp, fallbackCspProvider.getFallbackCsp());
			databaseHost = StringUtil.defaultIfEmpty(initDbHost, fallbackDbHostProvider.getFallbackProvider());
			databaseAcceptAddresses = StringUtil.defaultIfEmpty(initDbAcceptAddresses, fallbackDatabaseAcceptAddresses);
		}
		
		this.readonly = readonly;
		// Legacy mode is shown when either the caller's flag or the settings' enableLegacyWorkers
		// is true.
		this.isLegacyCore = isLegacyCore || enableLegacyWorkers;
		this.showDatabaseConfig = showDatabaseConfig;
	}

	public interface FallbackDbHostProvider
	{
		String getFallbackProvider();
	}
	
	public interface FallbackCspProvider
	{
		String getFallbackCsp();
	}
}
