/*
 * Decides which core-node role (active, standby, or both for now) the local node runs, from the
 * grid-enabled flag, a local core properties file and later whether this node is the database
 * core. The constructor picks provisional roles. completeCoreInitialisation then migrates
 * settings, checks them against the init settings, creates the core record, builds the websocket
 * server and settles on a single role, recording it in coreState. Most other methods pass the call
 * to whichever of activeCoreLogic, standbyCoreLogic or configLogic exists, and fall back to null,
 * false, 0 or FAILURE when it is absent. The boundary service is created in setReadyForWorkers,
 * and shutdown runs in two calls, shuttingDown then shutdown.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This is the main grid logic driver class for core nodes that are not workers.
 *
 * <p>There are two separate logic systems in a core node, the active and
 * standby logic.</p>
 *
 * <p>Once initialised, a core node will have one of the following:</p>
 *
 * <ul>
 *     <li>Active logic (for the active core node)</li>
 *     <li>Standby logic (for standby core nodes)</li>
 * </ul>
 */
public class GridCoreLogic {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final GridLogic gridLogic;
    private final InitSettings initSettings;
    private final ScheduledExecutorService executor;

    /**
     * When false, only an active logic (built with its grid flag off) is created, no core
     * properties file is read and no core record is created.
     */
    private final boolean gridEnabled;

    /**
     * Each role object may be null, and a null field means that role is not running;
     * completeCoreInitialisation leaves at most one of activeCoreLogic and standbyCoreLogic set.
     */
    private GridActiveCoreLogic activeCoreLogic;
    private GridStandbyCoreLogic standbyCoreLogic;
    private GridConfigLogic configLogic;

    /**
     * Null when grid mode is off or no properties file existed at construction; setCoreProperties
     * can replace it later.
     */
    private GridCoreProperties coreProperties;
    /**
     * Leaves INITIALISING only inside completeCoreInitialisation, becoming STANDBY or ACTIVE;
     * nothing in this class sets it back.
     */
    private GridCoreState coreState = GridCoreState.INITIALISING;


    /**
     * Sticky: once syncCoreInitSettings sets it, it stays true until unitTest_resetRestartRequired
     * clears it.
     */
    private boolean restartRequired;

    /**
     * Null until completeCoreInitialisation builds it.
     */
    private GridWebServer gridWebServer;
    /**
     * Null until setReadyForWorkers runs, so the dev_ methods need that call first.
     */
    private BoundaryService boundaryService;

    GridCoreLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor, boolean gridEnabled) throws Exception {
        this.logic = logic;
        this.initSettings = logic.getInitSettings();
        this.gridLogic = gridLogic;
        this.executor = executor;
        this.gridEnabled = gridEnabled;

        initialiseCoreLogic();
    }

    /**
     * Cases: file says primary, giving active plus config logic; file says not primary, giving
     * standby only; no file, giving all three so either role is possible once database access is
     * known; grid disabled, giving active with grid off and no config logic.
     */
    private void initialiseCoreLogic() throws Exception {
        if (gridEnabled) {
            coreProperties = loadCoreSettingsFile();
            if (coreProperties != null) {
                if (coreProperties.getPrimary()) {
                    this.activeCoreLogic = new GridActiveCoreLogic(logic, gridLogic, executor, true);
                    this.configLogic = new GridConfigLogic(logic, gridLogic);
                } else {
                    this.standbyCoreLogic = new GridStandbyCoreLogic(logic, gridLogic, executor);
                }
            } else { // No existing core settings file.
                // Start as both active and standby.
                this.activeCoreLogic = new GridActiveCoreLogic(logic, gridLogic, executor, true);
                this.standbyCoreLogic = new GridStandbyCoreLogic(logic, gridLogic, executor);
                this.configLogic = new GridConfigLogic(logic, gridLogic);
            }
        } else {
            this.activeCoreLogic = new GridActiveCoreLogic(logic, gridLogic, executor, false);
        }
    }

    public GridActiveCoreLogic activeCoreLogic() {
        return activeCoreLogic;
    }

    GridCoreProperties getCoreProperties() {
        return coreProperties;
    }

    public GridCoreState getCoreState() {
        return coreState;
    }

    public BoundaryService getBoundaryService() {
        return boundaryService;
    }

    public int getGridWebsocketPort() {
        // Reads the field once so the null check and the port lookup use the same object; returns
        // 0 before the server exists.
        GridWebServer gws = gridWebServer;
        return gws == null ? 0 : gws.getListenPort();
    }

    /**
     * First shutdown stage: stops the boundary service, then each role (the active one told
     * whether this is a restart), then the websocket server; shutdown() later finishes the
     * boundary service.
     */
    void shuttingDown(boolean restarting) {
        if (boundaryService != null) {
            boundaryService.shuttingDown();
        }
        if (activeCoreLogic != null) {
            activeCoreLogic.shutdown(restarting);
        }
        if (standbyCoreLogic != null) {
            standbyCoreLogic.shutdown();
        }
        if (gridWebServer != null) {
            gridWebServer.shutdown();
        }
    }

    /**
     * Second stage, touching only the boundary service; the role logics and web server were
     * already stopped in shuttingDown.
     */
    void shutdown() {
        if (boundaryService != null) {
            boundaryService.shutdown();
        }
    }

    /**
     * getConfigFileFrom may first rename a legacy file into place; returns null when no file
     * exists, and a read failure propagates as IOException out of the constructor.
     */
    private static GridCoreProperties loadCoreSettingsFile () throws IOException {
        File coreIdFile = GridCoreProperties.getConfigFileFrom(OsUtil.getNonRedirectedAppConfigDir());

        if (coreIdFile.exists()) {
            return GridCoreProperties.loadFrom (coreIdFile);
        } else {
            LOG.info("No existing core properties file. One will be created at the end of service startup.");
            return null;
        }
    }

    void delayAcquiringDbMutexIfSecondaryCore () {
        if (standbyCoreLogic != null) {
            standbyCoreLogic.delayAcquiringDbMutexIfSecondaryCore();
        }
    }

    /**
     * Order matters: legacy migration runs before the init-settings check, and the core record is
     * written before the auth header, web server and role choice.
     */
    void completeCoreInitialisation() throws Exception {
        migrateLegacyCoreConfigIfRequired();

        // In safe startup mode the init settings are neither synced nor checked, so a mismatch
        // does not stop startup.
        if (!initSettings.isSafeStartupMode()) {
            // Update the init settings with our updateable gridcore values
            if (syncCoreInitSettings()) {
                // return error if they actually changed from when the system started.
                throw new Exception ("Grid core configuration has been changed unexpectedly in advanced settings file.");
            }
        }

        GridCoreSettings coreSettings = logic.getSettings().getGridCoreSettings();

        // Does nothing unless grid mode is on; may create the database record and properties file
        // for this core.
        createCoreRecordAndPropertiesIfRequired();

        // Create auth header.
        gridLogic.setGridAuthHeader("pss-grid " + PssStringUtil.createRandomKey("abcdefghijklmnopqrstuvwxyz0123456789", 20));

        // Create websocket server
        this.gridWebServer = new GridWebServer (this.gridLogic, initSettings, coreSettings, gridEnabled);

        // Without database access the node becomes standby: a standby logic is created if the
        // constructor did not make one (primary file or grid disabled), and any active logic is
        // shut down without restart.
        if (!gridLogic.isDbCore()) {
            if (standbyCoreLogic == null) {
                standbyCoreLogic = new GridStandbyCoreLogic(logic, gridLogic, executor);
            }
            standbyCoreLogic.initialise();

            // Clean existing settings
            if (activeCoreLogic != null) {
                // Remove our active core logic
                this.activeCoreLogic.shutdown(false);
                this.activeCoreLogic = null;
            }

            // Only an INITIALISING state moves to STANDBY; an earlier state is kept.
            if (coreState == GridCoreState.INITIALISING) {
                coreState = GridCoreState.STANDBY;
            }
        } else if (coreState == GridCoreState.INITIALISING) { // Can connect to DB
            // Created with the grid-enabled flag, unlike the constructor's no-file case, which
            // always passes true.
            if (activeCoreLogic == null) {
                this.activeCoreLogic = new GridActiveCoreLogic(logic, gridLogic, executor, gridEnabled);
            }
            activeCoreLogic.initialise();

            if (configLogic == null) {
                this.configLogic = new GridConfigLogic (logic, gridLogic);
            }

            // Clean existing settings
            if (standbyCoreLogic != null) {
                // Remove our standby core logic
                standbyCoreLogic.shutdown();
                this.standbyCoreLogic = null;
            }

            // ACTIVE is set only after the active logic is initialised and the standby logic is
            // discarded.
            coreState = GridCoreState.ACTIVE;
        }
    }

    /**
     * Runs only while the stored settings carry newSettings; it copies values from the init
     * settings into the grid core settings, then clears the flag and saves, so it acts once.
     */
    private void migrateLegacyCoreConfigIfRequired() throws IOException {
        GridCoreSettings coreSettings = logic.getSettings().getGridCoreSettings();

        if (coreSettings.newSettings) {
            // No existing data in database, initialise configuration from ini file settings.
            coreSettings.enabled = initSettings.getGridNodeType() == GridNodeType.CORE;

            // A blank ini password leaves any stored password unchanged.
            if (!StringUtil.isEmpty(initSettings.getGridWebsocketPasswordRaw())) {
                // There was a password entered in the ini file - use it
                coreSettings.password = initSettings.getGridWebsocketPasswordRaw();
            }

            coreSettings.csp = initSettings.getHttpContentSecurityMediaPolicy("*");

            // Legacy workers cannot stay enabled when the grid itself is not enabled.
            if (coreSettings.enableLegacyWorkers && !coreSettings.enabled) {
                coreSettings.enableLegacyWorkers = false;
            }

            // Uses the ini database host if one is set, otherwise the guessed public host of this
            // machine.
            if (initSettings.getDbHostRaw() != null) {
                coreSettings.workerDatabaseHost = initSettings.getDbHostRaw();
            } else {
                coreSettings.workerDatabaseHost = VdsServerUtil.guessPublicHost(null);
            }

            coreSettings.databaseAcceptAddresses = initSettings.getDbAdditionalAcceptAddresses();

            // Clear old init settings
            ArrayList<String> clears = new ArrayList<>(1);
            // database.host is cleared only when the database server is managed locally;
            // updateSettings is still called with no updates even when clears stays empty.
            if (initSettings.getDbManageServer()) {
                // Clear the database host only when the database server is managed locally.
                clears.add ("database.host");
            }
            initSettings.updateSettings(null, clears);

            // The flag is cleared before the settings are saved, so the saved copy marks the
            // migration as done.
            coreSettings.newSettings = false;
            logic.settingsLogic().updateSettings(s -> s.setGridCoreSettings(coreSettings), AuditSession.SYSTEM);
        }
    }

    /**
     * Moves a legacy grid URL, taken from the grid core settings or the init settings,
     * onto this core's database record as its web address.
     */
    private void migrateCoreConfigIfRequired2() {
        // The grid core settings URL wins over the init settings URI; only the former is cleared
        // afterwards, and the init settings value is left in place.
        String legacyUrl = null;
        boolean clearSetting = false;

        GridCoreSettings gridCoreSettings = logic.getSettings().getGridCoreSettings();

        if (!StringUtil.isEmpty(gridCoreSettings.gridUrl)) {
            legacyUrl = gridCoreSettings.gridUrl;
            gridCoreSettings.gridUrl = null;
            clearSetting = true;
        } else if (!StringUtil.isEmpty(initSettings.getGridWebUri())) {
            legacyUrl = initSettings.getGridWebUri();
        }

        if (legacyUrl != null) {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // Reads coreProperties.getId(), so coreProperties must hold this core's ID before
                // this runs.
                final GridCore me = ctxt.db.gridCore.find(coreProperties.getId());
                me.setWebAddress(legacyUrl);
                ctxt.commit();
            }
        }

        // Settings are saved again only when the URL came from the grid core settings and was
        // cleared.
        if (clearSetting) {
            logic.settingsLogic().updateSettings(s -> s.setGridCoreSettings(gridCoreSettings), AuditSession.SYSTEM);
        }
    }

    /**
     * Cases: grid off or file with an ID, nothing; file without an ID, create the record keeping
     * the file's primary flag when this is the database core, else log an error; no file and
     * database core, create as primary and move any legacy URL.
     */
    private void createCoreRecordAndPropertiesIfRequired() throws IOException {
        if (!gridEnabled) {
            return;
        }

        // If we haven't already created a grid core record and properties file
        // create a default if we are the active or standby core
        if (coreProperties != null) {
            if (coreProperties.getId() == null) {
                if (gridLogic.isDbCore()) {
                    createCoreAndWriteLocalSettings(coreProperties.getPrimary());
                } else {
                    // Cannot auto generate ID when we are in standby mode.
                    LOG.error("Grid properties file %s is missing the core ID.", GridCoreProperties.FILENAME);
                }
            }
        } else if (gridLogic.isDbCore()) {
            createCoreAndWriteLocalSettings(true);
            migrateCoreConfigIfRequired2();
        }
    }

    private void createCoreAndWriteLocalSettings(boolean primary) throws IOException {
        // The record uses the guessed public host, and the file is written with the ID and primary
        // flag the created entity reports.
        GridCore entity = gridLogic.createNewCoreEntity(VdsServerUtil.guessPublicHost(null), primary);

        gridLogic.writeCoreSettingsFile(entity.getId(), entity.isPrimaryNode());
    }

    /**
     * Compares three values held both in the grid core settings and the init settings; each
     * difference sets restartRequired and queues either an update or a clear, e.g. stored enabled
     * true with an ini node type other than CORE queues grid.nodeType=CORE.
     */
    boolean syncCoreInitSettings () throws IOException {
        GridCoreSettings coreSettings = logic.getSettings().getGridCoreSettings();

        HashMap<String, String> updates = new HashMap<> (3);
        ArrayList<String> clears = new ArrayList<> (3);

        // With an external database the database accept addresses are never synced.
        boolean canUpdateDbConfig = !logic.isUsingExternalDatabase();

        if (coreSettings.enabled != (initSettings.getGridNodeType() == GridNodeType.CORE)) {
            LOG.info ("Grid node type updated, restart required");

            restartRequired = true;

            if (coreSettings.enabled) {
                updates.put("grid.nodeType", GridNodeType.CORE.name());
            } else {
                clears.add ("grid.nodeType");
            }
        }

        // Compared after trimming to empty, so null, "" and whitespace count as equal.
        if (!StringUtil.areEqualTrimmedToEmpty(coreSettings.password, initSettings.getGridWebsocketPasswordRaw())) {
            LOG.info ("Grid password updated, restart required");

            restartRequired = true;

            if (!StringUtil.isEmpty(coreSettings.password)) {
                updates.put("grid.websocket.password", coreSettings.password);
            } else {
                clears.add ("grid.websocket.password");
            }
        }

        // Database settings are only synced into the ini values when not
        // using an external database.
        if (canUpdateDbConfig && coreSettings.enabled) {
            if (!StringUtil.areEqual(StringUtil.trimToEmpty(coreSettings.databaseAcceptAddresses),
                    StringUtil.trimToEmpty(initSettings.getDbAdditionalAcceptAddresses()))) {
                LOG.info ("Database additional accept addresses updated, restart required");

                restartRequired = true;

                // An empty stored value clears the key instead of writing an empty string.
                if (!StringUtil.isEmpty(coreSettings.databaseAcceptAddresses)) {
                    updates.put("database.acceptAddresses", coreSettings.databaseAcceptAddresses);
                } else {
                    clears.add ("database.acceptAddresses");
                }
            }
        }

        // The init settings are rewritten only when at least one key changed.
        if (!updates.isEmpty() || !clears.isEmpty()) {
            initSettings.updateSettings(updates, clears);
        }

        // Returns the field, not a per-call result, so a restart flagged by an earlier call also
        // makes completeCoreInitialisation throw.
        return restartRequired;
    }

    void notifyGridSettingsUpdated() {
        if (activeCoreLogic != null) {
            activeCoreLogic.notifyGridSettingsUpdated();
        }
    }

    String getCoreUrl() {
        return activeCoreLogic == null ? null : activeCoreLogic.getCoreUrl();
    }

    /**
     * The boundary service starts whether or not this node has an active logic.
     */
    void setReadyForWorkers(WorkerConfig workerConfig) {
        if (activeCoreLogic != null){
            activeCoreLogic.setReadyForWorkers(workerConfig);
        }
        startBoundaryService();
    }

    /**
     * Only an active core has workers to notify; each worker in the current snapshot is told the
     * file space config changed.
     */
    void broadcastFileSpaceConfigChange() {
        if (activeCoreLogic != null) {
            for (GridWorkerController worker : activeCoreLogic.workerListSnapshot()) {
                worker.sendFileSpaceConfigChanged();
            }
        }
    }

    GridSummaryStatusAdto getSummaryStatus() {
        return configLogic == null ? null : configLogic.getSummaryStatus();
    }

    GridWorkerStatusAdto getWorkerStatus(long id, boolean canViewConfig, boolean canDelete) {
        return configLogic == null ? null : configLogic.getWorkerStatus(id, canViewConfig, canDelete);
    }

    List<GridWorkerStatusAdto> getWorkerStatus(boolean canViewConfig, boolean canDelete) {
        return configLogic == null ? null : configLogic.getWorkerStatus(canViewConfig, canDelete);
    }

    GridWorkerController getWorker(Long id) {
        return activeCoreLogic == null ? null : activeCoreLogic.getWorker(id);
    }

    List<GridWorkerController> workerListSnapshot () {
        return activeCoreLogic == null ? null : activeCoreLogic.workerListSnapshot();
    }

    List<GridStandbyCoreController> standbyListSnapshot() {
        return activeCoreLogic == null ? null : activeCoreLogic.standbyListSnapshot();
    }

    /**
     * On a non-active node, returns NOT_ACTIVE naming the active core's websocket address known to
     * the standby logic, or "unknown".
     */
    GridWorkerConfigResult testCoreConnection(String coreWsUri, String password) {
        if (activeCoreLogic != null) {
            return activeCoreLogic.testCoreConnection(coreWsUri, password);
        } else {
            String activeCoreName = null;

            if (standbyCoreLogic != null) {
                activeCoreName = standbyCoreLogic.getActiveWsAddress();
            }

            return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.NOT_ACTIVE,
                    String.format ("This core node is not active. The current active core node is %s",
                            activeCoreName == null ? "unknown" : activeCoreName));
        }
    }

    boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * 0 on nodes without an active logic.
     */
    long calculateDownloadLimit() {
        return activeCoreLogic != null ? activeCoreLogic.calculateDownloadLimit() : 0;
    }

    /**
     * Does nothing on nodes without an active logic.
     */
    void redirectConfig(String path) throws IOException, GridActiveCoreLogic.RedirectConfigException {
        if (activeCoreLogic != null) {
            activeCoreLogic.redirectConfig(path);
        }
    }

    Long getCoreId() {
        return coreProperties == null ? null : coreProperties.getId();
    }

    List<GridCoreStatusAdto> getCoreStatus(boolean canViewConfig, boolean canEditConfig) {
        return configLogic == null ? null : configLogic.getCoreStatus(canViewConfig, canEditConfig);
    }

    GridStandbyCoreController getCoreController(long id) {
        return activeCoreLogic == null ? null : activeCoreLogic.getStandbyCore(id);
    }

    void recalculateWsAddressesAndSendToWorkers() {
        if (this.activeCoreLogic != null) {
            this.activeCoreLogic.recalculateWsAddressesAndSendToWorkers();
        }
    }

    String getActiveWsAddress() {
        return standbyCoreLogic != null ? standbyCoreLogic.getActiveWsAddress() : null;
    }

    /**
     * Config logic handles the update first, then the active logic.
     */
    void handleLocalCoreUpdate(GridCoreAdto data) throws IOException {
        if (configLogic != null) {
            configLogic.handleLocalCoreUpdate(data);
        }
        if (activeCoreLogic != null) {
            activeCoreLogic.handleLocalCoreUpdate(data);
        }
    }

    List<GridCore> getCores() {
        return configLogic == null ? null : configLogic.getCores();
    }

    boolean updateGridWorker(long id, GridWorkerAdto data, AuditSession auditSession) {
        if (configLogic != null) {
            return configLogic.updateGridWorker(id, data, auditSession);
        }

        return false;
    }

    public void setCoreProperties(GridCoreProperties coreProperties) {
        this.coreProperties = coreProperties;
    }

    /**
     * Throws only when a standby logic exists and knows no active core address; with no standby
     * logic it returns normally.
     */
    public void notifyNotDbCore() throws ServerConnectionException {
        if (standbyCoreLogic != null) {
            if (standbyCoreLogic.getActiveWsAddress() == null) {
                throw new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED,
                        "Service could not acquire app mutex or connect to an active core node.");
            }
        }
    }

    public GridStandbyStatus getStandbyStatus() {
        return standbyCoreLogic != null ? standbyCoreLogic.getStandbyState() : null;
    }

    /**
     * False both after the node became active and before completeCoreInitialisation when the
     * no-file case created both roles.
     */
    public boolean isStandbyMode() {
        return activeCoreLogic == null && standbyCoreLogic != null;
    }

    public boolean isCoreOnline(long id) {
        return activeCoreLogic != null && activeCoreLogic.isCoreOnline(id);
    }

    /**
     * If we have an active core logic attempt to login to the specified core
     * and verify that it has the specified id and is a valid grid core node.
     * @param wsAddress The websocket address of the core
     * @param targetId to verify
     * @return Connection verification result
     */
    public GridCoreVerifyConnectResult canConnectToWsAddress(String wsAddress, long targetId)  {
        // Uses the stored grid password; FAILURE covers no active logic, no response, a core not
        // accepting workers and any exception, while a reachable core with a different ID gives
        // CONNECTED_WRONG_ID.
        if (activeCoreLogic != null) {
            try {
                GridCoreSettings gridCoreSettings = logic.getSettings().getGridCoreSettings();
                String password = gridCoreSettings.getPassword();
                final VerifyWorkerResponseMsg response = activeCoreLogic().verifyCoreConnection(wsAddress, password);

                if (response == null) {
                    LOG.warn("No response from grid core at %s", wsAddress);
                    return GridCoreVerifyConnectResult.FAILURE;
                }

                if (!response.gridWorkersAllowed) {
                    LOG.warn("Grid core at %s is not accepting worker connections", wsAddress);
                    return GridCoreVerifyConnectResult.FAILURE;
                }

                return response.coreId == targetId ? GridCoreVerifyConnectResult.SUCCESS : GridCoreVerifyConnectResult.CONNECTED_WRONG_ID;
            } catch (Exception e) {
                LOG.error(e, "Could not connect to core at %s", wsAddress);
                return GridCoreVerifyConnectResult.FAILURE;
            }
        } else {
            return GridCoreVerifyConnectResult.FAILURE;
        }
    }

    public boolean isValidActiveAuthHeader(String auth) {
        // Only a standby node checks the active core's auth header; otherwise false.
        return standbyCoreLogic != null && standbyCoreLogic.isValidActiveAuthHeader(auth);
    }

    private void startBoundaryService() {
        LOG.info("Attempting to launch Boundary Service");
        // Each call creates a new BoundaryService and replaces the field.
        boundaryService = new BoundaryService(logic);
    }

    // Test functions

    void unitTest_migrateSettings() throws IOException {
        // Runs both migrations in the same order startup reaches them.
        migrateLegacyCoreConfigIfRequired();
        migrateCoreConfigIfRequired2();
    }

    void unitTest_override(GridCore core, GridCoreProperties properties) throws IOException {
        // Replaces the properties, rewrites the file from them and, on an active node, swaps in
        // the given core entity.
        coreProperties = properties;
        gridLogic.writeCoreSettingsFile(properties.getId(), properties.getPrimary());
        if (activeCoreLogic != null) {
            activeCoreLogic.unitTest_overrideCoreEntity(core);
        }
    }

    void unitTest_resetRestartRequired() {
        LOG.info("Unit test manual reset of grid restart required");
        // Clears the sticky flag and fires a configuration change marked as a grid core settings
        // update.
        restartRequired = false;
        final ConfigChangeInfo fakeConfigChange = new ConfigChangeInfo();
        fakeConfigChange.gridCoreSettingsUpdated = true;
        logic.fireConfigurationChanged(fakeConfigChange);
    }

    /**
     * Used for manual testing of worker<->core syncing: prepares the boundary
     * service for a manual stop and stops the local boundary service.
     */
    public void dev_manualStop() {
        boundaryService.dev_prepareForManualStop();
        if (activeCoreLogic != null) {
            activeCoreLogic.dev_stopLocalBoundaryService();
        }
    }

    /**
     * Used for manual testing of worker<->core syncing: restarts the boundary service.
     */
    public void dev_manualStart() {
        boundaryService.dev_manualStart();
    }
}
