/*
 * Hosts the logic server under a Windows service controller that talks to it over standard input.
 * main starts a daemon thread that reads lines from stdin. A "stop" line calls stop(), while end
 * of input or a read error calls ShutdownWatcher.halt(). The main thread initialises the server
 * and polls its status once a second while startup is pending or failed, retrying a failed startup
 * about every two minutes. It then blocks on a one-shot latch until stop() releases it, and shuts
 * the server down. Exit status is 0 after a normal stop and 1 if anything is thrown.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.PssRmiClientServer;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.Stoppable;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PssWin32ServiceRunner implements Stoppable {
    private static final String STOP_CMD = "stop";
    private static final DeferredLog LOG = DeferredLog.makeLog();
    /**
     * Released once by stop(). Both the polling loop and the final wait in run3 watch it, so a
     * stop that arrives during startup ends both.
     */
    private final CountDownLatch stopLatch;

    public PssWin32ServiceRunner() {
        stopLatch = new CountDownLatch(1);
        Thread.currentThread().setName("service-runner");
    }

    public static void main(String args[]) {
        PssLog.initialiseLogging();
        PssWin32ServiceRunner runner = new PssWin32ServiceRunner();

        try {
            // The reader thread gets a 262144-byte stack (64 * 4096) and is a daemon, so waiting
            // on input never holds up JVM exit.
            Thread stdinReader = new Thread(null, () -> //
                { //
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
                        LOG.info("Stdin reader started...");

                        String serviceCommand;
                        while ((serviceCommand = br.readLine()) != null) {
                            if (StringUtil.areEqual(STOP_CMD, serviceCommand)) {
                                LOG.info("Received stop command from service, shutting down...");
                                runner.stop();
                                // Ignore any commands after shutdown command
                                break;
                            }
                            else {
                                LOG.warn("Unknown command from service controller: %s", //
                                        serviceCommand);
                            }
                        }

                        if (serviceCommand == null) {
                            // Null return means stdin is closed
                            ShutdownWatcher.halt();
                        }
                    }
                    catch (IOException e) {
                        LOG.error(e, "Failed reading stdin");
                        ShutdownWatcher.halt();
                    }
                }, //
                "stdin-reader", 64 * 4096);
            stdinReader.setDaemon(true);
            stdinReader.start();

            runner.run1(args);
            System.exit(0);
        }
        catch (Throwable t) {
            LOG.error(t, "Error running service");
            System.exit(1);
        }
    }

    private void run1(String[] args) throws Exception {
        // Logging is shut down only after run2 has logged its final message. If run2 throws, this
        // step is skipped and main logs the error.
        run2(args);
        PssLog.shutdown();
    }

    private void run2(String[] args) throws Exception {
        LOG.info("Service started");
        run3(args);
        LOG.info("Service stopped");
    }

    private void run3(String[] args) throws Exception {
        // Arguments are not used here; any that are given are only reported.
        if (args.length > 0) {
            LOG.error("Unhandled command line args: %s", StringUtil.cList(args));
        }

        LOG.info("Software version: %s", Version.getApplicationVersionLabel());
        LOG.info("Config Key: %s/%s", //
                InitSettings.getConfigKeyVendor(), //
                InitSettings.getConfigKeyProduct());

        PssLogicServiceUtil.initialiseSystemDependencies();
        RmiSettings rmiSettings = new RmiSettings();
        Site site = new Site();

        LOG.info("Development mode=%s", site.developmentMode());

        // The runner passes itself as the Stoppable when the server is created.
        PssServerRemoteImpl pssServer = //
                PssRmiClientServer.getInstance().initialisePssServer( //
                        rmiSettings.getRmiServiceAddress(), //
                        site, //
                        this);

        pssServer.initialiseServer(null, false, false);

        int restartCounter = 0;
        RmiResponse status = pssServer.getStatus();
        // Each pass waits up to one second on the latch, so 120 failed-state passes come to
        // roughly two minutes. A failure that persists therefore triggers a retry on failed passes
        // 120, 240 and so on. The loop also ends once the status leaves both startup states or the
        // server reports that it is externally managed.
        while ((status.isStartingUp() || status.hasStartupFailed())
                && !stopLatch.await(1, TimeUnit.SECONDS) //
                && !pssServer.isExternallyManaged()) {
            // Retry server startup every (approx.) 2 minutes:
            if (status.hasStartupFailed()) {
                if ((++restartCounter) >= 120) {
                    restartCounter = 0;
                    pssServer.initialiseServer(null, false, false);
                }
            }

            status = pssServer.getStatus();
        }

        LOG.info("Server initialised - waiting for service stop request");

        // Returns immediately if stop() already ran during the polling loop.
        stopLatch.await();

        LOG.info("Service stop requested - shutting down");

        pssServer.shutdownNow();
    }

    @Override
    public void stop() {
        stopLatch.countDown();
    }
}
