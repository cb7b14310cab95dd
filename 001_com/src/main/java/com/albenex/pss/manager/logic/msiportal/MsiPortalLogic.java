/*
 * Fetches portal info, plus an optional analytics config, over HTTP and publishes the cached
 * result to registered listeners. initialise hooks settings changes and starts the first refresh.
 * Each refresh keeps a daily schedule on the single executor, then runs an asynchronous chain:
 * reuse the OAuth token or decrypt the client secret to get a new one, fetch portal info, fetch
 * the analytics config when the settings define one, and fire an update. The
 * isRefreshingPortalInfo flag stays set across the chain and its backoff retries, so overlapping
 * refreshes are skipped. Failed async results retry with backoff; exceptions thrown while issuing
 * a request end the chain.
 */
package com.albenex.pss.manager.logic.msiportal;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.msiportal.service.MsiPortalService;
import com.albenex.pss.manager.logic.msiportal.service.MsiPortalServiceImpl;
import com.albenex.pss.manager.logic.msiportal.service.http.PortalHttpClient;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.msiportal.MsiPortalInfoAdto;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MsiPortalLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * One day in seconds, 24*60*60 = 86400. It is used as both the initial delay and the fixed
     * delay of the periodic refresh.
     */
    private static final int DAILY_PORTAL_REFRESH_DELAY_SECONDS = 24 * 60 * 60;

    /**
     * Holds the exact instance added in initialise, so shutdown can remove that same instance.
     */
    private PssServerListener.ConfigChangeListener listener;
    /**
     * Runs the daily refresh and the backoff retries, and is handed to every PortalHttpClient.
     * This class shuts it down, and shutdown sets it to null.
     */
    private ScheduledExecutorService executor;
    /**
     * Stays null until the first successful fetch; registerForPortalInfoUpdates publishes only
     * once this is set.
     */
    private MsiPortalInfoAdto portalInfo;
    /**
     * Is only replaced by a successful analytics fetch, so it keeps its last value, or null, when
     * the settings have no analytics config.
     */
    private PendoConfigAdto pendoConfig;
    /**
     * Reused across refreshes until hasExpired reports true, which avoids a token request and a
     * secret decryption on every refresh.
     */
    private OAuthAccessToken lastAccessToken;
    /**
     * Null means no daily refresh is scheduled; configurePeriodicRefresh relies on this to avoid
     * scheduling twice.
     */
    private Future<?> periodicRefreshFuture;

    /**
     * Set when doRefreshPortalInfo starts and cleared when the chain completes or gives up. It
     * stays true while a backoff retry is waiting.
     */
    boolean isRefreshingPortalInfo = false;

    public MsiPortalLogic(Logic logic, PssServerListenerSet listeners) {
        this(logic, listeners, ThreadUtil.newSingleThreadScheduledExecutor("msi-portal-conf", 0L, false, false));
    }
    
    /**
     * The caller's executor is taken over by this object and stopped in shutdown.
     */
    public MsiPortalLogic(Logic logic, PssServerListenerSet listeners, ScheduledExecutorService executor) {
        super(logic, listeners);
        this.executor = executor;
    }

    /**
     * Start periodic updates.
     */
    public void initialise() {
        // Reacts only to changes flagged as portal settings changes; all other configuration
        // changes are ignored.
        listener = changes -> {
            if (changes.msiPortalSettingsChanged) {
                refreshPortalInfo();
            }
        };
        listeners.addServerListener(listener);
        // The first refresh runs on the calling thread up to the point where the first HTTP
        // request is issued.
        refreshPortalInfo();
    }

    public void shutdown() {
        if (periodicRefreshFuture != null) {
            // cancel(false) lets a refresh that is already running finish instead of interrupting
            // it.
            periodicRefreshFuture.cancel(false);
            periodicRefreshFuture = null;
        }
        if (listener != null) {
            listeners.removeServerListener(listener);
            listener = null;
        }
        if (executor != null) {
            // shutdownNow also discards any backoff retry that has not yet run.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Registers a specific listener for Msi Portal info changes, and publishes the current state (if it has been fetched).
     */
    public synchronized void registerForPortalInfoUpdates(PssServerListener.MsiPortalNotificationListener listener) {
        listeners.addServerListener(listener);
        if (portalInfo != null) {
            // The listener receives the current state at once; pendoConfig may still be null here.
            MsiPortalMetadataAdto msiPortalMetadata = new MsiPortalMetadataAdto(portalInfo, pendoConfig);
            listener.configurationUpdated(msiPortalMetadata);
        }
    }

    /**
     * Unregisters a specific listener for Msi Portal info changes.
     */
    public synchronized void unregisterForPortalInfoUpdates(PssServerListener.MsiPortalNotificationListener listener) {
        listeners.removeServerListener(listener);
    }

    // -------------------------------------------------------------------------

    /**
     * Checks if the MsiPortal is properly configured with the correct settings.
     *
     * @return <code>true</code> if Msi Portal is properly configured (settings exist and are configured), <code>false</code> otherwise.
     */
    boolean arePortalSettingsConfigured(){
        // Missing settings count the same as unconfigured settings.
        MsiPortalSettings cfg = logic.getSettings().getMsiPortalSettings();
        return cfg != null && cfg.isConfigured();
    }

    synchronized void refreshPortalInfo() {
        // Blocks a second chain, for example a daily tick or a settings change arriving while a
        // retry is still backing off.
        if (isRefreshingPortalInfo) {
            LOG.info("Msi Portal info refresh already in progress. Not starting another.");
            return;
        }
        LOG.info("Msi Portal is configured. Attempting to refresh info...");
        if (!arePortalSettingsConfigured()) {
            // With true, any existing schedule is cancelled, and none is recreated because the
            // settings are unconfigured. That leaves periodicRefreshFuture null, so the next
            // configured refresh schedules afresh.
            configurePeriodicRefresh(true); // 'true' so we start a new refresh when portal becomes properly configured
            LOG.info("Msi Portal is not configured. Nothing to do.");
            return;
        }
        // With false, an existing schedule is kept, and one is created only if none exists.
        configurePeriodicRefresh(false);
        // A chain always starts at retry count 0.
        doRefreshPortalInfo(0);
    }

    synchronized void configurePeriodicRefresh(boolean forceRefresh) {
        if (forceRefresh && periodicRefreshFuture != null) {
            // cancel(true) may interrupt a refresh currently running on the executor thread.
            periodicRefreshFuture.cancel(true);
            periodicRefreshFuture = null;
        }
        if (periodicRefreshFuture == null && arePortalSettingsConfigured()) {
            // With a fixed delay, each run starts a day after the previous one ends. The task goes
            // through refreshPortalInfo, so it respects the in-progress guard.
            periodicRefreshFuture = executor.scheduleWithFixedDelay(this::refreshPortalInfo,
                                                                    DAILY_PORTAL_REFRESH_DELAY_SECONDS,
                                                                    DAILY_PORTAL_REFRESH_DELAY_SECONDS,
                                                                    TimeUnit.SECONDS);
        }
    }

    void doRefreshPortalInfo(final int retries) {
        // Checked again because retries call this method later, and the settings may have been
        // cleared in the meantime; this ends the chain.
        if (!arePortalSettingsConfigured()) {
            LOG.info("Msi Portal is not configured. Nothing to do.");
            isRefreshingPortalInfo = false;
            return;
        }
        // Read once and passed down the whole chain, so one attempt uses a single settings
        // snapshot.
        MsiPortalSettings portalCfg = logic.getSettings().getMsiPortalSettings();
        isRefreshingPortalInfo = true;
        try {

            // Creates a new service and HTTP client for every attempt, including each retry.
            MsiPortalServiceImpl service = new MsiPortalServiceImpl(logic.getInitSettings().getMsiPortalRequestDebugEnabled(), getHttpClient());
            // The secret is decrypted only when a new token has to be requested.
            if (lastAccessToken == null || lastAccessToken.hasExpired()) {
                KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
                String clientSecret;
                try {
                    clientSecret = encryptor.decrypt(portalCfg.clientSecret);
                } catch (ScrambleKeyMissingException | KeyInvalidException | DecryptionFailureException | EncryptionKeyException e) {
                    // A decryption failure ends the chain without a retry.
                    LOG.error(e, "Error decrypting Msi Portal client secret");
                    isRefreshingPortalInfo = false;
                    return;
                }
                getAccessToken(retries, service, portalCfg, clientSecret);
            } else {
                getPortalInfo(retries, service, portalCfg, lastAccessToken);
            }

        } catch (IOException e) {
            // An HTTP client creation failure clears isRefreshingPortalInfo, so later
            // refresh calls can start a new chain.
            LOG.error(e,"Error creating HTTP client for Msi Portal");
            isRefreshingPortalInfo = false;
        }
    }

    void getAccessToken(final int retries, MsiPortalServiceImpl service, MsiPortalSettings portalCfg, String clientSecret) {
        // On success the token is stored in lastAccessToken before the info fetch, so later
        // retries skip the token request until it expires.
        service.getAccessToken(portalCfg, clientSecret, res -> {
            if (res.failed()) {
                LOG.error("Error getting access token for Msi Portal: %s", res.cause().getMessage());
                // Passing retries+1 doubles the next wait; the retry repeats the whole attempt
                // from doRefreshPortalInfo.
                retryRefreshWithBackoff(retries+1);
                return;
            }
            OAuthAccessToken token = res.result();
            lastAccessToken = token;
            getPortalInfo(retries, service, portalCfg, token);
        });
    }

    void getPortalInfo(final int retries, MsiPortalService service, MsiPortalSettings portalCfg, OAuthAccessToken token) {
        try {
            service.getPortalInfo(portalCfg, token, result -> {
                if (result.failed()) {
                    LOG.error("Error getting updated portal info from Msi Portal: %s", result.cause().getMessage());
                    retryRefreshWithBackoff(retries+1);
                    return;
                }
                // Stored before the analytics fetch. If that fetch fails, portalInfo is already
                // newer but listeners are not notified until a later success.
                portalInfo = result.result();
                // Settings with an analytics config make the chain two requests long; otherwise it
                // completes here.
                if (portalCfg.hasPendoConfig()) {
                    doGetPendoConfig(retries, service, portalCfg, token);
                } else {
                    updateCompleted("Msi Portal info refreshed.");
                }
            });
        } catch (Exception e) {
            // An exception thrown while issuing the request ends the chain with no retry, unlike a
            // failed async result.
            LOG.error(e,"Error getting Msi Portal info. Will not retry.");
            isRefreshingPortalInfo = false;
        }
    }

    private void updateCompleted(String msg) {
        LOG.info(msg);
        isRefreshingPortalInfo = false;
        // Listeners receive a new metadata object pairing the latest portal info with the latest
        // analytics config.
        this.listeners.fireMsiPortalConfigurationUpdated(new MsiPortalMetadataAdto(portalInfo, pendoConfig));
    }

    void doGetPendoConfig(final int retries, MsiPortalService service, MsiPortalSettings portalCfg, OAuthAccessToken token) {
        try {
            service.getPendoConfig(portalCfg, token, res -> {
                if (res.failed()) {
                    LOG.error("Error getting updated Pendo analytics config from Msi Portal: %s", res.cause().getMessage());
                    retryRefreshWithBackoff(retries+1);
                    return;
                }
                pendoConfig = res.result();
                updateCompleted("Msi Portal info and Pendo analytics config refreshed.");
            });
        } catch (Exception e) {
            LOG.error(e,"Error getting Pendo analytics config. Will not retry.");
            isRefreshingPortalInfo = false;
        }
    }

    void retryRefreshWithBackoff(final int retries) {
        // Worked values: retries 1 gives 2 s, 3 gives 8 s, 6 gives 64 s, and 7 gives 128, which is
        // capped at 120 s. For very large counts the int cast saturates, so the cap still holds.
        long wait = Math.min(120, (int) Math.pow(2, retries));
        LOG.info("Retrying Msi Portal info refresh in " + wait + " seconds");
        // Calls doRefreshPortalInfo directly, bypassing refreshPortalInfo's guard, because the
        // in-progress flag is still true for this chain.
        executor.schedule(() -> doRefreshPortalInfo(retries), wait, TimeUnit.SECONDS);
    }

    PortalHttpClient getHttpClient() throws IOException {
        // The IOException declared here is caught by doRefreshPortalInfo, which ends the chain.
        return new PortalHttpClient(HttpUtil.getHttpClient(), null, executor);
    }

}
