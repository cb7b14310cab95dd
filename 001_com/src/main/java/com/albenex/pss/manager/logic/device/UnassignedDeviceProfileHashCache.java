/*
 * Caches, for devices with no assigned profile, the UI settings FSM built from their capabilities,
 * schema info, profile family and UI layout. On a miss, the loader builds the family's unassigned
 * configuration, renders it through PssxSettingsWriter and stores a record holding the key's parts
 * and the resulting fsm. Lookups are synchronized per instance.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;

/**
 * Cache of UnassignedDeviceProfileHash records. Keyed by UI capabilities, schema info,
 * device profile family and UI layout.
 * 
 *
 */
public class UnassignedDeviceProfileHashCache {
	private static final Log LOG = Log.makeLog();
	
	private final Cache<Key, UnassignedDeviceProfileHash> unassignedDeviceProfileHashes;
	
	public UnassignedDeviceProfileHashCache(int unassignedProfileCacheMaxSize) {
		// Guava evicts entries as the count nears this bound; an evicted key is rebuilt on its
		// next lookup.
		unassignedDeviceProfileHashes = CacheBuilder.newBuilder()
				.maximumSize(unassignedProfileCacheMaxSize).build();		
	}
	
	synchronized public UnassignedDeviceProfileHash getUnassignedProfileHash(
			PssUiCapabilities uiCaps, UiModel.DeviceUiSchemaInfo schemaInfo,
			DeviceProfileFamily deviceProfileFamily, DeviceUiLayout deviceUiLayout) {
		
		// Either value may be null on its own; only when both are missing is nothing looked up or
		// built.
		if (uiCaps == null && schemaInfo == null) {
			return null;
		}
		try {
			final Key key = new Key(uiCaps, schemaInfo, deviceProfileFamily, deviceUiLayout);
			// The loader runs only on a miss, and its result is stored only if it returns
			// normally.
			return unassignedDeviceProfileHashes.get(key, () -> computeNewEntryFor(key));
		} catch (ExecutionException e) {
			LOG.error(e, "An exception occurred trying to compute new cache entry");
		}
		return null;
	}
	
	private UnassignedDeviceProfileHash computeNewEntryFor(Key key) {
		final DeviceProfileConfiguration parsedConfiguration = DeviceProfileCdto.configForUnassign(key.deviceProfileFamily);
		final DeviceUiSettingsAdto uiSettings = PssxSettingsWriter.getPssxUiSettings("unassigned",
				key.uiCaps, parsedConfiguration.getPssxConfiguration(), parsedConfiguration.getGestures(),
				key.schemaInfo, key.deviceUiLayout, null, false, null, false, false);		
		return new UnassignedDeviceProfileHash(key.schemaInfo, key.uiCaps,
				key.deviceProfileFamily, key.deviceUiLayout, uiSettings.fsm);
	}

	final long getCacheSize() {
		return unassignedDeviceProfileHashes.size();
	}
	
	/**
	 * Record equality compares all four components, so a lookup hits only when each one equals the
	 * stored key's.
	 */
	record Key(PssUiCapabilities uiCaps, UiModel.DeviceUiSchemaInfo schemaInfo,
			DeviceProfileFamily deviceProfileFamily, DeviceUiLayout deviceUiLayout) {}
}
