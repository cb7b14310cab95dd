/*
 * Takes a snapshot of the VDS connection, central manager, web server and backup settings from a
 * Settings object so they can be read and edited apart from it. copyToSettings writes the
 * connection, central manager and web server values back. Edits arrive through
 * updateVdsSiteSettings, setVdsCentralManager and updateVdsServerSettings, and they change only
 * this snapshot until copyToSettings is called.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Stores a subset of the settings.
 */
public class AdminAppSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean vdsConnectToServer;
    private String vdsServerRmiHost;
    private int vdsServerRmiPort;
    private boolean vdsServerRmiUseSsl;
    private String vdsSiteIdentifier;
    private String vdsSitePassword;
    private boolean vdsFetchSiteSecret;

    private boolean vdsCentralManager;

    private boolean serverUseWebSocketFeeds;
    private WebServerConfig webServerConfig;
    private Settings.BackupMode backupMode;

    public AdminAppSettings(Settings settings) {

        // Copy out the settings

        vdsConnectToServer = settings.getVdsConnectToServer();
        // The RMI host, port and SSL fields are filled from the cvm accessors of Settings, and
        // copyToSettings passes them back as the RMI arguments of updateVdsSiteSettings.
        vdsServerRmiHost = settings.getCvmHost();
        vdsServerRmiPort = settings.cvmPort();
        vdsServerRmiUseSsl = settings.getCvmUseSsl();
        vdsSiteIdentifier = settings.getVdsSiteIdentifier();
        vdsSitePassword = settings.getVdsSitePassword();
        vdsFetchSiteSecret = settings.getVdsFetchSiteSecret();

        vdsCentralManager = settings.isVdsCentralManager();

        serverUseWebSocketFeeds = settings.getServerUseWebSocketFeeds();
        webServerConfig = settings.getWebServerConfig();

        backupMode = settings.getBackupMode();

    }

    /**
     * Sends the values back through the update methods of Settings, grouped as site settings, the
     * central manager flag, and the web server config together with the WebSocket feed flag.
     */
    public void copyToSettings(Settings settings) {

        // Copy into the settings

        settings.updateVdsSiteSettings(
                vdsConnectToServer,
                vdsServerRmiHost,
                vdsServerRmiPort,
                vdsServerRmiUseSsl,
                vdsSiteIdentifier,
                vdsSitePassword,
                vdsFetchSiteSecret);

        settings.setVdsCentralManager(vdsCentralManager);

        settings.updateVdsServerSettings(
                webServerConfig,
                serverUseWebSocketFeeds);

    }

    public boolean getVdsConnectToServer() {
        return vdsConnectToServer;
    }

    public String getVdsServerRmiHost() {
        return vdsServerRmiHost;
    }

    public int getVdsServerRmiPort() {
        return vdsServerRmiPort;
    }

    public boolean getVdsServerRmiUseSsl() {
        return vdsServerRmiUseSsl;
    }

    public String getVdsSiteIdentifier() {
        return vdsSiteIdentifier;
    }

    public String getVdsSitePassword() {
        return vdsSitePassword;
    }

    public boolean getVdsFetchSiteSecret() {
        return vdsFetchSiteSecret;
    }

    /**
     * The port and SSL flag arrive boxed and are unboxed into primitive fields. A null for either
     * throws NullPointerException, and by then the connect flag, site identifier, password and
     * host of this call are already assigned.
     */
    public void updateVdsSiteSettings(boolean newVdsConnectToServer, String newVdsServerRmiHost, Integer newVdsServerRmiPort,
            Boolean newVdsServerRmiUseSsl, String vdsSiteIdentifier, String newVdsSitePassword, boolean vdsFetchSiteSecret) {
        this.vdsConnectToServer = newVdsConnectToServer;
        this.vdsSiteIdentifier = vdsSiteIdentifier;
        this.vdsSitePassword = newVdsSitePassword;
        this.vdsServerRmiHost = newVdsServerRmiHost;
        this.vdsServerRmiPort = newVdsServerRmiPort;
        this.vdsServerRmiUseSsl = newVdsServerRmiUseSsl;
        this.vdsFetchSiteSecret = vdsFetchSiteSecret;

    }

    public void setVdsCentralManager(boolean centralManager) {
        this.vdsCentralManager = centralManager;
    }

    /**
     * Rebuilds the listen and public address lists of the held WebServerConfig. The entries
     * returned by getEmapiListenAddresses and getEmapiOnlyPublicAddresses are saved, and then both
     * lists are cleared. A single primary entry built from the arguments is added first, and the
     * saved entries are appended after it.
     */
    public void updateVdsServerSettings(ServerAddress webListenAddr, ServerAddress webPublicAddr, VdsCertificate vdsCertificate) {
        // Keep the addresses associated with the REST API
        List<ListenAddressConfig> listenEmapiAddresses = webServerConfig.getEmapiListenAddresses();
        webServerConfig.listenAddresses.clear();
        // Keep the addresses associated with the REST API
        List<PublicAddressConfig> publicEmapiOnlyAddresses = webServerConfig.getEmapiOnlyPublicAddresses();
        webServerConfig.publicAddresses.clear();
        // Override the primary web APIs configuration using the provided settings
        var listenAddressConfig = new ListenAddressConfig();
        // A random UUID with its hyphens removed gives a 32-character hexadecimal id.
        listenAddressConfig.id = UUID.randomUUID().toString().replace("-", "");
        listenAddressConfig.functions = WebServerConfig.DEFAULT_FUNCTIONS;
        listenAddressConfig.host = webListenAddr.host;
        listenAddressConfig.port = webListenAddr.port;
        listenAddressConfig.useSsl = webListenAddr.useSsl;
        // The certificate is attached to the listen entry only; the public entry below carries
        // just a URL.
        listenAddressConfig.certificate = vdsCertificate;
        webServerConfig.listenAddresses.add(listenAddressConfig);
        webServerConfig.listenAddresses.addAll(listenEmapiAddresses);
        // An empty public host means no primary public entry is written, so the public list then
        // holds only the saved entries.
        if (!StringUtil.isEmpty(webPublicAddr.host)) {
            PublicAddressConfig publicAddressConfig = new PublicAddressConfig();
            publicAddressConfig.id = UUID.randomUUID().toString().replace("-", "");
            publicAddressConfig.functions = WebServerConfig.DEFAULT_FUNCTIONS;
            publicAddressConfig.url = WebServerConfig.getWebUri(webPublicAddr.host, webPublicAddr.port, webPublicAddr.useSsl);
            webServerConfig.publicAddresses.add(publicAddressConfig);
        }
        webServerConfig.publicAddresses.addAll(publicEmapiOnlyAddresses);
    }

    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

    public boolean isVdsCentralManager() {
        return vdsCentralManager;
    }

    public Settings.BackupMode getBackupMode() {
        return backupMode;
    }

}
