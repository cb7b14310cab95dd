/*
 * Has each site create a VMA signing key spec when the VMA CA certificate changes. It is enabled
 * only when the certificate logic can sign right now and the VMA security config is enabled. Each
 * site replicator compares the current CA thumbprint with the issuer hash that site reported. When
 * they differ, it builds a signing-cert creation spec, stores it on the session under the
 * VMA_SIGNING purpose and records the thumbprint, so the spec goes out once per change. The
 * thumbprint is cached on this object and cleared on every handleConfigChange call.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata.HashVersion;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.util.StringUtil;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Replicates VMA configuration, driven by the VMA CA cert thumbprint.
 *
 */
public class VmaConfigurationReplicator implements ConfigElementReplicator {

	private final VmaCertLogic vmaCertLogic;
	/**
	 * Null means not yet looked up, and an empty string means a lookup found no usable
	 * certificate.
	 */
	private String cachedVmaSigningCertIssuerThumbprint;

	public VmaConfigurationReplicator(VmaCertLogic vmaCertLogic) {
		this.vmaCertLogic = vmaCertLogic;
	}

	@Override
	public boolean computeIfEnabled(SettingsController settings, Runnable dataChanged) {
		if (!vmaCertLogic.canSignCertificatesRightNow(false)) {
			return false;
		}
		VmaSecurityConfig vmaConfig = settings.getVmaSecurityConfig();
		return vmaConfig.enabled;
	}

	@Override
	public boolean isAffectedByConfigChange(ConfigChangeInfo configChange) {
		return configChange.vmaCaChange;
	}

	@Override
	public void handleConfigChange(ConfigChangeInfo configChange, MutableBoolean affectsIsEnabled) {
		// Clears the cache on every call, whatever the change, so the next request reads the live
		// certificate again.
		cachedVmaSigningCertIssuerThumbprint = null;
	}

	@Override
	public ConfigElementSiteReplicator createSiteReplicatorIfSupported(ConfigurationVersionMetadata siteVersions, VdsClientSession session) {
		// Sites that report no signing key issuer hash get no replicator.
		if (siteVersions.vmaSigningKeyIssuer != null) {
			return new VdsConfigurationSiteReplicator(siteVersions.vmaSigningKeyIssuer, session);
		}
		return null;
	}

	@Override
	public void shutdown() {
	}

	private class VdsConfigurationSiteReplicator implements ConfigElementSiteReplicator {

		private final HashVersion vmaSigningKeyIssuer;
		private final VdsClientSession session;

		public VdsConfigurationSiteReplicator(HashVersion vmaSigningKeyIssuer, VdsClientSession session) {
			this.vmaSigningKeyIssuer = vmaSigningKeyIssuer;
			this.session = session;
		}

		@Override
		public ConfigElementReplicator getReplicator() {
			return VmaConfigurationReplicator.this;
		}

		@Override
		public ConfigurationMetadata getNextChunk(VdsSiteController site) {
			String thumbprint = getVmaSigningCertIssuerThumbprint();
			// The thumbprint matches what the site reported or last received, so its signing key
			// already comes from the current CA.
			if (StringUtil.areEqual(thumbprint, vmaSigningKeyIssuer.hash)) {
				return null;
			}
			ConfigurationMetadata data = new ConfigurationMetadata();
			data.createVmaSigningKeySpec = vmaCertLogic.createSiteSigningCertCreationSpec(site);
			// The spec is also kept on the session under the VMA_SIGNING purpose before it is
			// returned.
			session.setVmCaKeySpec(VdsSiteCsrPurpose.VMA_SIGNING, data.createVmaSigningKeySpec);
			// Recorded at send time, so the next call returns null until the CA thumbprint
			// changes.
			vmaSigningKeyIssuer.hash = thumbprint;
			return data;
		}

		private String getVmaSigningCertIssuerThumbprint() {
			// Cached on the outer replicator so all sites share one lookup; cleared when the
			// VMA CA changes.
			if (cachedVmaSigningCertIssuerThumbprint == null) {
				StoredCertificateChain vmaCaCert = vmaCertLogic.getLiveCertificate().get();
				// A missing chain and a chain with no certificates are treated alike; otherwise
				// the first certificate in the chain supplies the thumbprint.
				if (vmaCaCert == null || vmaCaCert.certs.isEmpty()) {
					cachedVmaSigningCertIssuerThumbprint = "";
				} else {
					cachedVmaSigningCertIssuerThumbprint = vmaCaCert.certs.get(0).getThumbprint();
				}
			}
			// Turns the empty-string marker back into null, so callers see null when there is no
			// CA certificate.
			return "".equals(cachedVmaSigningCertIssuerThumbprint) ? null : cachedVmaSigningCertIssuerThumbprint;
		}

	}

}
