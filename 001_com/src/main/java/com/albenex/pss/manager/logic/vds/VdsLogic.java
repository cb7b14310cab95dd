/*
 * Holds the VDS subsystems. On the database core server it builds the executors, site manager,
 * proxy manager, replication manager, export manager, monitor thread and auto-upgrade manager;
 * rate control is built on every server. start launches the monitor thread and the exports, and
 * shutdown tears things down with the executors last. It also caches the default edge-controller
 * image for each hardware revision, and a settings listener clears that cache and re-evaluates
 * auto-upgrades when images change.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.EcAutoUpgradeManager;
import com.albenex.pss.manager.logic.vds.replication.ConfigElementReplicatorFactoryImpl;
import com.albenex.pss.manager.logic.vds.replication.VdsSiteConfigReplicationManager;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.proxy.VdsCvmProxyManager;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class VdsLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * A single-thread scheduler shared by the site manager and auto-upgrade, and null on non-core
     * servers like the other core-only fields.
     */
    private ScheduledExecutorService executor;
    private VdsCvmProxyManager proxyManager;
    private VdsSiteManager siteManager;
    private VdsEstateStateReplicator estateReplicator;
    private VdsSiteExportManager siteExportManager;
    private VdsSiteConfigReplicationManager replicationManager;
    private VdsMonitorThread vdsMonitorThread;
    private VdsSiteRateControlManager vdsSiteRateControlManager;
    private EcAutoUpgradeManager autoUpgradeManager;
    private final VdsSettingsListener settingsListener;
    /**
     * Maps a hardware revision to its default edge-controller image; guarded by its own lock.
     */
    private final HashMap<String, DeviceImage> hwRevToImage = new HashMap<>();
    private ScheduledExecutorService replicationManagerExecutor;

    /**
     * lastShutdownTime is passed only to the site manager.
     */
    public VdsLogic(Logic logic, PssServerListenerSet listeners, Date lastShutdownTime) {
        super(logic, listeners);

        /** site management and replication only happens on core */
        if (logic.gridLogic().isDbCore()) {
            this.executor = ThreadUtil.newSingleThreadScheduledExecutor("vds-executor", 0L, true, false);
            this.siteManager = new VdsSiteManager(logic, executor, listeners, lastShutdownTime);
            this.proxyManager = new VdsCvmProxyManager(logic);
            this.replicationManagerExecutor = ThreadUtil.newSingleThreadScheduledExecutor("VdsReplication", 0L, true, false);
            this.replicationManager = new VdsSiteConfigReplicationManager(logic,
                    replicationManagerExecutor,
                    new ConfigElementReplicatorFactoryImpl(logic));
            this.siteExportManager = new VdsSiteExportManager(logic);

            logic.gridLogic().getDownloadRequestHandler().setHasLocalHandler(true);

            vdsMonitorThread = new VdsMonitorThread(this, listeners);

            // Auto-upgrades run on the shared vds executor, limited by
            // getMaxSimultaneousEcUpgrades.
            autoUpgradeManager = new EcAutoUpgradeManager(SimpleTracingExecutorService.create(executor, "ec-auto-upgrade"),
                    getInitSettings().getMaxSimultaneousEcUpgrades(), logic);
        }

        /** rate control is created on every server */
        this.vdsSiteRateControlManager = new VdsSiteRateControlManager(logic.getInitSettings());

        settingsListener = new VdsSettingsListener();
        // Stays registered until shutdown removes it.
        logic.addServerListener(settingsListener);
    }

    /**
     * Only the core-only parts start, since they are null elsewhere; call after construction.
     */
    public void start() {
        if (vdsMonitorThread != null) {
            vdsMonitorThread.start();
        }

        if (siteExportManager != null) {
            siteExportManager.start();
        }
    }

    /**
     * The listener is removed first, so no auto-upgrade re-evaluation starts during teardown. A
     * failure while joining the monitor thread is logged and shutdown continues. The executors are
     * stopped last, after the managers that were given them.
     */
    public void shutdown() {
        logic.removeServerListener(settingsListener);

        if (autoUpgradeManager != null) {
            autoUpgradeManager.shutdown();
        }

        try {
            if (vdsMonitorThread != null) {
                vdsMonitorThread.shutdown();
                vdsMonitorThread.join();
                vdsMonitorThread = null;
            }
        } catch (Throwable e) {
            LOG.warn("Error joining vdsMonitorThread.", e);
        }

        if (replicationManager != null) {
            replicationManager.shutdown();
        }

        if (replicationManagerExecutor!=null) {
            replicationManagerExecutor.shutdownNow();
        }

        if (siteExportManager != null) {
            siteExportManager.shutdown();
        }

        if (proxyManager != null) {
            proxyManager.shutdown();
        }

        if (siteManager != null) {
            siteManager.shutdown();
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Null on non-core servers, as are the site manager, replication manager and export manager;
     * only rateControl is always set.
     */
    public VdsCvmProxyManager getProxyManager() {
        return proxyManager;
    }

    public VdsSiteManager getSiteManager() {
        return siteManager;
    }

    public VdsSiteConfigReplicationManager getReplicationManager() {
        return replicationManager;
    }

    public VdsSiteExportManager getSiteExportManager() {
        return siteExportManager;
    }

    public VdsSiteRateControlManager rateControl() {
        return vdsSiteRateControlManager;
    }

    /**
     * Resets the credentials for a VDS site
     * @param ecSerialNo the serial number of the sites edge controller
     * @param audit the audit session performing the reset
     * @return site settings to configure the VDS site
     */
    public SiteSettings resetSiteSettings(String ecSerialNo, AuditSession audit) {
        // The identifier serves as both the account name and the username; for example, serial
        // 1234 gives "ec-1234".
        final String siteIdentifier = "ec-" + ecSerialNo;
        AuditUserMetadata user = new AuditUserMetadata(audit.user);

        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            SettingsController settings = getSettings();
            VdsSettings vdsSettings = settings.vdsSettings();
            WebServerConfig webServerConfig = vdsSettings.getWebServerConfig();
            PublicAddressConfig publicAddressConfig = webServerConfig.getCvmPublicAddressOrFallback();
            ServerAddress publicAddress = publicAddressConfig.parse();
            VdsSiteAccount site = ctxt.db.vdsSiteAccounts.find(siteIdentifier);
            String serverHost = publicAddress.host;
            Integer serverPort = publicAddress.port;
            boolean serverUseSsl = publicAddress.useSsl;
            // Each reset makes a new random password, so the site's earlier credentials are
            // replaced.
            String password = StringUtil.generateSecureRandom(16);
            Credentials credentials = Credentials.forAppUser(siteIdentifier, password.toCharArray());

            // Creates an ENABLED account the first time, and otherwise updates the existing one
            // with the new credentials.
            if (site == null) {
                site = new VdsSiteAccount(null, siteIdentifier, siteIdentifier, credentials, VdsSiteAccount.VdsSiteState.ENABLED);
            } else {
                site.update(null,
                        true, null, credentials,
                        null, null, null, null,
                        false, null,
                        false, null);
            }

            logic.updateVdsSite(site, true, audit);

            ctxt.commit();
            // The settings returned carry the plain password with the public host, port and SSL
            // flag.
            return new SiteSettings(user, true, serverHost, serverPort, serverUseSsl, siteIdentifier, password, site.isSiteSecretSet());
        }
    }

    /**
     * Synchronized, so concurrent or repeated calls create at most one replicator.
     */
    public synchronized void startEstateReplication() {
        if (estateReplicator == null) {
            estateReplicator = new VdsEstateStateReplicator(logic);
        }
    }

    public synchronized void stopEstateReplication() {
        if (estateReplicator != null) {
            estateReplicator.shutdown();
            estateReplicator = null;
        }
    }

    /**
     * Acts only when automatic metadata fetching is enabled in settings.
     */
    public void notifySiteMetadataChange(VdsClientSession session) {
        if (logic.getSettings().getVdsAutoFetchMetadata()) {
            logic.findOrCreateVdsMetadataExport(AuditSession.SYSTEM, session.getSite().getAccount(), true);
        }
    }

    public VdsSiteController findRouteToBasestation(Basestation bs) {
        return siteManager.findRouteToBasestation(bs);
    }

    /**
     * A null export is ignored.
     */
    public void initiateNewVdsSiteExportJob(VdsSiteExport siteExport, AuditSession auditSession) {
        if (siteExport != null) {
            VdsExportController controller = siteExportManager.getExportController(siteExport);
            controller.initiateNewExport(auditSession);
        }
    }

    public void cleanupExpiredData() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.vdsSiteExports.cleanupExpiredExports();
            ctxt.commit();
        }
    }

    /**
     * Keyed by the controller identifier, the same key upgradeCompleted uses.
     */
    public void queueAutoUpgrade(VdsSiteController vds) {
        autoUpgradeManager.queueTargetUpgrade(vds.getIdentifier(), vds);
    }

    public void upgradeCompleted(VdsSiteController vds) {
        autoUpgradeManager.upgradeComplete(vds.getIdentifier());
    }

    /**
     * Returns null for an empty revision. Otherwise it reads the cache and, on a miss, queries
     * edge-controller images that match the revision and takes the first one marked default. For
     * example, the first call for a revision queries the database and stores the result. The lock
     * is held during the query, so concurrent lookups wait for it.
     */
    public DeviceImage getDefaultEdgeControllerImageForRevision(String hardwareRevision) {
        if (!StringUtil.isEmpty(hardwareRevision)) {
                DeviceImage image;
                synchronized (hwRevToImage) {
                    image = hwRevToImage.get(hardwareRevision);

                    if (image == null) {
                        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                            List<DeviceImage> images = ctxt.db.deviceImages.getImages(false,
                                    DeviceImage.DeviceImageType.edge_controller,
                                    new DeviceImageHwRequirements(hardwareRevision, null));

                            image = images.stream().filter(DeviceImage::getIsDefault)
                                    .findFirst().orElse(null);
                        }

                        hwRevToImage.put(hardwareRevision, image);
                    }
                }

                return image;
        }
        return null;
    }

    private class VdsSettingsListener implements PssServerListener.ConfigChangeListener {
        @Override
        public void configurationChanged(ConfigChangeInfo changes) {
            if (changes.deviceImagesUpdated) {
                // Clears under the hwRevToImage lock that
                // getDefaultEdgeControllerImageForRevision holds.
                synchronized (hwRevToImage) {
                    hwRevToImage.clear();
                }
            }

            // Re-evaluates auto-upgrade for every site when images or image settings change;
            // skipped where there is no site manager.
            if (siteManager != null) {
                if (changes.deviceImageSettingsUpdated ||
                    changes.deviceImagesUpdated) {

                    siteManager.getSites().forEach(vds -> {
                        vds.evaluateAutoUpgradeStatus(null, "configuration has changed");
                    });
                }
            }
        }
    }

}
