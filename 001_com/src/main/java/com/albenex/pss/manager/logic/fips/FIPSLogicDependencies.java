/*
 * Puts FIPSProxyLogic's contact with its environment (jar and directory checks, and the watchdog)
 * behind an abstract type that a subclass can replace. The watchdog must be set up with
 * initWatchdog before startWatchdog. FIPSProxyLogic calls stopWatchdog on every proxy stop and
 * killWatchdogAndExecutor only on shutdown.
 */
package com.albenex.pss.manager.logic.fips;

import java.util.function.BooleanSupplier;

public abstract class FIPSLogicDependencies
{
    abstract FIPSEnvironmentHelper getEnvironmentHelper();
    abstract void initWatchdog(BooleanSupplier running, Runnable restart, BooleanSupplier terminate);
    abstract void startWatchdog();
    abstract void stopWatchdog();
    abstract void killWatchdogAndExecutor();

    public final static FIPSLogicDependencies getDefault()
    {
        // Each call returns a fresh instance that holds no watchdog yet.
        return new DefaultDependencies();
    }

    static class DefaultDependencies extends FIPSLogicDependencies
    {
        private FIPSWatchdogProcess watchdog;

        @Override
        FIPSEnvironmentHelper getEnvironmentHelper()
        {
            // Returns a new helper on every call; the helper keeps no state.
            return new FIPSEnvironmentHelper();
        }

        @Override
        void initWatchdog(BooleanSupplier running, Runnable restart, BooleanSupplier terminate)
        {
            // Uses the default executor and polling interval. The three callbacks decide whether
            // the proxy is up, how to restart it and when to give up.
            watchdog = new FIPSWatchdogProcess(
                     running
                    , restart
                    , terminate
                    , FIPSWatchdogProcess.defaultExecutor()
                    , FIPSWatchdogProcess.defaultPollingInterval());
        }

        @Override
        void startWatchdog()
        {
            // Starting before initWatchdog throws, whereas stop and kill below do nothing in that
            // case.
            if (watchdog != null)
                watchdog.startWatchdog();
            else
                throw new IllegalStateException("Failed to initialize the watchdog before calling startWatchdog()");
        }

        @Override
        void stopWatchdog()
        {
            if (watchdog != null)
                watchdog.stopWatchdog();
        }

        @Override
        void killWatchdogAndExecutor()
        {
            if (watchdog != null)
                watchdog.killForGood();
        }
    }
}
