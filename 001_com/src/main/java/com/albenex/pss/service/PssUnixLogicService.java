/*
 * Runs the logic service from a command line. main reads the arguments in order, then does one of
 * three things: it stops a running service, runs a check, or starts the service and waits in
 * keepAlive. onStart builds the RMI address and site, creates the server object through the shared
 * client-server instance and then initialises it via retryServerStartup. That call reads the
 * static permission flag set while the arguments were parsed.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.PssRmiClientServer;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.platform.PlatformMonitor;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.PssLog;

/**
 * Service Proxy class for a logic service.
 */
public class PssUnixLogicService implements RestartableService {
    private static final DeferredLog LOG = DeferredLog.makeLog();
    private PssServerRemoteImpl pssServer;
    /**
     * Set by the --confirm-fix-permissions argument and passed on every server initialisation,
     * including later retries.
     */
    private static boolean confirmFixDirPermissions = false;

    public static final void main(String... args) throws Exception {
        PssLog.initialiseLogging();

        LOG.info("Software version: %s", Version.getApplicationVersionLabel());
        LOG.info("Config Key: %s/%s", InitSettings.getConfigKeyVendor(), InitSettings.getConfigKeyProduct());

        PssUnixLogicService logicService = new PssUnixLogicService();

        // Arguments are handled left to right, and stop or check returns at once, so no argument
        // after either is ever read. Prefix matching means a form such as
        // --confirm-fix-permissions=yes is accepted too.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if (arg.equals("start"))
                continue;
            else if (arg.equals("stop")) {
                logicService.onStop();
                return;
            }

            else if (arg.equals("check")) {
                logicService.isRunning();
                ShutdownWatcher.go();
                return;
            }
            else if (arg.startsWith("--confirm-ipv6-install")) {
                LOG.info("Autoconfirm ipv6 install (deprecated and ignored)");
            }

            else if (arg.startsWith("--confirm-fix-permissions")) {
                LOG.info("Autoconfirm fix directory permissions");
                confirmFixDirPermissions = true;
            }

            else {
                // Unknown arguments are only logged, and startup still goes on.
                LOG.error("Unrecognised argument: %s", arg);
            }
        }

        logicService.onStart();

        // Execution continues past this point only when keepAlive returns. Logging is then shut
        // down last, so the exit message is still written.
        PssLogicServiceUtil.keepAlive(logicService);

        LOG.info("PssUnixLogicService exiting");
        PssLog.shutdown();
    }

    private boolean isRunning() {
        return PssLogicServiceUtil.isLogicServiceReady();
    }

    /**
     * Executed on startup of the server.
     */
    private void onStart() throws Exception {
        PssLogicServiceUtil.initialiseSystemDependencies();

        RmiSettings rmiSettings = new RmiSettings();

        Site site = new Site();

        PlatformMonitor.initialize();

        pssServer = PssRmiClientServer.getInstance().initialisePssServer( //
            rmiSettings.getRmiServiceAddress(), site, null);

        // Must run after initialisePssServer, because retryServerStartup dereferences the
        // pssServer field set there.
        this.retryServerStartup();
    }

    /**
     * Executed on shutdown of the server.
     */
    private void onStop() {
        LOG.info("Receiving onStop call");
        PssLogicServiceUtil.shutdownServer();
    }

    /**
     * @return returns the server
     */
    @Override
    public PssServerRemote server() {
        return pssServer;
    }

    @Override
    public void retryServerStartup() {
        this.pssServer.initialiseServer(null, confirmFixDirPermissions, false);
    }
}
