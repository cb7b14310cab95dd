package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.logic.fips.ListenAddressWithProxyConfig;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An immutable snapshot of the web server settings with FIPS proxy remapping applied. equals and
 * hashCode allow callers to detect when the effective configuration has really changed.
 */
class WebserverEffectiveConfig {

    private final WebServerConfig webServerConfig;
    private final boolean fipsEnabled;
    private final boolean treatExternalListenAddressesAsSecure;
    private final Map<String, ListenAddressWithProxyConfig> fipsListenAddressConfigs;

    /**
     * Note: we take a copy of webServerConfig here so that later changes to the passed-in config don't affect this view
     */
    WebserverEffectiveConfig(WebServerConfig webServerConfig, boolean fipsEnabled, boolean treatExternalListenAddressesAsSecure) {
        // Later edits to the caller's config do not affect this snapshot, because it keeps its own
        // clone.
        this.webServerConfig = webServerConfig.clone();

        this.fipsEnabled = fipsEnabled;
        this.treatExternalListenAddressesAsSecure = treatExternalListenAddressesAsSecure;

        // pre-initialise FIPS mappings as they are final fields
        fipsListenAddressConfigs =
                fipsEnabled
                ? this.webServerConfig.getSslListenAddresses().stream()
                        .filter(this::isSupportedByFipsProxy)
                        .collect(Collectors.toMap(
                                la -> la.id,
                                ListenAddressWithProxyConfig::createWithProxyConfig))
                : Collections.emptyMap();
    }

    public List<ListenAddressConfig> getListenAddresses() {
        // see getFipsMappedAddressWhenEnabled regarding FIPS-enabled scenarios
        return webServerConfig.listenAddresses.stream()
                .map(this::getFipsMappedAddressWhenEnabled)
                .collect(Collectors.toUnmodifiableList());
    }

    public PublicAddressConfig getPublicAddressForListenAddress(ListenAddressConfig listenAddress) {
        return webServerConfig.getPublicAddressForListenAddress(listenAddress);
    }

    private ListenAddressConfig getFipsMappedAddressWhenEnabled(ListenAddressConfig original) {
        // when in FIPS mode, we only return the FIPS-mapped address for the SSL listen addresses that are included in the FIPS-mapping
        final boolean goingThroughFipsProxy =
                fipsEnabled
                && original.useSsl
                && fipsListenAddressConfigs.containsKey(original.id);
        // Example: an SSL address with CLIENT_CERT_AUTH is never in the map, so it is returned
        // as-is even in FIPS mode.
        return goingThroughFipsProxy
                ? fipsListenAddressConfigs.get(original.id).listenAddress
                // non-mappable case: a non-SSL address, FIPS proxying not enabled,
                // or this address was excluded from the FIPS-mapping
                : original;
    }

    private boolean isSupportedByFipsProxy(ListenAddressConfig la) {
        // addresses requiring client certificate authentication are not fronted by the FIPS proxy
        return !la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH);
    }

    public PublicAddressConfig getDevicePublicAddressOrFallback() {
        return webServerConfig.getDevicePublicAddressOrFallback();
    }

    public PublicAddressConfig getWebPublicAddressOrFallback() {
        return webServerConfig.getWebPublicAddressOrFallback();
    }

    public boolean isFipsEnabled() {
        return fipsEnabled;
    }

    public List<ListenAddressWithProxyConfig> getListenAddressConfigsForFipsProxy() {
        return List.copyOf(fipsListenAddressConfigs.values());
    }

    public boolean isTreatExternalListenAddressesAsSecure() {
        return treatExternalListenAddressesAsSecure;
    }

    @Override public int hashCode() {
        // treatExternalListenAddressesAsSecure is left out of the hash. This stays consistent with
        // equals, because equal objects still produce equal hashes.
        return Objects.hash(fipsEnabled, fipsListenAddressConfigs, webServerConfig);
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WebserverEffectiveConfig other = (WebserverEffectiveConfig) obj;
        return fipsEnabled == other.fipsEnabled
                && Objects.equals(fipsListenAddressConfigs, other.fipsListenAddressConfigs)
                && Objects.equals(webServerConfig, other.webServerConfig)
                && treatExternalListenAddressesAsSecure == other.treatExternalListenAddressesAsSecure;
    }
}
