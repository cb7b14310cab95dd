/*
 * Starts up to two embedded proxy servers from the command line and keeps the process alive while
 * standard input stays open. main reads the startup settings, builds one Jetty thread pool shared
 * by both servers, and then parses the remaining arguments twice: once for an inbound server with
 * TLS connectors and once for an outbound plain-HTTP server. Each server that builds is started on
 * its own single-thread executor. That executor monitors the server and calls System.exit with a
 * StartResult code when monitoring ends. If neither server builds, the process exits with the
 * BAD_CONFIG code.
 */
package com.albenex.fips;

import com.albenex.fips.config.Config;
import com.albenex.fips.config.InboundProxyConfig;
import com.albenex.fips.config.ServerStartupConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {

    private static final Logger LOG = LoggerFactory.getLogger(App.class);
    /**
     * Thread-name prefix for the shared pool, so its threads can be told apart in thread dumps and
     * logs.
     */
    private static final String FIPS_PROXY_SERVER_COMMON_POOL_NAME = "FIPSProxyServer";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String WSS = "wss";
    public static final String WS = "ws";

    public static void main(String[] args) {
        LOG.info("Running proxy server: " + String.join(" ", args));

        ServerStartupConfig serverConfig = ServerStartupConfig.from(args);
        // ServerStartupConfig reads the full argument list, but the properties argument is dropped
        // before CliArgs parses, because its option parser knows only the listen and target
        // options.
        String[] parameters = removeServerPropertiesArgFrom(args);
        /*
         * A single ThreadPool is created here and shared by both the inbound and outbound embedded servers
         */
        ThreadPool pool = configureThreadpool(serverConfig.getThreadpoolSize());

        // Each builder runs CliArgs.from on the same arguments by itself. Each logs its problems
        // and returns empty instead of throwing, so one bad side does not stop startup of the
        // other.
        Optional<FipsProxyServer> inboundServer = buildServerForHandlingInboundTraffic(parameters, serverConfig, pool);
        Optional<FipsProxyServer> outboundServer = buildProxyForRewritingOutboundTraffic(parameters, serverConfig, pool);

        startup(inboundServer, outboundServer);
    }

    /**
     * Only the first argument starting with "-properties:" is removed. For example,
     * ["-properties:a", "-p", "8080"] becomes ["-p", "8080"], and a second "-properties:" entry
     * would remain.
     */
    private static String[] removeServerPropertiesArgFrom(String[] args) {
        List<String> argsList = new ArrayList<>(Arrays.asList(args));
        Optional<String> properties = argsList.stream().filter(s -> s.startsWith("-properties:")).findFirst();
        properties.ifPresent(argsList::remove);
        return argsList.toArray(new String[0]);
    }

    /**
     * runServer returns at once because the work moves to an executor, so both servers run side by
     * side. Whichever monitor finishes first calls System.exit, which also ends the other server.
     */
    private static void startup(Optional<FipsProxyServer> inboundServer, Optional<FipsProxyServer> outboundServer) {
        if (inboundServer.isEmpty() && outboundServer.isEmpty()) {
            System.exit(StartResult.BAD_CONFIG.exitCode);
        } else {
            LOG.info("Inbound: " + (inboundServer.isPresent() ? "ENABLED" : "DISABLED"));
            inboundServer.ifPresent(App::runServer);

            LOG.info("Outbound: " + (outboundServer.isPresent() ? "ENABLED" : "DISABLED"));
            outboundServer.ifPresent(App::runServer);
        }
    }

    /**
     * Daemon threads do not keep the JVM alive by themselves. Process lifetime is governed by the
     * monitor executors and System.exit.
     */
    private static ThreadPool configureThreadpool(int threads) {
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        threadPool.setMaxThreads(threads);
        threadPool.setName(FIPS_PROXY_SERVER_COMMON_POOL_NAME);
        return threadPool;
    }

    /*
        Under up-and-running or server-spinning-up conditions: Don't exit the VM
        In all other cases [i.e. main thread death; error during startup / monitoring] exit with an appropriate code
     */
    private static void runServer(FipsProxyServer server) {
        // The executor's thread is not a daemon, so it keeps the JVM running after main returns,
        // until System.exit is reached.
        Executors.newSingleThreadExecutor().execute(() -> {
            // Defaults to UNKNOWN_ERROR, so any exception thrown by startAndMonitor exits with
            // code 4.
            StartResult endCode = StartResult.UNKNOWN_ERROR;
            // Closing this reader at the end of the try block also closes System.in.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
                endCode = startAndMonitor(server, br);
            } catch (Exception e) {
                LOG.warn("Error during process monitor; ", e);
            }
            LOG.info("Exiting FIPS Proxy Server with code " + endCode.name());
            System.exit(endCode.exitCode);
        });
    }

    /**
     * Returns the start failure code at once. Otherwise it blocks until stdin reaches end of
     * stream or the server stops. It stops the server and returns SUCCESS only when stdin closed
     * first; otherwise it returns UNKNOWN_ERROR.
     */
    private static StartResult startAndMonitor(FipsProxyServer server, BufferedReader br) throws Exception {
        StartResult outcome = server.start();
        if (!outcome.equals(StartResult.SUCCESS)) {
            LOG.error("Error starting proxy: " + outcome.name() + "; terminating early");
            return outcome;
        }
        // A daemon watchdog ends the process if the server stops running while stdin stays open.
        Thread watchdog = new Thread(() -> {
            try {
                // Polls the server's running state once a second.
                while (server.alive()) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // An interrupt here means the monitor loop has already ended and owns the exit
                // code, so the watchdog leaves quietly.
                return;
            }
            // Covers an interrupt that arrives after the server stopped but before this check, so
            // the watchdog does not race the monitor thread to System.exit.
            if (!Thread.currentThread().isInterrupted()) {
                LOG.error("Proxy server is no longer running; terminating");
                System.exit(StartResult.UNKNOWN_ERROR.exitCode);
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        // readLine blocks, so alive() is checked here only after a line arrives. A server that
        // dies while stdin is idle is caught by the watchdog instead.
        while (br.readLine() != null && server.alive()) {
            /*
             * Blocks on stdin; keeps running while stdin is open and the server is alive
             */
        }
        // Must run before server.stop(), otherwise the watchdog would see the server go down and
        // exit with UNKNOWN_ERROR during a deliberate shutdown.
        watchdog.interrupt();
        // The server is stopped only if it is still running, meaning stdin closed first. If the
        // server had already died, an error is returned.
        if (server.alive()) {
            LOG.warn("Stdin has closed: Time to die");
            server.stop();
            return StartResult.SUCCESS;
        }
        return StartResult.UNKNOWN_ERROR;
    }

    private static Optional<FipsProxyServer> buildServerForHandlingInboundTraffic(String[] args, ServerStartupConfig serverConfig, ThreadPool threadPool) {
        try {
            CliArgs params = CliArgs.from(args);
            List<InboundProxyConfig> inbound = params.serverTrafficConfig.inbound;

            // Both the overall traffic config and every inbound entry must be valid. allMatch is
            // true on an empty list, so no inbound entries passes this check and is handled by the
            // next one.
            if (!params.serverTrafficConfig.valid() || !params.serverTrafficConfig.inbound.stream().allMatch(Config::valid)) {
                // Lists each inbound entry with VALID or INVALID, one per tab-indented line.
                LOG.error(String.format(
                        "SSL Offboarding server: missing valid config to create in %s\n" +
                                "Server Traffic Config: %s\nKS Config: %s",
                        String.join(" ", args),
                        params.serverTrafficConfig.valid() ? "VALID" : "MISSING/INVALID",
                        inbound.stream()
                                .map(inboundConfig -> String.join(": ", inboundConfig.toString(), (inboundConfig.valid() ? "VALID" : "INVALID")))
                                .collect(Collectors.joining("\n\t")))
                );
                return Optional.empty();
            }
            if (inbound.isEmpty()) {
                LOG.warn("No configuration for inbound traffic - not creating an embedded server");
                return Optional.empty();
            }

            // The outbound slot is left empty, so this server gets only inbound connectors.
            return Optional.of(new FipsProxyServer(
                    Optional.empty(),
                    inbound,
                    serverConfig,
                    threadPool
            ));
        } catch (Exception e) {
            // Catches parse errors, mismatched CSV lengths and missing keystore variables thrown
            // from CliArgs.from.
            LOG.error("Error parsing FIPS proxy config: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    private static Optional<FipsProxyServer> buildProxyForRewritingOutboundTraffic(String[] args, ServerStartupConfig serverConfig, ThreadPool threadPool) {
        try {
            // Parsing also builds the inbound configs. A failure there, such as a missing keystore
            // variable, throws, and this builder then returns empty too.
            CliArgs params = CliArgs.from(args);

            if (params.serverTrafficConfig.outbound.isEmpty()) {
                LOG.warn("Empty configuration for outbound traffic - not creating an embedded server");
                return Optional.empty();
            } else if (!params.serverTrafficConfig.outbound.stream().allMatch(Config::valid)) {
                LOG.warn("Invalid configuration for outbound traffic - not creating an embedded server");
                return Optional.empty();
            }

            return Optional.of(new FipsProxyServer(
                    params.serverTrafficConfig.outbound,
                    Collections.emptyList(),
                    serverConfig,
                    threadPool
            ));
        } catch (Exception e) {
            LOG.error("Error parsing FIPS proxy config: " + e.getMessage(), e);
            return Optional.empty();
        }
    }
}
