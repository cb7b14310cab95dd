/*
 * Starts, watches, restarts and stops the FIPS proxy as a child JVM that runs the proxy jar with
 * this JVM's own java command. startServer kills any running proxy, checks the environment and
 * certificates, and launches the child via FIPSArgs and ProcessCommand. It then arms a watchdog
 * that relaunches the proxy through startFipsProxyServer for as long as it should still run. Each
 * launch records the process and its outbound HTTP port, drops the cached Jetty proxy and fires a
 * configuration-changed event, so listeners fetch a new proxy from
 * getHttpProxyForOutboundHttpRequests. stopFips stops the watchdog before killing the process, and
 * shutdown also ends the watchdog's executor.
 */
package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.ProxyConfiguration;

public class FIPSProxyLogic extends BaseLogic
{
    public static final Duration STARTUP_WAIT_TIMEOUT = Duration.of(10, ChronoUnit.SECONDS);
    /**
     * Marks an unset port, both in outboundListenPort and for target ports passed to from.
     */
    public static final int UNDEFINED_PORT = -1;
    /*
        The HTTP port the FIPS proxy listens on for outbound
        traffic, which it then sends on as HTTPS
     */
    private AtomicInteger outboundListenPort = new AtomicInteger(UNDEFINED_PORT);

    /*
        The outbound proxy that is created after finding a 'random
        free port', the configuration is tracked for re-use.
      */
    private Optional<FIPSHttpProxy> outboundProxy = Optional.empty();

    private final static Log LOG = Log.makeLog();

    /*
      interactions with the environment in which PSS is running
      (environment checks, variables and the watchdog), abstracted
      as dependencies
     */
    private final FIPSLogicDependencies fipsLogicDependencies;

    /*
        The command used to run this JVM, reused to launch the FIPS proxy jar
    */
    private final Optional<String> java;

    /**
     * Holds the running child, or empty when none has started or the last launch failed. It is
     * replaced on every launch, watchdog restarts included.
     */
    private Optional<ProcessUtils.BackgroundProcess> fips = Optional.empty();

    public FIPSProxyLogic(
            Logic logic
            , PssServerListenerSet listeners
            , FIPSLogicDependencies dependencies)
    {
        super(logic, listeners);

        // This is empty when the platform cannot report the command;
        // checkFIPSJarCanBeRanAndFailIfNot then throws, so startServer reaches java.get() only
        // after that check passes.
        java = ProcessHandle.current().info().command();

        this.fipsLogicDependencies = dependencies;
    }

    public FIPSProcessState  startServer(List<FIPSTrafficInboundConfig> inboundConfig)
    {
        // Runs first, so even a start that then fails its checks leaves no earlier proxy alive.
        killPreexistingFIPSProxyIfPresent();

        /*
            if the fips jar or the java executable cannot be found,
            we fail hard and early here
         */
        fipsLogicDependencies.getEnvironmentHelper().checkFIPSJarCanBeRanAndFailIfNot(java);

        Optional<FIPSProcessState> badConfigError = checkAndReturnForBadConfig(inboundConfig);

        // A certificate error cuts the start short; orElseGet launches only when no error was
        // found.
        return badConfigError.orElseGet(() -> kickoffProxy(inboundConfig));
    }

    private Optional<FIPSProcessState> checkAndReturnForBadConfig(List<FIPSTrafficInboundConfig> inboundConfig)
    {
        // Lists each route without a certificate as "host:port-> target" for the log. A single
        // missing certificate blocks the whole start, outbound traffic included.
        List<String> missingCert = inboundConfig
                .stream()
                    .filter(conf -> conf.cert == null)
                    .map(conf -> conf.listenHost+":"+conf.listenPort+ "-> " + conf.targetHost)
                    .collect(Collectors.toList());

        if (!missingCert.isEmpty())
        {
            LOG.error(
                      "FIPS process was given a null certificate (for routes %s), cannot startup the inbound mode"
                    , String.join(" & ", missingCert));

            return Optional.of(FIPSProcessState.SSL_CONFIG_ERROR);
        }

        return Optional.empty();
    }

    private FIPSProcessState kickoffProxy(List<FIPSTrafficInboundConfig> inboundConfig)
    {
        if (!inboundConfig.isEmpty())
        {
            LOG.info("Handling inbound traffic through FIPS proxy using the following directives;\n\t%s"
                    , inboundConfig
                        .stream()
                            .map(conf ->
                                    String.format("- https://%s:%s -> http://%s:%s"
                                            , conf.listenHost.isBlank() ? "[any]" : conf.listenHost, conf.listenPort
                                            , conf.targetHost, conf.targetPort)
                            )
                            .collect(Collectors.joining("\n\t")));
        }

        FIPSProcessState state = logic.fipsProxyLogic().startFipsProxyServer(inboundConfig);

        // The watchdog is set up on every start but started only when the state is RUNNING, so it
        // does not retry a start that failed.
        fipsLogicDependencies.initWatchdog(getWatchdogObservationCondition()
                , getWatchdogRestartOp(inboundConfig)
                , getShouldWatchdogTerminate());

        if (state != FIPSProcessState.RUNNING)
        {
            LOG.error("FIPS proxy failure; status is " + state);
        }
        else
        {
            fipsLogicDependencies.startWatchdog();
        }

        return state;
    }

    private void killPreexistingFIPSProxyIfPresent()
    {
        // isActive already ensures fips is present, so the get() calls cannot throw here.
        if (isActive() && fips.get().isRunning())
        {
            LOG.warn("Killing pre-existing FIPS process in order to start a new proxy");
            fips.get().destroy();
        }
    }

    private FIPSProcessState startFipsProxyServer(List<FIPSTrafficInboundConfig> inboundConfig)
    {
        final FIPSArgs argsIn = getArgs(inboundConfig, logic.getInitSettings());

        // java.get() relies on the environment check having passed in startServer.
        ProcessCommand command = ProcessCommand.withArgs(java.get(), argsIn.build());

        // The description gets "BI" when any inbound mapping exists and "UNI" for outbound only.
        command.setDescription(String.format("[FIPS-Proxy-%sDIRECTIONAL]", !inboundConfig.isEmpty() ? "BI" : "UNI"));
        command.setWorkingDir(OsUtil.getFipsWorkingDirectory());

        return setEnvAndExecute(command, inboundConfig, argsIn.portForReceivingOutboundTrafficIfSet());
    }

    private FIPSProcessState setEnvAndExecute(
                        ProcessCommand command
                        , List<FIPSTrafficInboundConfig> inboundConfig
                        , Optional<Integer> outboundListenPort)
    {
        // Throws before any secrets are set when there is neither inbound nor outbound config.
        checkConfigIsOk(inboundConfig, outboundListenPort);
        try
        {
            fipsLogicDependencies.getEnvironmentHelper().setEnvironmentVariables(command, inboundConfig);
            return executeStart(command, outboundListenPort);
        }
        catch (IOException e)
        {
            LOG.error("Error starting FIPS proxy process", e);
            return FIPSProcessState.FAILED_TO_START;
        }
        finally
        {
            // The finally block clears the keystore variables whether the start succeeded, failed
            // with IOException or threw, so the secrets do not stay on the command.
            fipsLogicDependencies.getEnvironmentHelper().clearEnvironmentVariables(command, inboundConfig);
        }
    }

    private void checkConfigIsOk(List<FIPSTrafficInboundConfig> inboundConfig, Optional<Integer> outboundListenPort)
    {
        if (inboundConfig.isEmpty() && outboundListenPort.isEmpty())
            throw new IllegalArgumentException(
                    "Trying to startup FIPS with no config for either inbound or outbound traffic!");
    }

    private FIPSProcessState executeStart(ProcessCommand command, Optional<Integer> outboundListenPort)
            throws IOException
    {
        ProcessUtils.BackgroundProcess process = ProcessUtils.execBackground(command);

        // A live, running child is kept together with its outbound port. Otherwise both are reset,
        // so no outbound proxy is built for a dead process.
        if (process.isRunning() && process.isAlive())
        {
            fips = Optional.of(process);
            this.outboundListenPort.set(outboundListenPort.orElse(UNDEFINED_PORT));
        }
        else
        {
            fips = Optional.empty();
            this.outboundListenPort.set(UNDEFINED_PORT);
        }

        // Dropping the cached proxy makes getHttpProxyForOutboundHttpRequests build a new one for
        // the new port.
        outboundProxy = Optional.empty();

        fireOutboundConfigChangedEvent();

        // The state comes from the process itself; for example, a child that has already exited
        // with code 5 yields LISTEN_PORT_IN_USE.
        return FIPSProcessState.mapToState(process);
    }

    private FIPSArgs getArgs(List<FIPSTrafficInboundConfig> inboundConfig, InitSettings initSettings)
    {
        FIPSArgs builder = FIPSArgs.args(OsUtil.getFipsExecutable(), initSettings);
        inboundConfig.forEach(
            (c) -> builder.withMapping(c.listenHost, c.listenPort, from(c.targetHost, c.targetPort))
        );

        // Every launch picks a new random outbound port, so a watchdog restart may change the
        // port. The event fired in executeStart tells listeners about it.
        return builder.withOutboundListenPort();
    }

    private String from(String host, int port)
    {
        // For example, ("", 8080) gives "localhost:8080" and ("vmhost", -1) gives "vmhost".
        return (StringUtil.isEmpty(host) ? "localhost" : host) + (port != UNDEFINED_PORT ? ":"+port: "");
    }

    public void stopFips()
    {
        LOG.info("Shutting down proxy");
        // killProcesses stops the watchdog first, so the watchdog cannot see the dying process and
        // relaunch it.
        killProcesses();
        revertVariablesAndSettings();

        // No event is fired while the application is shutting down.
        if (!logic.isShuttingDown())
            fireOutboundConfigChangedEvent();
    }

    private void killProcesses()
    {
        fipsLogicDependencies.stopWatchdog();

        fips
            .stream()
            .filter(process -> process.isAlive() || process.isAlive())
            .forEach(process -> {
                          process.destroy();
                          try
                          {
                              // Blocks until the child has exited; an interrupt ends the wait
                              // early and is only logged.
                              process.waitFor();
                          }
                          catch (InterruptedException iex)
                          {
                              LOG.warn("Interrupted while waiting for FIPS proxy shutdown");
                          }
                          LOG.info("Completed shutdown of FIPS proxy");
            });

        // fips is cleared even when the process was already dead, so isActive reports false from
        // here on.
        fips = Optional.empty();
    }

    private void revertVariablesAndSettings()
    {
        outboundProxy = Optional.empty();
        outboundListenPort.set(UNDEFINED_PORT);
    }

    public void shutdown()
    {
        stopFips();
        // Also ends the watchdog's executor, which stopFips alone leaves in place.
        fipsLogicDependencies.killWatchdogAndExecutor();
    }

    public boolean isActive()
    {
        return fips.isPresent() && fips.get().isAlive();
    }

    /**
     * Builds the proxy lazily and caches it until stopFips or a new launch; throws when the proxy has no outbound
     * port.
     */
    public ProxyConfiguration.Proxy getHttpProxyForOutboundHttpRequests()
    {
        if (outboundProxy.isEmpty())
        {
            // After a failed launch or a stopFips the port is -1, so this throws.
            if (outboundListenPort.get() == UNDEFINED_PORT)
                throw new IllegalStateException(
                        "Tried to get listen port to create a new outbound Proxy, but this is undefined;" +
                        " did FIPS proxy fail to startup?");

            outboundProxy = Optional.of(new FIPSHttpProxy(outboundListenPort.get()));

            LOG.info("Created new FIPS outbound proxy at address %s", outboundProxy.get().getAddress());
        }

        return outboundProxy.get();
    }

    private void fireOutboundConfigChangedEvent()
    {
        ConfigChangeInfo change = new ConfigChangeInfo();
        change.fipsOutboundConfigChanged = true;
        listeners.fireConfigurationChanged(change);
    }

    private BooleanSupplier getWatchdogObservationCondition()
    {
        // The watchdog treats the proxy as up for as long as isActive is true.
        return () -> isActive();
    }

    private Runnable getWatchdogRestartOp(List<FIPSTrafficInboundConfig> inbound)
    {
        return () -> {
            // This is checked on each restart attempt, so disabling FIPS, losing its licence or
            // shutting down stops relaunches. The restart reuses the inbound config captured when
            // startServer ran. It calls startFipsProxyServer directly, without the environment or
            // certificate checks and without arming a new watchdog.
            if (!getShouldWatchdogTerminate().getAsBoolean())
            {
                LOG.warn(
                          "Unexpected failure of FIPS proxy detected - restarting\n%s",
                            inbound.isEmpty()
                                ? "Outbound only mode"
                                : inbound
                                    .stream()
                                    .map(o -> "Inbound config " + o)
                                    .collect(Collectors.joining("\n\t"))
                         );

                this.startFipsProxyServer(inbound);
            }
        };
    }

    private BooleanSupplier getShouldWatchdogTerminate()
    {
        // Returns true (terminate) when FIPS is no longer both enabled and licensed, or when the
        // application is shutting down.
        return () -> !logic.settingsLogic().getSettings().isFipsEnabledAndLicenced() || logic.isShuttingDown();
    }
}
