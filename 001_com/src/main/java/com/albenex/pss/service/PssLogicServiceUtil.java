package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.RmiOverrideSocketFactory;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.clientserver.RmiUiClient;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.util.Log;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the service wrappers (PssUnixLogicService, PssWin32ServiceRunner) and the
 * manage-service command line: preparing the JVM, keeping the service process alive while the
 * server runs, and reaching a running server through its RMI service object.
 */
public class PssLogicServiceUtil {
    private static final Log LOG = Log.makeLog();

    /** Startup is retried after this many one-second polls of a failed server (about 2 minutes). */
    private static final int RESTART_POLLS = 120;

    /**
     * Both are created by the first successful findRmiService and reused for every later
     * connection.
     */
    private static RmiOverrideSocketFactory clientSocketFactory;
    private static RmiHelper clientRmiHelper;

    /**
     * Prepares what the server needs from the JVM before anything else runs: platform information
     * in the log, the security providers, and the shutdown watcher.
     */
    public static void initialiseSystemDependencies() {
        OsUtil.logPlatformInfo();
        SecurityUtil.setupProviders();
        ShutdownWatcher.setup();
    }

    /**
     * Blocks the service's main thread while its server lives. While the server is starting up or
     * its startup has failed, startup is retried every 2 minutes (as PssWin32ServiceRunner does);
     * once it runs, this waits until its shutdown is complete.
     */
    public static void keepAlive(RestartableService service) throws InterruptedException {
        PssServerRemote server = service.server();
        int restartCounter = 0;
        RmiResponse status = getStatus(server);
        // Polls while starting up are not counted. Only polls that saw a failed startup advance
        // restartCounter, so 120 such polls lead to one retry.
        while (status.isStartingUp() || status.hasStartupFailed()) {
            TimeUnit.SECONDS.sleep(1);
            // The count is not cleared when the server goes back to starting up. After a retry it
            // starts again from zero.
            if (status.hasStartupFailed() && ++restartCounter >= RESTART_POLLS) {
                restartCounter = 0;
                LOG.info("Server startup failed - retrying");
                service.retryServerStartup();
            }
            status = getStatus(server);
        }

        LOG.info("Server initialised - waiting for service stop request");
        // There is no timeout: the service thread stays here until the server reports its shutdown
        // complete.
        while (!status.isShutdownComplete()) {
            TimeUnit.SECONDS.sleep(1);
            status = getStatus(server);
        }
        LOG.info("Server shut down");
    }

    private static RmiResponse getStatus(PssServerRemote server) {
        try {
            return server.getStatus();
        } catch (RemoteException e) {
            // The service object is local to this process, so this is not expected.
            LOG.error(e, "Error reading server status");
            // A failed read is returned as SERVER_NOT_READY instead of thrown, so keepAlive never
            // ends with an exception from here.
            return new RmiResponse(RmiResponse.ResponseCode.SERVER_NOT_READY);
        }
    }

    /**
     * @return true when a server answers on the configured RMI address and reports that it is
     *         running
     */
    public static boolean isLogicServiceReady() {
        // Null means no server could be reached. That is reported as not ready, not as an error.
        PssServerRemote server = findRmiService();
        if (server == null) {
            LOG.info("Service is not running");
            return false;
        }
        RmiResponse status;
        try {
            status = server.getStatus();
        } catch (RemoteException e) {
            LOG.error(e, "Error reading service status");
            return false;
        }
        LOG.info("Service status: %s", status);
        // Only an OK status counts as ready.
        return status.isOk();
    }

    /**
     * Asks the running server (found through RMI) to shut down. The server drops its RMI objects as
     * it goes, so a broken call after the request has been made is expected.
     */
    public static void shutdownServer() {
        PssServerRemote server = findRmiService();
        if (server == null) {
            LOG.info("Service is not running");
            return;
        }
        try {
            server.shutdown();
            LOG.info("Service shutdown requested");
        } catch (RemoteException e) {
            LOG.info("Service connection closed during shutdown: %s", e.getMessage());
        }
    }

    /**
     * Connects to the server's RMI service object on the address that rmi-settings.txt gives
     * (127.0.0.1:9099 by default).
     *
     * @return the service object, or null when no server answers
     */
    public static synchronized PssServerRemote findRmiService() {
        try {
            // The method is synchronized, so two threads cannot both pass this check and build a
            // second RmiHelper.
            if (clientRmiHelper == null) {
                // Only one RmiHelper may exist in a JVM: reuse the one this process has, with its
                // socket factory.
                if (RmiHelper.hasInstance()) {
                    clientRmiHelper = RmiHelper.getInstance();
                    // The cast assumes the existing helper was built with an
                    // RmiOverrideSocketFactory. Any other factory throws ClassCastException, which
                    // is handled below as a setup error.
                    clientSocketFactory = (RmiOverrideSocketFactory) clientRmiHelper.getDefaultRmiSocketFactory();
                } else {
                    clientSocketFactory = new RmiOverrideSocketFactory(null);
                    clientRmiHelper = new RmiHelper(clientSocketFactory);
                }
            }
        } catch (Exception e) {
            // A setup failure returns null, the same as an unreachable server.
            LOG.error(e, "Error setting up the RMI client");
            return null;
        }
        RmiSettings rmiSettings = new RmiSettings();
        return RmiUiClient.connectToPssServer(rmiSettings.getRmiServiceAddress(), clientSocketFactory, clientRmiHelper);
    }
}
