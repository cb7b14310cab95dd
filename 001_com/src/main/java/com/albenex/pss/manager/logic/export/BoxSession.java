package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxConfig;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxUser;
import com.box.sdk.DeveloperEditionEntityType;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides management of a Box session for exports.
 */
public class BoxSession implements AutoCloseable {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private BoxDeveloperEditionAPIConnection boxClient;
    /**
     * Each refresh reschedules itself. Setting this to null in close is what stops that chain.
     */
    private ScheduledFuture<?> refreshTokenTask;
    /**
     * Guards the client and the refresh task between close and the scheduled refresh thread.
     */
    private final Object lock = new Object();

    public BoxSession(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (refreshTokenTask != null) {
                // Not interrupted, so a refresh already running finishes while holding the lock
                // before close can continue.
                refreshTokenTask.cancel(false);
                refreshTokenTask = null;
            }

            if (boxClient != null) {
                // Revokes the token so the session cannot be reused after close, then drops the
                // client so startSession may run again.
                boxClient.revokeToken();
                boxClient = null;
            }

            LOG.info("Box session closed");
        }
    }

    /**
     * Enables access to the Box API Connection object
     *
     * @param config - the Box export profile configuration
     * @return a BoxDeveloperEditionAPIConnection object
     * @throws IOException is there is a problem with storing or refreshing the JWT
     *             or revoking the token
     */
    public BoxDeveloperEditionAPIConnection startSession(ExportProfileBoxConfig config) throws IOException {
        if (boxClient != null) {
            throw new BoxExportException("Box Client already exists.");
        }

        // The Box app configuration is stored as JSON text inside the profile.
        Reader reader = new StringReader(config.boxConfigJson);
        BoxConfig boxConfig = BoxConfig.readFrom(reader);

        // Use an in-memory cache.
        // The max number of concurrent users in this instance of Box should be low, so
        // an LRU cache should be sufficient.
        final int MAX_CACHE_ENTRIES = 100;
        IAccessTokenCache accessTokenCache = new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES);
        boxClient = new BoxDeveloperEditionAPIConnection(boxConfig.getEnterpriseId(),
                DeveloperEditionEntityType.ENTERPRISE, boxConfig, accessTokenCache);

        // use proxy if provided
        if (StringUtil.isNotEmpty(config.boxProxyHost) && config.boxProxyPort != null) {
            useProxy(config.boxProxyHost, config.boxProxyPort);
        }

        // The proxy must be set before authenticate, because authenticating makes the first
        // network call.
        boxClient.authenticate();

        // automatically switch to user if an email address is provided
        if (StringUtil.isNotEmpty(config.boxEmail)) {
            impersonateUser(config.boxEmail);
        }

        // A refresh is scheduled between 1 and 59 minutes ahead, with the interval clamped by
        // tokenRefreshMinutes.
        refreshTokenTask = logic.scheduleLongTask(() -> refreshToken(), tokenRefreshMinutes(), TimeUnit.MINUTES);

        LOG.info("Box session created");

        return boxClient;
    }

    private void refreshToken() {
        synchronized (lock) {
            // A null task means close has already run, so no refresh is made and nothing is
            // rescheduled.
            if (refreshTokenTask != null) {
                try {
                    boxClient.refresh();
                    LOG.info("Box Api token has been refreshed");
                } catch (RuntimeException e) {
                    LOG.info("Box Api token refresh failed: " + e);
                }

                // Schedule next refresh attempt in this current export session
                refreshTokenTask = logic.scheduleLongTask(() -> refreshToken(), tokenRefreshMinutes(), TimeUnit.MINUTES);
            }
        }
    }

    private int tokenRefreshMinutes() {
        int refreshMins = logic.getInitSettings().getBoxTokenRefreshMinutes();
        // check that the value is in the correct range
        return Math.max(1, Math.min(59, refreshMins));
    }

    /**
     * Updates the http proxy of the current client. Note not automatically regarded
     * as private client, if you want this user to become private use impersonateUser
     *
     * @param host IP or hostname of handler
     * @param port port number
     *
     * @throws BoxExportException if the proxy cannot be set correctly
     *
     */
    private void useProxy(String host, Integer port) throws BoxExportException {
        if (boxClient != null) {
            try {
                boxClient.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            } catch (IllegalArgumentException e) {
                throw new BoxExportException("Invalid proxy settings", e);
            }
        }
    }

    /**
     * Updates the current credentials, as long as the administration account
     * performing the export also has access to the corresponding user.
     * Essentially this is akin to logging onto that user's private account
     * (as opposed to as an administrator)
     *
     * @param emailAddress username of user to emulate
     *
     * @throws BoxExportException if the user is not correct
     *
     */
    private void impersonateUser(String emailAddress) throws BoxExportException {
        if (boxClient != null) {
            // Get the relevant user from Box, assume we'll have a single item returned
            Iterable<BoxUser.Info> users = BoxUser.getAllEnterpriseUsers(boxClient, emailAddress);
            BoxUser.Info user = null;
            for (Iterator<BoxUser.Info> userIterator = users.iterator(); userIterator.hasNext();) {
                user = userIterator.next();
                break;
            }

            if (user != null) {
                boxClient.asUser(user.getID());
            } else {
                throw new BoxExportException("Client Username could not be found");
            }
        }
    }
}
