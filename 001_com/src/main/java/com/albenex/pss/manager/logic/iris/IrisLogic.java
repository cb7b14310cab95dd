/*
 * Sets up the Iris integration from init settings and tears it down. initialise validates the
 * configuration, then builds the service, the token manager and the device tracker in that order
 * and registers the tracker as a server listener; shutdown undoes these steps. All three and the
 * HTTP client share one executor.
 */
package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.iris.dto.IrisConfiguration;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class IrisLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();
    private final ScheduledExecutorService executor;

    private IrisService irisService;
    private IrisConfiguration configuration;
    private TokenManager tokenManager;
    private IrisDeviceTracker tracker;

    public IrisLogic(Logic logic, PssServerListenerSet listeners) {
        // The default executor has four threads, shared by token refresh, position sends and the
        // HTTP client.
        this(logic, listeners, Executors.newScheduledThreadPool(4));
    }

    public IrisLogic(Logic logic, PssServerListenerSet listeners, ScheduledExecutorService executor) {
        super(logic, listeners);
        this.executor = executor;
    }

    public void initialise() {
        configuration = new IrisConfiguration(logic.getInitSettings());
        // On any missing setting, or an endpoint without a parsable host, nothing is built, so
        // irisService() and tokenManager() stay null and the tracker is never registered.
        if (StringUtil.isEmpty(configuration.domain) || StringUtil.isEmpty(configuration.username) ||
                StringUtil.isEmpty(configuration.password) || StringUtil.isEmpty(configuration.apiEndpoint)) {
            LOG.error("Iris configuration is incomplete");
            return;
        }
        else {
            try {
                URI endpoint = new URI(configuration.apiEndpoint);
                if (endpoint.getHost() == null) {
                    LOG.error("Iris Api endpoint missing host");
                    return;
                }
            }
            catch (URISyntaxException e) {
                LOG.error("Iris Api endpoint appears to be invalid : %s", configuration.apiEndpoint);
                return;
            }
        }

        try {
            irisService = new IrisServiceImpl(this);
            // The service is set up before the TokenManager because its initialise queues a token
            // request that calls irisService().
            irisService.initialise();

            tokenManager = new TokenManager(this);
            tokenManager.initialise();

            tracker = new IrisDeviceTracker(this, executor);
            listeners.addServerListener(tracker);
        }
        catch (Throwable e) {
            LOG.error(e, "Failed to start Iris services");
        }
    }

    public void shutdown() {
        if (tracker != null) {
            listeners.removeServerListener(tracker);
        }
        if (tokenManager != null) {
            tokenManager.shutdown();
        }
        if (executor != null) {
            // This also stops the executor when initialise returned early, and it cancels pending
            // refreshes and sends.
            executor.shutdownNow();
        }
    }

    public IrisService irisService() {
        return irisService;
    }

    public IrisConfiguration getConfiguration() {
        return configuration;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public TokenManager tokenManager() {
        return tokenManager;
    }

}
