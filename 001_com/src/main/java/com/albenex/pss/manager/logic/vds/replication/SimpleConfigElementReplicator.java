/*
 * Sends one precomputed configuration element to each site as a single unit, and sends it again
 * only when the element's hash changes. Subclasses decide whether the element is enabled, which
 * version the site reports, how the data for a compat version is built and how it goes into the
 * outgoing metadata. Built data is cached per compat version; the cache is cleared on a relevant
 * config change or when the element is disabled. Each site replicator reads the site's HashVersion
 * again on every call, fetches or builds the data for that compat version, and sends it only when
 * the hashes differ.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.AutoHashingConfigurationMetadataElement;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata.HashVersion;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Replicates simple pre-calculated data, e.g. a certificate thumbprint. No incremental replication; it's all-or-nothing.
 */
abstract class SimpleConfigElementReplicator<TSourceData extends AutoHashingConfigurationMetadataElement> implements ConfigElementReplicator {

	private static final Log LOG = Log.makeLog();
	private String configName;
	private boolean enabled;

	/**
	 * Keyed by the site's compat version. HashMap.computeIfAbsent records no entry when
	 * computeData returns null, so data that can't be built yet is tried again on the next
	 * request.
	 */
	private HashMap<Integer, TSourceData> cachedConfigByVersion = new HashMap<>();
	protected final ConfigMetadataManager metadataManager;

	protected SimpleConfigElementReplicator(String configName, ConfigMetadataManager metadataManager) {
		this.configName = configName;
		this.metadataManager = metadataManager;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public abstract boolean isAffectedByConfigChange(ConfigChangeInfo configChange);

	protected abstract boolean isEnabled(SettingsController settings);

	protected abstract HashVersion getVersion(ConfigurationVersionMetadata siteVersions);

	// is the site's current version compatible with our current data?
	protected boolean isCompatible(HashVersion version) {
		// By default, any site that reports a version for this element is compatible; subclasses
		// can narrow this.
		return version != null;
	}

	// computes the data
	// may return null if the data can't be computed at present. Don't cache in this case.
	protected abstract TSourceData computeData(int targetSiteVersion);

	protected abstract void populateConfigMetadata(ConfigurationMetadata md, int siteVersion, TSourceData data);

	@Override
	public void handleConfigChange(ConfigChangeInfo configChange, MutableBoolean affectsIsEnabled) {
		if (this.isAffectedByConfigChange(configChange)) {
			// Emptying the cache makes every compat version rebuild on its next request, so sites
			// whose stored hash no longer matches get the new data.
			cachedConfigByVersion.clear();
		}
	}

	@Override
	public boolean computeIfEnabled(SettingsController settings, Runnable dataChanged) {
		enabled = isEnabled(settings);
		if (!enabled) {
			// Dropping the cache while disabled means enabling again starts from freshly built
			// data.
			cachedConfigByVersion.clear();
		}
		return enabled;
	}

	private TSourceData getData(int version) {
		// The map key, the site's compat version, is passed to computeData as the target version.
		return cachedConfigByVersion.computeIfAbsent(version, this::computeData);
	}

	@Override
	public ConfigElementSiteReplicator createSiteReplicatorIfSupported(ConfigurationVersionMetadata siteVersions, VdsClientSession session) {
		HashVersion version = getVersion(siteVersions);
		// A null result means this site gets no replicator for the element.
		if (!isCompatible(version)) {
			return null;
		}
		return new ConfigElementSiteReplicator() {

			@Override
			public ConfigElementReplicator getReplicator() {
				return SimpleConfigElementReplicator.this;
			}

			@Override
			public ConfigurationMetadata getNextChunk(VdsSiteController site) {
				// re-read the site's version before sending
				HashVersion version = getVersion(siteVersions);
				if (version == null) {
					return null;
				}
				TSourceData cfgData = getData(version.getCompat());
				if (cfgData == null) {
					return null;
				}
				String newHash = cfgData.getHash();
				// The site already holds data with this hash, so there is nothing to send.
				if (StringUtil.areEqual(newHash, version.hash)) {
					return null;
				}
				// The new hash is written into the site's HashVersion before sending, so later
				// calls return null until the data's hash changes.
				version.hash = newHash;
				LOG.info("Sending %s to site %s", configName, site.getName());
				ConfigurationMetadata result = new ConfigurationMetadata();
				populateConfigMetadata(result, version.getCompat(), cfgData);
				return result;
			}
		};
	}
}
