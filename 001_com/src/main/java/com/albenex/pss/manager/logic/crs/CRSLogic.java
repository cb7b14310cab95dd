/*
 * Runs one CRSService per active import profile that has an auth key and secret, and only when
 * gridLogic reports a DB core. The first service to start builds the shared pieces lazily: a
 * synchronized service list, one Jetty HttpClient handed to every service, a
 * CRSPollerControllerImpl and a CRSImportProgressService. shutdownCRSSystem stops them and nulls
 * the list, so the next start rebuilds them. The poller controller calls back into
 * getNextDownloadFile, which visits the services in round-robin order. As a crypto key listener it
 * tears everything down and clears stored secrets on key reset, and starts again on key recovery.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.crs.model.CRSConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.CRSSystemWarning;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class CRSLogic extends BaseLogic implements PssServerListener.CryptoKeyStateChangeListener {
    private static final Log LOG = Log.makeLog();

    /**
     * Null whenever the CRS system is not running; startService, getNextDownloadFile and
     * getCRSServiceForImportProfile test for null rather than for an empty list.
     */
    private List<CRSService> crsServiceList;
    private CRSPollerController crsPollerController;
    private CRSImportProgressService crsImportProgressService;
    private HttpClient httpClient;
    private static final int SELECTORS = 1;
    private static final int MAX_THREADS = 3;
    private static final int MAX_CONNECTION_PER_DESTINATION = 4;
    /**
     * Static, so it serialises HttpClient creation across every CRSLogic instance, unlike
     * autoImportSettingsLock, which only serialises settingsChanged on this instance.
     */
    private static final Object lock = new Object();

    private final Object autoImportSettingsLock = new Object();
    /**
     * Index of the next service getNextDownloadFile will ask; it is kept between calls so each
     * call resumes where the last one stopped.
     */
    private int previousPolledIndex;

    public CRSLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        // Registering here is what delivers cryptoKeyResetting and cryptoKeyRecovered; shutdown
        // removes the registration again.
        listeners.addServerListener(this);
    }

    public void initialise() {
        if (getLogic().gridLogic().isDbCore()) {
            startCRSServices();
        }
    }

    private void initialiseCRSSystem() {
        crsServiceList = Collections.synchronizedList(new ArrayList<>());
        // After a shutdown the stopped client is still held in the field, so initialiseHttpClient
        // reuses it and only restarts it.
        httpClient = initialiseHttpClient();
        crsPollerController = new CRSPollerControllerImpl(logic);
        if (crsImportProgressService != null) {
            crsImportProgressService.shutdown();
        }
        crsImportProgressService = new CRSImportProgressService(logic);
        crsImportProgressService.start();
        crsPollerController.start();
    }

    public void shutdown() {
        shutdownCRSSystem();
        listeners.removeServerListener(this);
    }

    public CRSPollerController getCrsPollerController() {
        return crsPollerController;
    }

    public void addCrsService(ImportProfile importProfile) {
        if (importProfile != null && getLogic().gridLogic().isDbCore()) {
            startService(importProfile);
        }
    }

    public void deleteCrsService(ImportProfile importProfile) {
        if (importProfile != null) {
            CRSService service = getCRSServiceForImportProfile(importProfile.getName());
            if (service != null) {
                // Removing the last service tears down the whole system and nulls the list, so a
                // later add rebuilds the client, poller and progress service.
                crsServiceList.remove(service);
                service.shutdown();
                crsImportProgressService.deleteImportProgressRecords(importProfile);
                if (crsServiceList.isEmpty()) {
                    shutdownCRSSystem();
                }
            }
        }
    }

    public void restartCrsService(ImportProfile importProfile) {
        if (getLogic().gridLogic().isDbCore()) {
            settingsChanged(importProfile);
        }
    }

    public void settingsChanged(ImportProfile importProfile) {
        synchronized (autoImportSettingsLock) {
            CRSService service = getCRSServiceForImportProfile(importProfile.getName());
            // The old service is stopped and removed before its replacement starts; when no
            // service exists yet, addCrsService also applies the null and DB core checks.
            if (service != null) {
                service.shutdown();
                crsServiceList.remove(service);
                startService(importProfile);
            } else {
                addCrsService(importProfile);
            }
        }
    }

    protected void startCRSServices() {
        List<ImportProfile> profiles = getActiveCrsImportProfiles();
        if (profiles.isEmpty()) {
            return;
        }

        for (ImportProfile profile : profiles) {
            startService(profile);
        }

        //starting the import progress service
        if (crsImportProgressService != null) {
            crsImportProgressService.shutdown();
        }
        // When the list was null, startService has already started a progress service through
        // initialiseCRSSystem; that one is shut down above and replaced here by a newly started
        // one.
        crsImportProgressService = new CRSImportProgressService(logic);
        crsImportProgressService.start();
    }

    private void startService(ImportProfile profile) {
        // Both credentials must be non-empty; otherwise the profile is only logged and no shared
        // infrastructure is created for it.
        if (StringUtil.isNotEmpty(profile.getAuthKey()) && StringUtil.isNotEmpty(profile.getSecret())) {
            if (crsServiceList == null) {
                initialiseCRSSystem();
            }
            CRSService crsService = createCRSService(profile);
            // Null means the secret could not be decrypted; that failure is already logged and the
            // profile is left without a service.
            if (crsService != null) {
                crsServiceList.add(crsService);
                crsService.start();
                LOG.info("Starting CRS service for '%s'...", profile.getName());
            }
        } else {
            LOG.error("Can not start CRS Service for import profile %s. AuthKey or Secret is empty", profile.getName());
        }
    }

    public CRSService createCRSService(ImportProfile profile) {
        final CRSPollerConfig crsPoller = profile.getProfile().crsPoller;
        final String secret;

        try {
            // The stored secret is decrypted with the master key, and each kind of key or
            // decryption failure is logged with its own message and yields null. The HttpClient
            // passed below is the field set by initialiseCRSSystem, which startService runs first.
            secret = logic.certificateLogic().getEncryptor().decrypt(profile.getSecret());
        } catch (ScrambleKeyMissingException e) {
            LOG.error(e, "Unable to start CRS service for '%s'. Missing master encryption key.", profile.getName());
            return null;
        } catch (DecryptionFailureException | EncryptionKeyException e) {
            LOG.error(e, "Unable to start CRS service for '%s'. Decryption of secret failed.", profile.getName());
            return null;
        } catch (KeyInvalidException e) {
            LOG.error(e, "Unable to start CRS service for '%s'. Invalid master encryption key.", profile.getName());
            return null;
        }

        return new CRSService(new CRSConfig(crsPoller, profile.getAuthKey(), secret, profile),
                getLogic(), httpClient);
    }

    protected void shutdownCRSSystem() {
        if (crsServiceList != null) {
            // Nulling the list marks the system as stopped; the poller, client and progress
            // service fields keep their objects.
            crsServiceList.forEach(CRSService::shutdown);
            crsServiceList = null;
        }
        if (crsPollerController != null) {
            crsPollerController.shutdown();
        }
        if (httpClient != null) {
            try {
                // A failure here propagates wrapped in a RuntimeException, and the progress
                // service below is then not shut down.
                httpClient.stop();
            } catch (Exception e) {
                LOG.error("Error while stopping HttpClient");
                throw new RuntimeException(e);
            }
        }
        if (crsImportProgressService != null) {
            crsImportProgressService.shutdown();
        }
    }

    private List<ImportProfile> getActiveCrsImportProfiles() {
        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.importProfiles.findAllActiveCrsProfiles();
        }
    }

    public boolean isCrsServiceConfigured() {
        return !getActiveCrsImportProfiles().isEmpty();
    }

    protected void invalidateAndRemoveSecretFromConfig() {
        try (final PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.importProfiles.clearAllProfileSecrets();
            ctxt.commit();
        }
    }

    @Override
    public void cryptoKeyResetting(Runnable onDone) {
        LOG.info("Shutting down CRS services. Crypto key reset invalidating CRS service secret.");
        // Services are stopped before their secrets are cleared, and onDone then tells the caller
        // that this listener has finished.
        shutdownCRSSystem();
        invalidateAndRemoveSecretFromConfig();
        onDone.run();
    }

    @Override
    public void cryptoKeyRecovered() {
        LOG.info("Key recovered, restarting CRS service.");
        // initialise repeats the DB core check and starts services only for profiles that still
        // have both credentials.
        if (getLogic().gridLogic().isDbCore()) {
            initialise();
        }
    }

    public void addCRSWarning() {
        List<CRSSystemWarning> crsSystemWarnings = logic.getWarnings(CRSSystemWarning.class);
        // At most one CRSSystemWarning is added here, so repeated failures from the poller and
        // importer do not pile up warnings.
        if (crsSystemWarnings.isEmpty()) {
            logic.addWarning(
                    new CRSSystemWarning(UiBundle.Key.SystemWarningCRSSystemTitle,
                            UiBundle.Key.SystemWarningCRSSystemDesc));
        }
    }

    public void clearCRSWarning() {
        List<CRSSystemWarning> crsSystemWarnings = logic.getWarnings(CRSSystemWarning.class);
        crsSystemWarnings.forEach(w -> logic.clearWarning(w));
    }

    public HttpClient initialiseHttpClient () {
        synchronized (lock) {
            HttpClient client;
            if (httpClient != null) {
                client = httpClient;
            } else {
                SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
                ClientConnector clientConnector = new ClientConnector();
                // One selector, a pool of at most three threads named crs, and four connections
                // per destination bound the CRS traffic; the default client SSL factory is used.
                clientConnector.setSelectors(SELECTORS);
                clientConnector.setSslContextFactory(sslContextFactory);
                HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
                client = new HttpClient(transport);
                QueuedThreadPool threadPool = new QueuedThreadPool();
                threadPool.setMaxThreads(MAX_THREADS);
                threadPool.setName("crs");
                client.setExecutor(threadPool);
                client.setMaxConnectionsPerDestination(MAX_CONNECTION_PER_DESTINATION);
            }
            try {
                if (!client.isStarted()) {
                    client.start();
                }
            } catch (Exception e) {
                // Start failures are logged and rethrown unchecked, which aborts
                // initialiseCRSSystem and the startService that called it.
                LOG.error("Error initializing http client : %s ", e);
                throw new RuntimeException(e);
            }
            return client;
        }
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    private CRSService getCRSServiceForImportProfile(String importProfileName) {
        // Matches on import profile name and returns the first hit, or null when nothing matches
        // or the system is stopped.
        return crsServiceList != null ? crsServiceList.stream()
                .filter(s -> s.getCrsConfig().getImportProfile().getName().equals(importProfileName))
                .findFirst()
                .orElse(null) : null;
    }

    /**
     * Polls the CRS services in turn, starting after the last polled one,
     * and returns the first file available to download, or null if none has one.
     */
    public CRSPollerDownloadFile getNextDownloadFile() {
        CRSPollerDownloadFile downloadFile = null;

        if (crsServiceList != null && !crsServiceList.isEmpty()) {
            // The list may have shrunk since the last call, so an index past the end wraps back to
            // the start.
            if (previousPolledIndex >= crsServiceList.size()) {
                previousPolledIndex = 0;
            }

            // currentIndex marks where this sweep began, and the loop ends on the first file found
            // or when the index returns here. With three services and a saved index of 1, it asks
            // service 1, then 2, then 0, and stops with the index back at 1 if all three return
            // null; if service 2 had a file, the next call begins at 0.
            int currentIndex = previousPolledIndex;
            do {
                downloadFile = crsServiceList.get(previousPolledIndex++).getNextFileToDownload();
                if(previousPolledIndex == crsServiceList.size()) {
                    previousPolledIndex = 0;
                }
            } while (downloadFile == null && currentIndex != previousPolledIndex);
            return downloadFile;
        }

        return downloadFile;
    }

    public List<CRSService> getCrsServiceList() {
        return crsServiceList;
    }

}
