/*
 * Builds the default web server listen configuration: either one address serving web, device and
 * CVM traffic, or a web and CVM address plus a separate device address, followed in both cases by
 * an EMAPI address over SSL. Host, port and SSL flag come from init settings when present, and the
 * site may adjust the web address. Without init settings, fixed fallback addresses with a null
 * host and no SSL are used.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig;

import java.util.EnumSet;

/**
 * Supplies the default web server config. Conditional initial values are obtained from init settings
 */
public class DefaultWebServerConfigProvider {

    private final InitSettings initSettings;

    private final Site site;

    public DefaultWebServerConfigProvider(InitSettings initSettings, Site site) {
        this.initSettings = initSettings;
        this.site = site;
    }

    /**
     * With separateDeviceHost true the result gets three entries (web+CVM, device, EMAPI); with
     * false it gets two (web+device+CVM, EMAPI). The EMAPI entry is added last in both cases.
     */
    public WebServerConfig get(boolean separateDeviceHost) {
        WebServerConfig webServerConfig = WebServerConfig.getEmpty();

        if (separateDeviceHost) {
            webServerConfig.listenAddresses.add(getListenAddressConfig(EnumSet.of(WebServerConfig.AddressFunction.WEB,
                    WebServerConfig.AddressFunction.CVM), getWebAndSiteServerAddress()));

            webServerConfig.listenAddresses.add(getListenAddressConfig(EnumSet.of(WebServerConfig.AddressFunction.DEVICE),
                    getDeviceServerAddress()));
        } else {
            webServerConfig.listenAddresses.add(getListenAddressConfig(EnumSet.of(WebServerConfig.AddressFunction.WEB,
                    WebServerConfig.AddressFunction.DEVICE,
                    WebServerConfig.AddressFunction.CVM), getWebAndSiteServerAddress()));
        }

        // Default EMAPI address
        webServerConfig.listenAddresses.add(getEmapiListenAddressConfig());

        return webServerConfig;
    }

    private ListenAddressConfig getListenAddressConfig(EnumSet<WebServerConfig.AddressFunction> functions, ServerAddress serverAddress) {
        ListenAddressConfig config = ListenAddressConfig.create();
        config.functions = functions;
        config.host = serverAddress.host;
        config.port = serverAddress.port;
        config.useSsl = serverAddress.useSsl;
        // Regular listeners get the preferred protocol policy, unlike the EMAPI entry, which uses
        // the provider default.
        config.secureProtocolPolicy = SecureProtocolPolicy.getPreferredPolicy();
        return config;
    }

    private ServerAddress getWebAndSiteServerAddress() {
        ServerAddress base = getBaseWebAndSiteServerAddress();
        // The site receives the base address and returns the one to use, so a null site leaves the
        // init-settings or fallback address unchanged.
        if (site != null) {
            return site.getDefaultWebserverAddress(base);
        }

        return base;
    }

    private ServerAddress getBaseWebAndSiteServerAddress() {
        if (initSettings != null) {
            return initSettings.getDefaultWebserverAddress();
        }

        // The device fallback below differs from this one only by port, 9081 against 9080, so
        // separated listeners get distinct ports.
        return new ServerAddress((String)null, 9080, false);
    }

    private ServerAddress getDeviceServerAddress() {
        if (initSettings != null) {
            return initSettings.getDefaultDeviceWebserverAddress();
        }

        return new ServerAddress((String)null, 9081, false);
    }
    private ListenAddressConfig getEmapiListenAddressConfig() {
        ListenAddressConfig emapi = ListenAddressConfig.create();
        emapi.functions = EnumSet.of(WebServerConfig.AddressFunction.EMAPI);
        // An empty host with the boundary service's default port; SSL is turned on whatever the
        // init settings say.
        emapi.host = "";
        emapi.port = BoundaryService.DEFAULT_BOUNDARY_LISTEN_PORT;
        emapi.useSsl = true;
        emapi.secureProtocolPolicy = SecureProtocolPolicy.PROVIDER_DEFAULT;
        return emapi;
    }
}
