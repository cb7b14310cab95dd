/*
 * Keeps the Jetty server's listening connectors in step with the current web server settings,
 * through one SingleConnectorManager per listen address, keyed by that address's config id.
 * reconfigureConnectors builds the effective config and stops any running FIPS proxy. It then
 * diffs the connectors in three passes: prepare each configured address, close the ids that are
 * gone, then create the missing connectors. Only after a fully successful pass does it log the TLS
 * details, open firewall ports and start the FIPS proxy. A failed pass schedules the whole
 * reconfiguration again 10 seconds later. fipsStartGeneration ties FIPS retries to the
 * reconfiguration or stop that scheduled them, and the URI helpers build absolute addresses from
 * the configured public address.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.fips.FIPSProcessState;
import com.albenex.pss.manager.logic.fips.FIPSTrafficInboundConfig;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.util.FirewallPortController;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebServerConnectorManager {
    private static final Log LOG = Log.makeLog();

    private final Server webServer;
    /**
     * Keyed by ListenAddressConfig.id. The public getters read this map without taking the monitor
     * that reconfigureConnectors and stop hold, so a concurrent map is used.
     */
    private final ConcurrentHashMap<String, SingleConnectorManager> connectorsById = new ConcurrentHashMap<>();
    private final Logic logic;
    private final WebServerConnectorFactory connectorFactory;

    // FIPS
    private Warning currentFipsWarning;
    /**
     * Incremented by reconfigureConnectors and stop. A scheduled FIPS retry captures the value and
     * gives up if it has changed, e.g. a retry captured at 3 returns once a reconfigure raises it
     * to 4.
     */
    private int fipsStartGeneration;
    
    private WebserverEffectiveConfig webServerConfig;
    private RealmsSettings realmsSettings;
    /**
     * True only while updateConnectors runs, so prepareUpdate can restart client-certificate
     * listeners after a realms change.
     */
    private boolean realmsSettingsChanged;
    private ServerConnector privatePortConnector;

    /**
     * Null until the first successful reconfiguration; stop closes every port in it and sets it
     * back to null.
     */
    private List<FirewallPortController> firewallPortControllers;
    private boolean loopbackListenersOnly;
    
    /**
     * Filled by printConnectorInfo from the last SSL connector it finds; null when no connector
     * uses SSL.
     */
    private String[] enabledProtocols;
    private String[] enabledCiphers;

    /**
     * Two-phase per-listener control: prepareUpdate stops the running connector if its inputs
     * changed, and applyPendingUpdate creates one whenever none is running. Each instance holds at
     * most one connector and at most one warning.
     */
    private class SingleConnectorManager {
        private Warning warning;
        private ListenAddressConfig listenAddr = ListenAddressConfig.create();
        private PublicAddressConfig publicAddr;
        private boolean markSecure;
        private ServerConnector connector;
        
        public ListenAddressConfig getConfig() {
            return listenAddr;
        }

        public void prepareUpdate(ListenAddressConfig newListenAddr) {
            // This mutates the caller's config, so the equality test below and later
            // getServerListenIsSsl both see plain HTTP for a listener that has no certificate.
            if (newListenAddr.certificate == null) {
                newListenAddr.useSsl = false;
            }

            PublicAddressConfig newPublicAddr = webServerConfig.getPublicAddressForListenAddress(newListenAddr);
            boolean newMarkSecure = !newListenAddr.useSsl && webServerConfig.isTreatExternalListenAddressesAsSecure();

            // The connector is kept only if it is running and its inputs are equal. There must
            // also be no outstanding warning, so a listener that failed before is always retried.
            // Finally, a realms change must not touch it, which applies only to CLIENT_CERT_AUTH
            // listeners.
            if (connector != null && 
                    Objects.equals(listenAddr, newListenAddr) &&
                    Objects.equals(publicAddr, newPublicAddr) &&
                    markSecure == newMarkSecure &&
                    warning == null &&
                    (!realmsSettingsChanged || !careAboutRealmsSettings(newListenAddr))) { return; } // nothing changed, keep the running connector

            // Clearing the connector here is what makes applyPendingUpdate build a new one from
            // the fields set below.
            stopConnector();
            listenAddr = newListenAddr;
            publicAddr = newPublicAddr;
            markSecure = newMarkSecure;
            clearWarning();
        }

        private boolean careAboutRealmsSettings(ListenAddressConfig newListenAddr) {
            return newListenAddr.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH);
        }

        /**
         * Returns the failure instead of throwing, so updateConnectors can still try every other
         * listener and collect all errors.
         */
        public Exception applyPendingUpdate() {
            Exception error = null;
            if (connector == null) {
                try {
                    LOG.info("Creating webserver listener for %s %s", listenAddr.getUri(), listenAddr.functions);
                    connector = connectorFactory.createConnector(listenAddr, publicAddr, realmsSettings, markSecure);
                    webServer.addConnector(connector);
                    connector.start();
                } catch (Exception e) {
                    error = e;
                    LOG.error(e, "Error updating connector %s", listenAddr.getUri());
                    handleWebServerWarning(e);
                    // Removes a connector that may already have been added to the server and nulls
                    // it, so the next reconfiguration retries this listener.
                    stopConnector();
                }
            }
            return error;
        }

        public void close() {
            stopConnector();
        }
        
        /**
         * Called when the whole manager stops; it only drops the reference and the warning,
         * without removing or stopping the Jetty connector.
         */
        public void stopped() {
            connector = null;
            clearWarning();
        }

        public int getListenPort() {
            // Local copy, because another thread may null the field between the check and the
            // call; 0 means no running connector.
            ServerConnector c = connector;
            return c != null ? c.getLocalPort() : 0;
        }

        private void handleWebServerWarning(Exception e) {
            clearWarning();
            if (listenAddr != null) {
                warning = ServerErrorHandlingDelegate.identifyFailWarningForStartupException(e,
                        Collections.singletonList(listenAddr));
                logic.addWarning(warning);
            }
        }

        private void clearWarning() {
            if (warning != null) {
                logic.clearWarning(warning);
                warning = null;
            }
        }

        private void stopConnector() {
            if (connector == null) { return; }
            // The description is built before stopping, for the log lines below.
            String description = connector.getHost() + ":" + connector.getLocalPort();
            
            try {
                webServer.removeConnector(connector);
                connector.stop();
                // Stopping the connector does not drop clients already connected, so their
                // endpoints are closed explicitly.
                connector.getConnectedEndPoints().forEach(c -> c.close());
                LOG.info("Closed webserver listener for %s", description);
            } catch (Throwable t) {
                LOG.error("Error closing connector %s", description);
            } finally {
                // The field is nulled even when closing fails, so the next applyPendingUpdate
                // still creates a fresh connector.
                connector = null;
            }
        }
    }

    public WebServerConnectorManager(Server webServer, Logic logic) {
        this.webServer = webServer;
        this.logic = logic;
        this.connectorFactory = new WebServerConnectorFactory(logic, webServer);
    }

    public void addInitialConnectors() {
        this.privatePortConnector = connectorFactory.createPrivateEndpointConnector();
        // setConnectors replaces the server's whole connector array, so calling this after
        // listeners exist would drop them from the server.
        webServer.setConnectors(new Connector[] { privatePortConnector });
    }

    public synchronized void reconfigureConnectors() {
        // Bumping the generation first makes any pending FIPS retry from the previous
        // configuration a no-op.
        fipsStartGeneration++;
        try {
            VdsSettings vdsSettings = logic.getSettings().vdsSettings();
            webServerConfig = new WebserverEffectiveConfig(vdsSettings.getWebServerConfig(),
                    logic.settingsLogic().getSettings().isFipsEnabledAndLicenced(),
                    vdsSettings.enableStrictSecureConnectionPolicy());
            RealmsSettings newRealmsSettings = logic.getSettings().getRealmsSettings();
            // Old and new settings are compared before the field is overwritten; on the first call
            // the old value is null.
            realmsSettingsChanged = RealmsSettings.requiresWebServerConnectorRestart(realmsSettings, newRealmsSettings);
            realmsSettings = newRealmsSettings;
            
            // The proxy is stopped before connectors change, because startFipsProcess hands it the
            // ports the connectors actually bound.
            stopFipsLogicAndClearWarningsIfActive();
            
            updateConnectors();
            realmsSettingsChanged = false;
            
            doPostSuccessfulStartupBehaviour();
        } catch (Exception e) {
            LOG.error(e, "Error reconfiguring Webserver");
            // Any failure, including the MultiException from updateConnectors, skips the firewall
            // and FIPS steps and schedules the whole method again after 10 seconds.
            logic.scheduleLongTask(this::reconfigureConnectors, 10, TimeUnit.SECONDS);
        }
    }
    
    private void updateConnectors() throws Exception {
        MultiException exceptions = new MultiException();

        // Starts with every known id and removes each one still configured. For example, existing
        // {a,b} with configured {b,c} closes a, re-prepares b and creates c.
        HashSet<String> unusedConnectorIds = new HashSet<>(connectorsById.keySet());
        webServerConfig.getListenAddresses().forEach(listenAddressConfig -> { 
            SingleConnectorManager connectorManager = connectorsById.computeIfAbsent(listenAddressConfig.id, 
                    (id) -> new SingleConnectorManager());
            connectorManager.prepareUpdate(listenAddressConfig);
            unusedConnectorIds.remove(listenAddressConfig.id);
        });

        unusedConnectorIds.forEach(id -> {
            SingleConnectorManager connectorManager = connectorsById.remove(id);
            if (connectorManager != null) {
                connectorManager.close();
            }
        });

        // Runs after both stopping passes, so a listener that moved or was changed has released
        // its old port before new connectors bind.
        connectorsById.values().forEach(cm -> {
            Exception updateError = cm.applyPendingUpdate();
            if (updateError != null) { exceptions.add(updateError); }
        });
        
        // Thrown only after every manager has been tried.
        if (exceptions.size() > 0) { throw exceptions; }
    }
    
    private void doPostSuccessfulStartupBehaviour() {
        List<ListenAddressConfig> listenAddresses = webServerConfig.getListenAddresses();
        printConnectorInfo();
        
        // Controllers are appended on each successful reconfiguration and are only closed, all
        // together, by stop.
        if (firewallPortControllers == null) {
            firewallPortControllers = new ArrayList<>();
        }
        
        // allMatch is true for an empty list, so no listeners at all counts as loopback-only.
        this.loopbackListenersOnly = listenAddresses.stream().allMatch(address -> Hostname.isLocalhost(address.host));
        
        // Only ports of listeners on non-loopback hosts are opened in the firewall.
        listenAddresses.stream().filter(address -> !Hostname.isLocalhost(address.host)).map(address -> address.port)
            .forEach(this::openAndAddPortToFirewall);
        
        if (webServerConfig.isFipsEnabled()) {
            openFirewallForFipsProxyPorts();            
        }
        
        startFipsIfEnabled();
    }
    
    private void openFirewallForFipsProxyPorts() {
        webServerConfig.getListenAddressConfigsForFipsProxy().stream()
            .map(fipsListen -> fipsListen.port)
            .forEach(this::openAndAddPortToFirewall);
    }
    
    private void openAndAddPortToFirewall(int port) {
        FirewallPortController firewallPortController = 
               OsUtil.getPlatformFirewallPortController(port, "Web server");
        // A null controller means the platform has none, and the port is skipped without being
        // recorded.
        if (firewallPortController != null) {
            firewallPortController.openPort();
            firewallPortControllers.add(firewallPortController);
        }
    }
    
    public Connector[] getConnectors() {
        return webServer.getConnectors();
    }
    
    private void printConnectorInfo() {
        // Reset first, so they stay null when no SSL connector exists; with several SSL connectors
        // the last one iterated wins.
        enabledProtocols = null;
        enabledCiphers = null;
        for (Connector connector : webServer.getConnectors()) {
            if (connector instanceof ServerConnector sc) {

                LOG.info("Connector started %s %s:%s", StringUtil.cList(sc.getProtocols()),
                        StringUtil.defaultIfEmpty(sc.getHost(), "[All Interfaces]"), sc.getLocalPort());

                for (ConnectionFactory cf : sc.getConnectionFactories()) {
                    if (cf instanceof SslConnectionFactory) {
                        SslConnectionFactory sslf = (SslConnectionFactory) cf;
                        SslContextFactory sslContextFactory = sslf.getSslContextFactory();
                        // A fresh engine from the context factory reports the protocols and cipher
                        // suites that new connections would have enabled.
                        SSLEngine  engine = sslContextFactory.newSSLEngine();
                        enabledProtocols = engine.getEnabledProtocols();
                        enabledCiphers = engine.getEnabledCipherSuites();
                        LOG.info("SSL: provider=%s, protocols=%s, cipherSuites=%s",
                                    sslContextFactory.getSslContext().getProvider().getName(),
                                    StringUtil.cList(enabledProtocols),
                                    StringUtil.cList(enabledCiphers));
                    }
                }
            }
        }
    }

    /**
     * The first match in map iteration order, which is unspecified, so any listener sharing the
     * function may answer. The result is 0 when none matches or the matching listener is not
     * running.
     */
    public int getServerListenPort(WebServerConfig.AddressFunction af) {
        return connectorsById.values().stream()
                .filter(c -> c.getConfig().functions.contains(af)).map(c -> c.getListenPort()).findFirst().orElse(0);
    }

    public boolean getServerListenIsSsl(WebServerConfig.AddressFunction af) {
        return connectorsById.values().stream()
                .filter(c -> c.getConfig().functions.contains(af)).map(c -> c.listenAddr.useSsl).findFirst().orElse(false);
    }

    /**
     * Returns 0 when the id has no manager or its connector is not running.
     */
    private int getPortMappedFor(ListenAddressConfig config) {
        return Optional.ofNullable(connectorsById.get(config.id))
            .map(c -> c.getListenPort()).orElse(0);
    }

    public int getPrivateEndpointListenPort() {
        return privatePortConnector != null ? privatePortConnector.getLocalPort() : 0;
    }

    /**
     * Bumps the generation so pending FIPS retries give up. Connectors are only forgotten here,
     * not removed from the server.
     */
    public synchronized void stop() {
        fipsStartGeneration++;
        stopFipsLogicAndClearWarningsIfActive();
        if (firewallPortControllers != null) {
            firewallPortControllers.forEach(FirewallPortController::closePort);
            firewallPortControllers = null;
        }
        connectorsById.values().forEach(SingleConnectorManager::stopped);
        connectorsById.clear();
        privatePortConnector = null;
    }
    
    private boolean startFipsProcess() {
        if (!webServer.isStarted()) {
            return false;
        }
        // Pairs each proxy listen config with the port its backing listen address actually bound.
        List<FIPSTrafficInboundConfig> inboundConfig = webServerConfig.getListenAddressConfigsForFipsProxy()
                .stream()
                .map(conf -> FIPSTrafficInboundConfig.from(conf, getPortMappedFor(conf.listenAddress)))
                .collect(Collectors.toList());
        FIPSProcessState outcome = logic.fipsProxyLogic().startServer(inboundConfig);
        // EXITED_WITHOUT_ERROR adds no warning, but only RUNNING counts as success, so that
        // outcome still leads the caller to retry.
        if (!outcome.equals(FIPSProcessState.RUNNING) && !outcome.equals(FIPSProcessState.EXITED_WITHOUT_ERROR)) {
            
            currentFipsWarning = generateWarningForFipsStartupError(outcome);
            logic.addWarning(currentFipsWarning);
        }
        return outcome.equals(FIPSProcessState.RUNNING);
    }

    private void startFipsIfEnabled() {
        // Clears the previous attempt's warning; the field keeps the old reference until a new
        // failure replaces it.
        if (currentFipsWarning != null) {
            logic.clearWarning(currentFipsWarning);
        }
        if (webServerConfig.isFipsEnabled() && webServer.isRunning()) {
            boolean startedOk = startFipsProcess();
            if (!startedOk) {
                LOG.error("FIPS process failed to start!");
                // The captured generation is compared under the same monitor that
                // reconfigureConnectors and stop hold. Retries therefore repeat every second until
                // the start succeeds, or until a reconfiguration or stop changes the generation.
                int generation = fipsStartGeneration;
                logic.scheduleLongTask(() -> {
                    synchronized (this) {
                        if (generation != fipsStartGeneration) {
                            return;
                        }
                        LOG.error("Trying FIPS Restart...");
                        startFipsIfEnabled();
                    }
                }, 1, TimeUnit.SECONDS);
            }
        }
        LOG.info(String.format("FIPS cryptography is %sABLED and proxy is %srunning",
                 webServerConfig.isFipsEnabled() ? "EN" : "DIS", 
                 logic.fipsProxyLogic() != null && logic.fipsProxyLogic().isActive() ? "" : "NOT "));
    }
    
    public void stopFipsLogicAndClearWarningsIfActive() {
        // Acts only while the proxy is active, so a warning from a failed start stays until
        // startFipsIfEnabled runs again.
        if (logic.fipsProxyLogic().isActive()) {
            logic.fipsProxyLogic().stopFips();
            if (currentFipsWarning != null) {
                logic.clearWarning(currentFipsWarning);
            }
        }
    }
    
    private VdsFailWarning generateWarningForFipsStartupError(FIPSProcessState outcome) {
        // LISTEN_PORT_IN_USE selects the binding-failure texts; every other failure state uses the
        // generic ones.
        boolean portsBound = outcome.equals(FIPSProcessState.LISTEN_PORT_IN_USE);
        
        UiBundle.Key title = portsBound ? UiBundle.Key.VdsFailWarningFIPSProxyBindingFailureTitle :
            UiBundle.Key.VdsFailWarningFIPSProxyFailureTitle;
        UiBundle.Key description = portsBound ? UiBundle.Key.VdsFailWarningFIPSProxyBindingFailureDescription :
            UiBundle.Key.VdsFailWarningFIPSProxyFailureDescription;
        
        // The proxy listen configs are joined as one argument, e.g. "[x,y]" for two configs.
        String listenConfigs = 
                "[" + webServerConfig.getListenAddressConfigsForFipsProxy().stream()
                                    .map(Object::toString).collect(Collectors.joining(",")) + "]";

        return new VdsFailWarning(VdsFailWarning.FailType.CLIENT_CONNECT, title.noArgs(), description.addArgs(listenConfigs));
    }

    public String getRedirectUri(String path) {
        // Absolute redirects are used only when the init setting asks for them; otherwise the path
        // is returned unchanged.
        return logic.getInitSettings().getWebserverAbsoluteRedirect() ? getServerUri(path) : path;
    }

    public String getServerUri(String path) {
        String baseUri = getBaseUri();
        return path.startsWith(baseUri) ? path : baseUri + path;
    }

    public String getDeviceServerUri(String path) {
        String baseUri = getBaseDeviceUri();
        return path.startsWith(baseUri) ? path : baseUri + path;
    }

    public String getBaseUri() {
        String result = webServerConfig.getWebPublicAddressOrFallback().url;
        // Under JUnit a configured port of 0 binds an ephemeral port, so every ":0" is replaced
        // with the WEB listener's real port.
        if (OsUtil.RUNNING_IN_JUNIT) {
            result = result.replace(":0", (":") + getServerListenPort(WebServerConfig.AddressFunction.WEB));
        }
        return result;
    }
    public String getBaseDeviceUri() {
        String result = webServerConfig.getDevicePublicAddressOrFallback().url;
        if (OsUtil.RUNNING_IN_JUNIT) {
            result = result.replace(":0", (":") + getServerListenPort(WebServerConfig.AddressFunction.DEVICE));
        }
        return result;
    }

    /**
     * The arrays are returned as stored and are replaced whole on the next successful
     * reconfiguration.
     */
    public String[] getEnabledProtocols() {
        return enabledProtocols;
    }

    public String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    public boolean hasLoopbackListenersOnly() {
        return loopbackListenersOnly;
    }
}
