package com.albenex.pss.manager.model;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.util.Objects;

/**
 * The web server and site (central manager connection) part of the settings, taken from one
 * {@link Settings} row and the init settings; built anew whenever the settings are saved, so a
 * holder keeps a consistent view.
 */
public class VdsSettings
{
    /**
     * How this site reaches its central manager.
     */
    public static final class CvmConnectionConfig
    {
        /**
         * All fields are final, so a built instance never changes.
         */
        public final String host;
        public final int port;
        public final boolean useSsl;

        public CvmConnectionConfig(String host, int port, boolean useSsl)
        {
            this.host = host;
            this.port = port;
            this.useSsl = useSsl;
        }

        /**
         * For example https://cvm.example.org:9080; null when no host is set.
         */
        public URI getUri()
        {
            // An empty result becomes null rather than an empty URI.
            String uri = WebServerConfig.getWebUri(host, port, useSsl);
            // URI.create throws IllegalArgumentException on text it cannot parse.
            return StringUtil.isEmpty(uri) ? null : URI.create(uri);
        }

        @Override
        public boolean equals(Object o)
        {
            // The class is final, so the instanceof test keeps equals symmetric.
            return o instanceof CvmConnectionConfig c && port == c.port && useSsl == c.useSsl && Objects.equals(host, c.host);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(host, port, useSsl);
        }
    }

    /**
     * The credentials this site logs on to its central manager with.
     */
    public static final class SiteConfig
    {
        public final String identifier;
        public final String password;

        public SiteConfig(String identifier, String password)
        {
            this.identifier = identifier;
            this.password = password;
        }

        @Override
        public boolean equals(Object o)
        {
            // The password counts, so a changed password alone makes two configs differ.
            return o instanceof SiteConfig s && Objects.equals(identifier, s.identifier) && Objects.equals(password, s.password);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(identifier, password);
        }
    }

    private final WebServerConfig webServerConfig;
    private final boolean connectToServer;
    private final CvmConnectionConfig cvmConnectionConfig;
    private final SiteConfig siteConfig;
    private final String webserverExternalUri;
    private final boolean centralManager;
    private final boolean worker;
    private final boolean strictSecureConnectionPolicy;

    /**
     * Everything is read once here. Later changes to the Settings object are not seen until from
     * is called again.
     */
    private VdsSettings(Settings settings, InitSettings initSettings)
    {
        webServerConfig = settings.getWebServerConfig();
        connectToServer = settings.getVdsConnectToServer();
        cvmConnectionConfig = new CvmConnectionConfig(settings.getCvmHost(), settings.cvmPort(), settings.getCvmUseSsl());
        siteConfig = new SiteConfig(settings.getVdsSiteIdentifier(), settings.getVdsSitePassword());
        // A missing public web URI is kept as null.
        webserverExternalUri = settings.getPublicWebUri().orElse(null);
        centralManager = settings.isVdsCentralManager();
        // Only a WORKER grid node counts as a worker. Any other type, null included, does not.
        worker = initSettings.getGridNodeType() == GridNodeType.WORKER;
        strictSecureConnectionPolicy = initSettings.getWebStrictSecureConnectionPolicy();
    }

    public static VdsSettings from(Settings settings, InitSettings initSettings)
    {
        return new VdsSettings(settings, initSettings);
    }

    public WebServerConfig getWebServerConfig()
    {
        return webServerConfig;
    }

    /**
     * The address of the web listener as this machine reaches it, e.g. http://localhost:9080.
     */
    public String getListenWebUri()
    {
        ListenAddressConfig web = webServerConfig.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
        // Without a WEB listener the result is null. A listener with an empty host is reached
        // through "localhost".
        return web == null ? null : web.getFormattedUrl(StringUtil.defaultIfEmpty(web.host, "localhost"));
    }

    public boolean vdsConnectToServer()
    {
        return connectToServer;
    }

    public CvmConnectionConfig cvmConnectionConfig()
    {
        return cvmConnectionConfig;
    }

    public SiteConfig getVdsSiteConfig()
    {
        return siteConfig;
    }

    public String webserverExternalUri()
    {
        return webserverExternalUri;
    }

    public boolean isExternalAgentServer()
    {
        // Devices and docks connect to sites, and to a central manager only where it is licensed
        // for devices of its own (asked here: the settings are built before the licence is read).
        return !centralManager || PssOptionalFeature.hasDevices();
    }

    public boolean isWorker()
    {
        return worker;
    }

    /**
     * Whether plain listeners are treated as secure, as behind a proxy that ends TLS.
     */
    public boolean enableStrictSecureConnectionPolicy()
    {
        return strictSecureConnectionPolicy;
    }
}
