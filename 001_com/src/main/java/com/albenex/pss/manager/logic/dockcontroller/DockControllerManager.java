/*
 * Keeps a shared registry of dock controller handlers keyed by device id. The registry is seeded
 * from the database at construction and grows as local status updates, remote metadata and site
 * state metadata arrive. Management requests (configuration, restart, log upload, firmware
 * upgrade, RTA bootstrap and disable, settings and RFID pushes) look up the handler by id, record
 * audit entries and temporary states, then reach the device by a direct HTTP POST in open mode or
 * through its external agent when configured. Temporary states are written as partial status
 * updates passed to the handler's update method. Both maps are guarded by locking on themselves,
 * and bulk operations iterate over a copied list so handler calls run outside the lock.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.ExternalAgentCommandListener;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.DockControllerMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class DockControllerManager {
    private static final Log LOG = Log.makeLog();
    private static final int CONFIGURATION_PORT = 8080; // configuration port on dock controller 
    
    private Logic logic;
    private PssServerListenerSet listeners;
    private String localBasestationUuid;
    /**
     * Stays null if HttpUtil fails to create a client in the constructor; the configuration, RTA
     * and settings entry points check for that and return after logging an error.
     */
    private HttpClient httpClient;
    
    /**
     * Handlers keyed by device id; every read or write synchronizes on the map itself, and entries
     * are only ever added here, so a disconnected dock keeps its handler.
     */
    private Map<String, DockControllerController> dockControllers = new HashMap<>(); 
    /**
     * Device id mapped to the id of the image last requested for upgrade; an entry lives until
     * checkUpgradeComplete sees the next status update for that id, and this map has its own lock
     * separate from the handler map.
     */
    private Map<String, String> pendingUpgrades = new HashMap<>();
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Kept so shutdown can unregister the same listener instance that the constructor added.
     */
    private PssServerListener.ConfigChangeListener configChangeListener;

    /**
     * Handlers are loaded from the database during construction, and the listener registered at
     * the end stays active until shutdown removes it.
     */
    public DockControllerManager(Logic logic, PssServerListenerSet listeners, String localBasestationUuid, ScheduledExecutorService scheduledExecutor, TextListValuesCache textListValuesCache) {
        this.logic = logic;
        this.listeners = listeners;
        this.localBasestationUuid = localBasestationUuid;
        this.scheduledExecutor = scheduledExecutor;
        
        // A failed client creation is only logged, so construction still succeeds and
        // HTTP-dependent methods later find httpClient null.
        try {
            this.httpClient = HttpUtil.getHttpClient();
        } catch (IOException error) {
            LOG.error(error, "failed to start http client");
        }
        
        // Handlers are built from the current dock controllers inside a read-only context closed
        // by the try block; each dock's offload defaults are also fed into the text list cache.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (DockController dc : ctxt.db.dockControllers.getCurrent()) {
                dockControllers.put(dc.getDid(), new DockControllerController(logic, listeners, this, dc));
                textListValuesCache.update(dc.getOffloadDefaults()); // populate caches
            }
        }
        
        // Only changes that update users are forwarded, since configChange only remaps auto change
        // owners.
        configChangeListener = changes -> {
            if (changes.usersUpdated) {
                configChange(changes);
            }
        };
        logic.addServerListener(configChangeListener);
         
    }
    
    public ScheduledExecutorService getExecutor() {
        return scheduledExecutor;
    }
    
    /**
     * Only the listener is removed; the HTTP client and the registered handlers are left as they
     * are.
     */
    public void shutdown() {
        if (configChangeListener != null) {
            logic.removeServerListener(configChangeListener);
        }
    }
    
    /**
     * For each handler whose dock has an auto change owner, the owner's id is looked up among the
     * updated users or groups. For example, an owner with id 7 and a map entry for 7 carrying a
     * non-null ug gets that ug as its new owner, while an id with no entry is left unchanged.
     */
    public void configChange(ConfigChangeInfo info) {
        synchronized (dockControllers) {
            dockControllers.values().stream().
                filter((dcc) -> dcc.getDockController().getAutoChangeOwner() != null).
                forEach((dcc) -> {
                    ConfigChangeInfo.UserChangeInfo updatedUser = info.updatedUserOrGroupMap.get(dcc.getAutoChangeOwner().getId());
                    if (updatedUser != null && updatedUser.ug != null) {
                        dcc.getDockController().setAutoChangeOwner(updatedUser.ug);
                    }
                });
        }
    }
    
    /**
     * Checks and clears any pending upgrade for this id before applying the update, so the running
     * image it reports is compared against the requested one. A report of connected true tags the
     * update as local. A missing handler is created around an empty DockController for the id, and
     * update runs outside the map lock.
     */
    public DockControllerController createOrUpdateDockController(DockControllerStatusUpdate statusUpdate, String discoveryPath) {
        checkUpgradeComplete(statusUpdate);
        
        if (statusUpdate.connected != null && statusUpdate.connected) {
            statusUpdate.setLocation(AuditLocation.LOCAL);
        }
        
        DockControllerController controller;
        synchronized (dockControllers) {
            controller = dockControllers.get(statusUpdate.did);
            if (controller == null) {
                LOG.info("DockController [%s] added: %s", discoveryPath, statusUpdate);
                controller = new DockControllerController(logic, listeners, this, new DockController(statusUpdate.did));
                dockControllers.put(statusUpdate.did, controller);
            }
        }
        
        controller.update(statusUpdate, true);
        
        return controller;
    }
    
    /**
     * An existing handler is returned as is, without applying the metadata. Only a newly created
     * handler receives an initial update, carrying the short id and the ELSEWHERE deleted marker
     * and passed with false as update's second argument, whereas the local status path passes
     * true.
     */
    public DockControllerController createOrFindRemoteDockController(DockControllerMetadata metadata) {
        DockControllerController controller;
        synchronized (dockControllers) {
            controller = dockControllers.get(metadata.getDid());
            if (controller != null) {
                return controller;
            }
            
            LOG.info("DockController [meta] added: %s", metadata.getDid());
            controller = new DockControllerController(logic, listeners, this, new DockController(metadata.getDid()));
            dockControllers.put(metadata.getDid(), controller);
        }
        
        DockControllerStatusUpdate statusUpdate = new DockControllerStatusUpdate(metadata.getDid());
        statusUpdate.shortId = metadata.getShortId();
        statusUpdate.deleted = DeviceDeleted.ELSEWHERE;
        
        controller.update(statusUpdate, false);
        
        return controller;
    }
    
    /**
     * Entries without dock metadata or with an empty did are skipped. Each remaining entry gets or
     * creates its handler under the lock and is then passed to updateFromSiteMetadata outside it,
     * together with the session and import cache.
     */
    public void handleSiteDockControllerStateMetadata(List<DockControllerStateMetadata> dcs, VdsClientSession session, MetadataImportCache importCache) {
        for (DockControllerStateMetadata dcsm : dcs) {
            DockControllerMetadata dcm = dcsm.dc;
            if (dcm == null || StringUtil.isEmpty(dcm.getDid())) {
                continue;
            }
            String did = dcm.getDid();

            DockControllerController controller;
            synchronized (dockControllers) {
                controller = dockControllers.get(did);
                if (controller == null) {
                    LOG.info("DockController [%s] added: %s", session.getSite().getName(), did);
                    controller = new DockControllerController(logic, listeners, this, new DockController(did));
                    dockControllers.put(did, controller);
                }
            }
            controller.updateFromSiteMetadata(dcsm, session, importCache);
        }
    }
    
    /**
     * Iterates over a copy from getDockControllers, so each handler's expiry check runs without
     * holding the map lock.
     */
    void expireReplicatedEstateInfoForOfflineSites() {
        for (DockControllerController dcc : getDockControllers()) {
            dcc.expireReplicatedEstateInfoIfSiteOffline();
        }
    }
    
    public DockControllerController getDockController(String did) {
        synchronized (dockControllers) {
            return dockControllers.get(did);
        }
    }
    
    /**
     * Returns a new list, so callers can iterate or change it without affecting the registry or
     * needing the lock.
     */
    public List<DockControllerController> getDockControllers() {
        synchronized (dockControllers) {
            return new ArrayList<>(dockControllers.values());
        }
    }
    
    /**
     * Unknown ids are ignored. For a known handler the order is: publish an empty device list,
     * then a status update that clears the IP address and marks it disconnected, then drop the
     * agent session. The handler stays registered, so a later status update for the same id finds
     * it again.
     */
    public void dockControllerDisconnected(String did, String discoveryPath) {
        DockControllerController dockController = null;
        synchronized (dockControllers) {
            dockController = dockControllers.get(did);
        }
        
        if (dockController != null) {
            // send deleted update as no longer connected.
            dockController.updateDeviceList(Collections.emptyList());
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(did);
            update.clearIPAddress = true;
            update.setConnected(false, true);
            dockController.update(update, true);
            
            clearAgent(dockController);

            LOG.info("DockController [%s] removed: %s", discoveryPath, dockController);
        }
    }

    public String getLocalBasestationUuid() {
        return localBasestationUuid;
    }
    
    /**
     * Clears the agent's session before detaching it from the handler; a handler without an agent
     * is left alone.
     */
    private void clearAgent(DockControllerController dockController) {
        DockControllerExternalAgentController agentController = dockController.getAgent();
        if (agentController == null) {
            return;
        }
        
        agentController.clearAgentSession();
        dockController.setAgent(null);
    }

    /**
     * Logs and returns when there is no HTTP client or no handler for the id. Otherwise the audit
     * entry and the CONFIGURATION_STARTED temp state are recorded before dispatching on mode, so a
     * failure on either path can replace that state with CONFIGURATION_FAILED through
     * configurationComplete.
     */
    public void sendConfiguration(String did, DockControllerConfiguration configuration, AuditSession auditSession) throws IOException {
        if (httpClient == null) {
            LOG.error("Could not send configuration http client not started.");
            return;
        }

        DockControllerController dockController = getDockController(did);
        if (dockController == null) {
            LOG.error("Could not find dock controller with did (" + did + ")");
            return;
        }
        logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_CONFIGURE, auditSession, String.format("configured [%s]", configuration.toString()), dockController.getSerial()));
        setDockControllerTempState(dockController, DockControllerTempState.CONFIGURATION_STARTED);
        LOG.info("Sending Configuration to Dock Controller: " + dockController);
        switch (dockController.getMode()) {
            case OPEN:
                sendUnauthenticatedConfiguration(dockController, configuration);
                break;
            case CONFIGURED:
                sendConfigurationViaAgent(dockController, configuration);
                break;
            // Any mode other than OPEN or CONFIGURED raises an Error, after the temp state has
            // already been set to CONFIGURATION_STARTED.
            default:
                throw new Error("Unknown dock controller mode: " + dockController.getMode());
        }
    }
    
    /**
     * The audit entry is written before the mode check, so it is recorded even when the dock is
     * not in CONFIGURED mode and nothing is sent; no temp state is set for this operation.
     */
    public void sendBasBoostrapConfiguration(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
        if (this.httpClient == null) {
            LOG.error("Could not send RTA bootstrap configuration http client not started.");
            return;
        }

        DockControllerController dockController = getDockController(did);
        if (dockController == null) {
            LOG.error("Could not find dock controller with did (" + did + ")");
            return;
        }
        
        logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_RTA_CONFIGURE, auditSession, String.format("configured RTA bootstrap [%s]", configuration.toString()), dockController.getSerial()));

        if (dockController.getMode() == DockControllerController.Mode.CONFIGURED) {
            LOG.info("Sending RTA bootstrap Configuration to DockController: " + dockController);
            sendBasBootstrapConfigurationViaAgent(dockController, configuration);
        } else {
            LOG.warn("Cannot send RTA enable command to DockController %s in mode %s", dockController, dockController.getMode());
        }
    }
    
    /**
     * Takes the handler directly rather than a did, so there is no lookup step; as with the
     * bootstrap send, auditing happens before the CONFIGURED mode check.
     */
    public void disableBas(DockControllerController dockController, AuditSession auditSession) {
        if (this.httpClient == null) {
            LOG.error("Could not disable RTA http client not started.");
            return;
        }

        logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_RTA_DISABLE, auditSession, "disabled RTA", dockController.getSerial()));

        if (dockController.getMode() == DockControllerController.Mode.CONFIGURED) {
            LOG.info("Sending RTA disable command to DockController: %s", dockController);
            sendBasDisableViaAgent(dockController);
        } else {
            LOG.warn("Cannot send RTA disable command to DockController %s in mode %s", dockController, dockController.getMode());
        }
    }

    private void sendUnauthenticatedConfiguration(DockControllerController dockController, DockControllerConfiguration configuration) throws IOException {
        try {
            String url = new URL("http", dockController.getBestAddress().getHostAddress(), CONFIGURATION_PORT, "/configure").toString();
            LOG.info("Sending Configuration to Dock Controller: %s (url %s)", dockController, url);
            String payloadString = new GsonBuilder().create().toJson(configuration);
            byte[] payloadBytes = payloadString.getBytes(StandardCharsets.UTF_8);
            InputStream inputStream = new ByteArrayInputStream(payloadBytes);
            ContentResponse response = httpClient.newRequest(url)
                    .body(new InputStreamRequestContent("application/json", inputStream))
                    .method(HttpMethod.POST.asString())
                    .send();
            
            if (response.getStatus() != 200) {
                throw new IOException("status " + response.getStatus());
            } else {
                LOG.info("Configuration accepted: " + dockController);
                configurationComplete(dockController, configuration, true);
            }
            
        } catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
            configurationComplete(dockController, configuration, false);
            if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw new IOException("Dock controller configuration failed", e);
            }
        }
    }
    
    /**
     * Without an agent the configuration fails at once. With one, the reply completes the
     * configuration only while the temp state is still CONFIGURATION_STARTED, so a late reply
     * cannot overwrite a state set in the meantime; a null error counts as success.
     */
    private void sendConfigurationViaAgent(DockControllerController dockController, DockControllerConfiguration configuration) {
        DockControllerExternalAgentController eac = dockController.getAgent();
        if (eac == null) {
            LOG.error("Cannot send configuration to agent mode device when not connected");
            configurationComplete(dockController, configuration, false);
            return;
        }

        eac.requestConfiguration(dockController.getDid(), configuration, (error) -> {
            if (dockController.getTempState() == DockControllerTempState.CONFIGURATION_STARTED) {
                configurationComplete(dockController, configuration, (error == null));
            }
        });
    }

    /**
     * Errors from the agent are only logged; no temp state or audit change follows the reply.
     */
    private void sendBasBootstrapConfigurationViaAgent(DockControllerController dockController, DockControllerBasConfiguration configuration) {
        DockControllerExternalAgentController eac = dockController.getAgent();
        if (eac == null) {
            LOG.error("Cannot send RTA bootstrap configuration when not connected");
            return;
        }

        eac.sendBasBootstrapConfig(dockController.getDid(), configuration, (error) -> {
            if (error != null) {
                LOG.error("An error occurred sending RTA bootstrap configuration : %s", error);
            }
        });
    }
    
    /**
     * A missing agent is only logged, and disableBas is sent with no callback, so the outcome is
     * not tracked here.
     */
    private void sendBasDisableViaAgent(DockControllerController dockController) {
        DockControllerExternalAgentController eac = dockController.getAgent();
        if (eac == null) {
            LOG.error("Cannot send RTA configuration when not connected");
            return;
        }
        
        eac.disableBas();
    }

    /**
     * Always sets CONFIGURATION_COMPLETE or CONFIGURATION_FAILED. On success the update also
     * carries the short id, static network options and agent configuration from the request. RTA
     * enablement follows whether a bootstrap configuration was included: if present, RTA is
     * enabled with the request time set to now; if absent, it is disabled.
     */
    protected void configurationComplete(DockControllerController dockController, DockControllerConfiguration configuration, boolean success) {
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(dockController.getDid());
        update.setTempState(success ? DockControllerTempState.CONFIGURATION_COMPLETE : DockControllerTempState.CONFIGURATION_FAILED);
        boolean basEnabled = false;
        if (success) {
            // Optimistic update to dock, will probably also already have been updated by a dock connect from the dock.
            update.setDeviceInfo(configuration.getShortId(), null, null, null, null);
            update.setConfig(null, configuration.getStaticNetworkOptions(), configuration.getAgentConfiguration());
            if (configuration.getBasBootstrapConfiguration() != null) {
                update.setBasEnabled(true);
                update.setBasBootstrapRequestTime(DateUtil.getNow());
                basEnabled = true;
            } else {
                update.setBasEnabled(false);
            }
        }
        
        // The RTA cache initialisation runs after the update has been applied, and only when this
        // configuration enabled RTA.
        dockController.update(update, true);
        if (basEnabled) {
            logic.dockControllerLogic().maybeInitBasCache();
        }
    }
    
    /**
     * Accepts a null handler, which restartDockController passes for an unknown id; the error is
     * logged either way, but the temp state can only be set on an existing handler.
     */
    private void restartFailed(DockControllerController dockController, String error) {
        LOG.error("Failed to restart DockController %s - %s", dockController, error);
        if (dockController != null) {
            setDockControllerTempState(dockController, DockControllerTempState.RESTART_FAILED);
        }
    }

    /**
     * Requires a known handler that reports ready for management actions and has an agent;
     * otherwise RESTART_FAILED is set where possible and nothing is audited or sent.
     */
    public void restartDockController(String did, AuditSession auditSession) {
        DockControllerController dockController = getDockController(did);
        if (dockController == null || !dockController.isReadyForManagementAction()) {
            restartFailed(dockController, "not in ready state");
            return;
        }
        
        DockControllerExternalAgentController agent = dockController.getAgent();
        if (agent == null) {
            restartFailed(dockController, "no agent connection");
            return;
        }
        logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_RESTART, auditSession, "restart", dockController.getSerial()));
        setDockControllerTempState(dockController, DockControllerTempState.RESTARTING);

        // A non-empty error string from the agent turns RESTARTING into RESTART_FAILED; an empty
        // or null one leaves RESTARTING in place.
        agent.restart(did, (restartedDid, error) -> {
            if (!StringUtil.isEmpty(error)) {
                restartFailed(dockController, error);
            } else {
                // the restarting temp state stays until the agent disconnects
                LOG.info("restart command sent");
            }
        });
    }
    
    /**
     * Unlike restart, failures here throw IOException instead of setting a temp state, and the
     * listener is handed straight to the agent.
     */
    public void uploadDockControllerLogs(String did, String uploadUrl, ExternalAgentCommandListener listener) throws IOException {
        DockControllerController dockController = getDockController(did);
        if (dockController == null || !dockController.isReadyForManagementAction()) {
            throw new IOException("not in ready state");
        }
        
        DockControllerExternalAgentController agent = dockController.getAgent();
        if (agent == null) {
            throw new IOException("no agent connection");
        }

        agent.uploadLogs(did, uploadUrl, listener);
    }

    /**
     * Temp states travel as a status update that carries only the new state, so they go through
     * the same handler update as any other status change.
     */
    private void setDockControllerTempState(DockControllerController dockController, DockControllerTempState state) {
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(dockController.getDid());
        update.setTempState(state);
        dockController.update(update, true);
    }
    
    /**
     * Counterpart to setDockControllerTempState; the state being cleared is named in the update
     * rather than implied.
     */
    private void clearDockControllerTempState(DockControllerController dockController, DockControllerTempState state) {
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(dockController.getDid());
        update.clearTempState(state);
        dockController.update(update, true);
    }

    /**
     * Unknown, not ready and agent-less docks all fail with DeviceNotReady. The upgrade is started
     * first and the image id is recorded as pending afterwards, so checkUpgradeComplete compares
     * the next status update for this did against it.
     */
    public void requestUpgrade(String did, Logic logic, DeviceImageFile image, AuditSession auditSession) throws DockControllerUpgradeError.DockControllerUpgradeException {
        DockControllerController dockController = getDockController(did);
        if (dockController == null || !dockController.isReadyForManagementAction()) {
            throw new DockControllerUpgradeError.DockControllerUpgradeException(DockControllerUpgradeError.DeviceNotReady);
        }
        
        String imageId = image.getId();

        DockControllerExternalAgentController agent = dockController.getAgent();
        if (agent == null) {
            throw new DockControllerUpgradeError.DockControllerUpgradeException(DockControllerUpgradeError.DeviceNotReady);
        }
        
        startUpgrading(did, logic, image, auditSession, dockController, agent);

        synchronized (pendingUpgrades) {
            pendingUpgrades.put(did, imageId);
        }
    }

    /**
     * Sets UPGRADING, re-evaluates auto upgrade status against the bare version of the image,
     * audits the upgrade and then asks the agent for the firmware update.
     */
    private void startUpgrading(String did, Logic logic, DeviceImageFile image, AuditSession auditSession, DockControllerController dockController,
            DockControllerExternalAgentController agent) {
        setDockControllerTempState(dockController, DockControllerTempState.UPGRADING);
        dockController.evaluateAutoUpgradeStatus(DeviceImageLogic.getBareSoftwareVersionFor(image.getVersion()), true);
        logic.auditLogic().logAudit(
                AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_UPGRADE_DOCK_CONTROLLER, dockController, image.getAuditLogDescription());
        // The callback looks the handler up again by the id it receives. UPGRADING is cleared for
        // any error other than AnotherUpgradeInProgress; with that error the state stays.
        agent.requestFirmwareUpdate(did, image, (id, error) -> {
                DockControllerController dc = getDockController(id);
                if (dc != null) {
                    if (!error.equals(DockControllerUpgradeError.AnotherUpgradeInProgress)) {
                        clearDockControllerTempState(dc, DockControllerTempState.UPGRADING);
                    }
                }
        });
    }
    
    /**
     * Removes the pending entry whatever the outcome, so each requested upgrade is judged once, on
     * the first status update after it was recorded. The result is only logged: with pending image
     * A, a report of A logs complete, while a report of B or of no image id logs failed.
     */
    private void checkUpgradeComplete(DockControllerStatusUpdate dockController) {
        String did = dockController.did;
        String upgradeImageId = null;
        synchronized (pendingUpgrades) {
            upgradeImageId = pendingUpgrades.remove(did);
        }
        if (upgradeImageId == null) {
            return; // no pending upgrade.
        }
        String runningImageId = dockController.imgUuid;
        if (upgradeImageId.equals(runningImageId)) {
            LOG.info("DockController upgrade complete: did=%s, image=%s", did, upgradeImageId);
            
        } else {
            LOG.info("DockController upgrade failed: did=%s, upgradeImage=%s, runningImage=%s", did, upgradeImageId, runningImageId);
        }
    }

    /**
     * Asks each agent in turn and returns the first non-null slice while holding the map lock
     * throughout; when no agent has the image, an error is logged and null returned.
     */
    public DeviceImageFile.DeviceImageFileSlice getUpgradeImage(String imageId) {
        synchronized (dockControllers) {
            for (DockControllerController dockController : dockControllers.values()) {
                DockControllerExternalAgentController agent = dockController.getAgent();
                if (agent != null) {
                    DeviceImageFile.DeviceImageFileSlice image = agent.getUpgradeImage(imageId);
                    if (image != null) {
                        return image;
                    }
                }
            }
        }
        LOG.error("Upgrade image not found: %s", imageId);
        return null;
    }

    /**
     * Ids with no registered handler are ignored.
     */
    public void updateDeviceList(String did, List<DeviceController> controllers) {
        DockControllerController dockController = getDockController(did);
        if (dockController == null) {
            return;
        }
        
        dockController.updateDeviceList(controllers);
    }

    /**
     * One timestamp is taken up front and passed to every handler, so all docks evaluate the rule
     * against the same time.
     */
    public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession) {
        long now = System.currentTimeMillis();
        for (DockControllerController dc : snapshotDockControllers()) {
            dc.bandwidthRuleUpdated(rule, now, auditSession);
        }
    }
    
    /**
     * Reuses one timestamp for all handlers and iterates over a copy of the registry.
     */
    public void reapplyRateLimitsIfChanged() {
        long now = System.currentTimeMillis();
        for (DockControllerController dc : snapshotDockControllers()) {
            dc.applyRateLimit(false, now);
        }
    }

    /**
     * Same copy as getDockControllers, used internally for bulk updates.
     */
    private Collection<DockControllerController> snapshotDockControllers() {
        synchronized (dockControllers) {
            return new ArrayList<>(dockControllers.values());
        }
    }
    
    /**
     * Passes a null version, whereas startUpgrading passes the version of the image being
     * installed.
     */
    public void reevaluateAutoUpgrade() {
        for (DockControllerController dockControllerController : getDockControllers()) {
            dockControllerController.evaluateAutoUpgradeStatus(null, true);
        }
    }

    /**
     * Sends the current RTA bootstrap api credentials to a dock controller that has RTA enabled and a bootstrap
     * request that has not expired, sends a pending RTA disable request, and pushes the current dock controller
     * settings to it.
     */
    public void updateDockControllerBasStatus(DockControllerController dockController) {
        if (this.httpClient == null) {
            LOG.error("Could not update dock controller RTA status http client not started.");
            return;
        }

        DockController dc = dockController.getDockController();
        
        // Bootstrap credentials are sent only if RTA is enabled, a bootstrap request time is set
        // and the handler reports that request as not expired.
        if (dc.getBasEnabled() && dc.getBasBootstrapRequestTime() != null && !dockController.bootstrapRequestExpired()) {
            // Keys are looked up by the per-device bootstrap prefix in a short read-only context;
            // only the first match is used, and more than one match is logged as an error without
            // stopping.
            String bootstrapPrefix = logic.deviceLogic().getBootstrapPrefix(dc.getDid());
            List<ApiKey> keys;
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                keys = ctxt.db.apiKeys.findByPrefix(bootstrapPrefix);
            }
            ApiKey apiKey = null;
            if (!keys.isEmpty()) {
                apiKey = keys.get(0);
            }
            
            if (keys.size() > 1) {
                LOG.error("More than 1 RTA bootstrap key found for %s", dockController.getDid());
            }

            // A key without an expiry timestamp is never sent, nor is an expired one.
            if (apiKey != null && apiKey.getExpiryTimeStamp() != null && !apiKey.hasExpired()) {
                DockControllerBasConfiguration configuration = new DockControllerBasConfiguration();
                // The configuration pairs the key's credentials with the video manager version and
                // the minimum dock controller version RTA supports, and is sent under the SYSTEM
                // audit session.
                configuration.setApiKey(apiKey.getKey());
                configuration.setApiSecret(apiKey.getSecret());
                configuration.setRtaVersion(logic.getInitSettings().getVideoManagerVersion());
                configuration.setMinSupportedDCVersion(logic.getInitSettings().getMinDCVersionSupportedByRta());
                sendBasBoostrapConfiguration(dockController.getDid(), configuration, AuditSession.SYSTEM);
            }
        }
        
        // A recorded disable request is sent again each time this runs, independent of the
        // bootstrap branch.
        if (dc.getBasDisableRequestTime() != null) {
            sendBasDisableViaAgent(dockController);
        }
        
        // Settings are built from the current settings with false passed in, completed by the dock
        // controller logic, then pushed only if the dock is connected in CONFIGURED mode.
        DockControllerSettingsAdto adto = new DockControllerSettingsAdto(logic.getSettings().get(), false);
        logic.dockControllerLogic().populateDockControllerSettings(adto);
        updateSettingsViaAgent(dockController, adto);
    }
    
    /**
     * Docks that are disconnected, not CONFIGURED or without an agent are skipped without logging.
     */
    private void updateSettingsViaAgent(DockControllerController dockController, DockControllerSettingsAdto settings) {
        if (!dockController.isConnected()|| dockController.getMode() != DockControllerController.Mode.CONFIGURED) {
            return;
        }
        
        DockControllerExternalAgentController eac = dockController.getAgent();
        if (eac != null) {
            eac.sendDockControllerSettings(settings);
        }
    }

    /**
     * Pushes the same settings object to each dock in a copy of the registry;
     * updateSettingsViaAgent leaves out those that cannot receive it.
     */
    public void updateDockControllerSettings(DockControllerSettingsAdto settings) {
        if (this.httpClient == null) {
            LOG.error("Could not update dock controller settings http client not started.");
            return;
        }
        
        for (DockControllerController dc : snapshotDockControllers()) {
            updateSettingsViaAgent(dc, settings);
        }
    }
    
    /**
     * Applies the same connected and CONFIGURED filter as updateSettingsViaAgent, but inline and
     * without the HTTP client check.
     */
    public void updateRfidSettings(RfidReaderConfigAdto config) {
        snapshotDockControllers()
                .stream()
                .filter(dock -> dock.isConnected() && dock.getMode() == DockControllerController.Mode.CONFIGURED)
                .forEach(dock -> {
                    DockControllerExternalAgentController eac = dock.getAgent();
                    if (eac != null) {
                        eac.setRfidConfig(config);
                    }
                });
    }
    
    /**
     * Counts handlers with RTA enabled over a snapshot, so the count reflects the registry at the
     * moment of copying.
     */
    public long getRtaDeviceCount() {
        return snapshotDockControllers().stream().filter(DockControllerController::getBasEnabled).count();
    }

    /**
     * Status for a did with no handler is logged as a warning and dropped; no handler is created
     * here, unlike in createOrUpdateDockController.
     */
    public void updateDockStatus(ExternalAgentDockAdto dockStatus) {
        DockControllerController dcc = getDockController(dockStatus.did);
        if (dcc == null) {
            LOG.warn("Received status update for unregistered dock %s", dockStatus.did);
            return;
        }

        dcc.updateDockStatus(dockStatus);
    }
    
}
