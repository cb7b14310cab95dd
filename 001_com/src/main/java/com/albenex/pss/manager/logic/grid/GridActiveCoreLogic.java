/*
 * Tracks the worker and standby-core connections that register with the active grid core, and
 * pushes configuration to them. Connections come in through registerWorker or registerStandby.
 * Each kind is kept both in a set and in an id-keyed map, and the map is changed while holding the
 * set's lock. Controllers are released one at a time or all together at shutdown. A worker or
 * standby is accepted straight away only once setReadyForWorkers has supplied a WorkerConfig;
 * connections that arrive before that wait in the sets and are accepted when it is called.
 * Settings changes, database-host changes, local core address changes and the list of core
 * WebSocket addresses go to copies of the worker set. The class also moves config files to a
 * redirect directory, undoing the copies on failure, and checks a remote core through a
 * short-lived WebSocket client.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.monitor.GridWorkerWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsWorkerReportAdto;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Also serves as the context factory for ReplicatableVersionNumber, handing out read-write
 * contexts from the shared Logic.
 */
public class GridActiveCoreLogic implements ReplicatableVersionNumber.ContextFactory {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final GridLogic gridLogic;
    private final ScheduledExecutorService executor;
    private final InitSettings initSettings;
    /**
     * Set by shutdown and never cleared here; both register methods check it so that connections
     * arriving during teardown are closed instead of tracked.
     */
    private boolean shuttingDown;
    /**
     * Holds every registered worker controller, including those whose id is still null; only the
     * synchronized blocks on this set add to or remove from it and workersById.
     */
    private final HashSet<GridWorkerController> workers = new HashSet<>();
    /**
     * Holds only workers with a non-null id, one controller per id; registering a second
     * controller under the same id replaces the first and releases it.
     */
    private final HashMap<Long, GridWorkerController> workersById = new HashMap<>();
    private final HashSet<GridStandbyCoreController> standbyCores = new HashSet<>();
    private final HashMap<Long, GridStandbyCoreController> standbyCoresById = new HashMap<>();

    /**
     * Sanitised WebSocket addresses of all grid core rows that have an address, rebuilt as a whole
     * by recalculateWsAddressesAndSendToWorkers under this set's own lock.
     */
    private final HashSet<String> wsAddresses = new HashSet<>();
    private final boolean gridEnabled;
    /**
     * Null until setReadyForWorkers is called. While it is null, new connections are tracked but
     * not accepted, and checkForFrozenWorkers does nothing. Once set, it is changed in place by
     * updateWorkerConfig, notifyGridSettingsUpdated and handleLocalCoreUpdate.
     */
    private WorkerConfig workerConfig;
    /**
     * Database row for this core, loaded or created by initialise only when the grid is enabled;
     * it stays null otherwise, so getCoreUrl and storeLearnedWsAddressIfUnknownAndNonNull rely on
     * the grid being enabled.
     */
    private GridCore localCoreEntity;

    GridActiveCoreLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor, boolean gridEnabled) {
        this.logic = logic;
        this.gridLogic = gridLogic;
        this.executor = executor;
        this.initSettings = logic.getInitSettings();
        this.gridEnabled = gridEnabled;
    }

    /**
     * Must run before connections are served. It fills wsAddresses first, then, if the grid is
     * enabled, makes sure a GridCore row exists for this core, and finally subscribes to
     * configuration changes.
     */
    void initialise() throws IOException {
        recalculateWsAddressesAndSendToWorkers();
        if (gridEnabled) {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                Long id = gridLogic.getCoreId();
                // A missing id in the core properties and an id with no matching row are handled
                // the same way: both give null and lead to a new row.
                localCoreEntity = (id == null ? null : ctxt.db.gridCore.find(gridLogic.getCoreId().longValue()));
                if (localCoreEntity == null) {
                    LOG.warn("Grid core entity with ID %s (from core properties file) does not exist. Creating a " +
                            "new entity for this core.", gridLogic.getCoreId());
                    // The new row uses a guessed public host and is marked primary. Its id is
                    // written back to the core settings file so the next start finds this row
                    // instead of creating another.
                    localCoreEntity = gridLogic.createNewCoreEntity(VdsServerUtil.guessPublicHost(null), true);
                    gridLogic.writeCoreSettingsFile(localCoreEntity.getId(), localCoreEntity.isPrimaryNode());
                }
                // Commits the new row, if one was created, within the same context that looked it
                // up.
                ctxt.commit();
            }
        }
        logic.addServerListener(new PssServerListener.ConfigChangeListener() {
            @Override
            public void configurationChanged(ConfigChangeInfo changes) {
                // Changes that do not concern workers are dropped here, so workers only get a
                // ConfigChangeMsg when at least one worker-relevant flag is set.
                if (changes.hasChangesForWorker()) {
                    broadcastSettingsChange(changes);
                }
            }
        });
    }

    /**
     * Sets the shutdown flag before releasing anything, so no new controller can be added to the
     * copies being iterated. Standby cores are told about a restart only when restarting is true
     * and awaitActiveRestart is enabled. If no settings are available the standby loop is skipped,
     * but both sets are still cleared.
     */
    void shutdown(boolean restarting) {
        shuttingDown = true;
        for (GridWorkerController worker : workerListSnapshot()) {
            worker.release("Shutting down", false);
        }
        SettingsController settings = logic.getSettings();
        if (settings != null) {
            GridCoreSettings gridCoreSettings = settings.getGridCoreSettings();
            for (GridStandbyCoreController core : standbyListSnapshot()) {
                if (restarting && gridCoreSettings.awaitActiveRestart) {
                    core.notifyRestart();
                }
                core.release("Shutting down");
            }
        }
        synchronized (workers) {
            workers.clear();
        }
        synchronized (standbyCores) {
            standbyCores.clear();
        }
    }

    /**
     * Copies the change flags into one message. Secrets are added only for the flags that call for
     * them: the vehicle admin password hash when device security changed, and the Par group key
     * when it changed. If a lookup fails, it is logged and that field is left unset, and the rest
     * of the message is still sent to every worker.
     */
    private void broadcastSettingsChange(ConfigChangeInfo changes) {
        ConfigChangeMsg msg = new ConfigChangeMsg();
        msg.timecodeTrackConfigChanged = changes.timecodeTrackConfigChanged;
        msg.vdsServerSettingsUpdated = changes.vdsServerSettingsUpdated;
        msg.themeResourcesChanged = changes.themeResourcesChanged;
        msg.customFieldsUpdated = changes.customFieldsUpdated;
        msg.fipsConfigChanged = changes.fipsConfigChanged;
        msg.ccVaultV2ConfigUpdated = changes.ccVaultV2ConfigUpdated;
        msg.emailPropertiesConfigChanged = changes.emailPropertiesConfigChanged;

        if (changes.deviceSecurityChanged) {
            try {
                msg.newVehicleAdminPasswordHash = getVehicleAdminPasswordHash();
            } catch (Exception e) {
                LOG.error(e, "Failed to get vehicle admin password hash");
            }
        }
        if (changes.parGroupKeyChange) {
            try {
                msg.newParGroupKey = gridLogic.getSettingsLogic().getParGroupKey();
            } catch (Exception e) {
                LOG.error(e, "Failed to get new Par Group Key");
            }
        }

        for (GridWorkerController worker : workerListSnapshot()) {
            worker.sendSettingsChanged(msg);
        }
    }

    /**
     * Returns null after closing the session when shutting down. Otherwise it builds and tracks
     * the controller under the workers lock and, if the core is already ready, accepts it at once.
     * An unlicensed worker that is not the local boundary service is only logged; it is still
     * accepted with the config, which carries the licensed flag.
     */
    GridWorkerController registerWorker(GridCoreWebSocket workerSocket, WorkerHelloMsg helloMsg,
                                        boolean isBoundaryService) {
        if (shuttingDown) {
            LOG.info("WebSocket rejected worker node connection during shutdown %s", helloMsg.hostname);
            workerSocket.session.close();
            return null;
        }
        GridWorkerController newWorker;
        synchronized (workers) {
            LOG.info("WebSocket incoming connection from worker node %s",
                    isBoundaryService ? "boundary service" : helloMsg.hostname);
            newWorker = new GridWorkerController(helloMsg, logic, gridLogic, this, executor, workerSocket,
                    isBoundaryService);
            workers.add(newWorker);
            // The id may be null at this point; such a worker sits only in the set until
            // workerIdChanged indexes it.
            Long newId = newWorker.getId();
            if (newId != null) {
                GridWorkerController oldWorker = workersById.put(newId, newWorker);
                if (oldWorker != null) {
                    oldWorker.release("Replaced with new connection", true);
                }
            }
            // When the config is still null the worker is neither refreshed nor accepted here;
            // setReadyForWorkers accepts it later from the worker set.
            if (workerConfig != null) {
                if (!workerConfig.licensed && !newWorker.isLocalBoundaryService()) {
                    LOG.info("WORKER %s WILL NOT BE USED - NO LICENCE", helloMsg.hostname);
                }
                // Refreshes the core URLs in the shared config just before handing it over, so a
                // newly accepted worker sees the current addresses.
                updateWorkerConfig();
                newWorker.accept(workerConfig);
            }
        }
        return newWorker;
    }

    /**
     * Mirrors registerWorker for standby cores, but decides the licence message with
     * PssOptionalFeature.hasGrid rather than workerConfig.licensed. A replaced standby with the
     * same id is released, and the new one is accepted only once the config exists.
     */
    GridStandbyCoreController registerStandby(StandbyHelloMsg hello, GridCoreWebSocket socket) {
        if (shuttingDown) {
            LOG.info("WebSocket rejected standby node connection during shutdown %s", hello.name);
            socket.session.close();
            return null;
        }
        GridStandbyCoreController coreController;
        synchronized (standbyCores) {
            LOG.info("WebSocket incoming connection from standby node %s", hello.name);
            coreController = new GridStandbyCoreController(logic, gridLogic, socket, hello);
            standbyCores.add(coreController);
            Long newId = coreController.getId();
            if (newId != null) {
                GridStandbyCoreController oldCore = standbyCoresById.put(newId, coreController);
                if (oldCore != null) {
                    oldCore.release("Replaced with new connection");
                }
            }
            if (workerConfig != null) {
                if (!PssOptionalFeature.hasGrid()) {
                    LOG.info("STANDBY CORE %s WILL NOT BE USED - NO LICENCE", hello.name);
                }
                coreController.accept();
            }
        }
        return coreController;
    }

    /**
     * Overwrites coreGridWebUri from GridLogic only when the grid is disabled; the loopback URI is
     * refreshed in every case.
     */
    private void updateWorkerConfig() {
        if (!gridEnabled) {
            workerConfig.coreGridWebUri = gridLogic.getCoreUrl();
        }
        workerConfig.loopbackGridWebUri = gridLogic.getLoopbackUrl();
    }

    /**
     * Returns early when the controller is no longer in the set, so releasing the same worker
     * twice does nothing the second time. The two-argument map removal drops the id entry only if
     * it still points at this controller, which keeps a replacement registered under the same id.
     * The frozen-worker check runs after the lock is released and works on its own copy.
     */
    void releaseWorker(GridWorkerController worker, String reason) {
        synchronized (workers) {
            if (!workers.remove(worker)) {
                return;
            }
            Long id = worker.getId();
            if (id != null) {
                workersById.remove(id, worker);
            }
            worker.release(reason, true);
        }
        checkForFrozenWorkers();
    }

    /**
     * Same pattern as releaseWorker: a second release is ignored, and the id entry is removed only
     * if it still maps to this standby.
     */
    void releaseStandby(GridStandbyCoreController standby, String reason) {
        synchronized (standbyCores) {
            if (!standbyCores.remove(standby)) {
                return;
            }
            Long id = standby.getId();
            if (id != null) {
                standbyCoresById.remove(id, standby);
            }
            standby.release(reason);
        }
    }

    /**
     * Raises the frozen-worker warning if any worker reports FROZEN, and clears it otherwise. For
     * example, statuses READY, FROZEN and null raise it; READY, READY and null clear it. Workers
     * with a null status never count as frozen.
     */
    public void checkForFrozenWorkers() {
        if (workerConfig == null) {
            return;
        }

        ArrayList<GridWorkerController> workers = workerListSnapshot();
        boolean workerFrozen = false;
        for (GridWorkerController worker : workers) {
            GridWorkerStatusAdto workerStatus = worker.getWorkerStatus(false);
            if (workerStatus != null && workerStatus.state == GridWorkerState.FROZEN) {
                workerFrozen = true;
            }
        }

        if (workerFrozen) {
            raiseSystemWarning(
                    Warning.WarningCode.GRID_WORKER_FROZEN,
                    UiBundle.Key.GridWorkerWarningFrozenTitle,
                    UiBundle.Key.GridWorkerWarningFrozenDescription
            );
        } else {
            clearSystemWarning(Warning.WarningCode.GRID_WORKER_FROZEN);
        }
    }

    /**
     * Logs the warning's title and description at error level after formatting them with the
     * server bundle, then records the warning with Logic.
     */
    private void raiseSystemWarning(Warning.WarningCode warningCode, UiBundle.Key title, UiBundle.Key description) {
        LOG.error("raiseSystemWarning: %s, %s, %s", warningCode,
                logic.getServerBundle().formatString(title),
                logic.getServerBundle().formatString(description)
        );
        GridWorkerWarning failure = new GridWorkerWarning(warningCode, title, description);
        logic.addWarning(failure);
    }

    private void clearSystemWarning(Warning.WarningCode warningCode) {
        // The warning passed for clearing carries only the code, with a null title and
        // description.
        GridWorkerWarning failure = new GridWorkerWarning(warningCode, null, null);
        logic.clearWarning(failure);
    }

    /**
     * Copies the set under its lock so that callers can loop over workers and call into them, even
     * calls that lead to releaseWorker, without holding the lock or changing the set while
     * iterating.
     */
    public ArrayList<GridWorkerController> workerListSnapshot() {
        ArrayList list;
        synchronized (workers) {
            list = new ArrayList(workers);
        }
        return list;
    }

    ArrayList<GridStandbyCoreController> standbyListSnapshot() {
        ArrayList list;
        synchronized (standbyCores) {
            list = new ArrayList(standbyCores);
        }
        return list;
    }

    /**
     * Returns null when no worker currently has that id.
     */
    GridWorkerController getWorker(long id) {
        GridWorkerController controller;
        synchronized (workersById) {
            controller = workersById.get(id);
        }
        return controller;
    }

    GridStandbyCoreController getStandbyCore(long id) {
        GridStandbyCoreController controller;
        synchronized (standbyCoresById) {
            controller = standbyCoresById.get(id);
        }
        return controller;
    }

    /**
     * Returns the live set rather than a copy, so callers see later rebuilds.
     */
    HashSet<String> getWsAddresses() {
        return wsAddresses;
    }

    /**
     * Does nothing unless the grid is enabled, the address is non-null and this core's row has no
     * address stored yet, so the first learned address wins. After saving it, the address list is
     * rebuilt and sent out if it changed.
     */
    void storeLearnedWsAddressIfUnknownAndNonNull(String wsAddress) {
        if (!gridEnabled || wsAddress == null) {
            return;
        }
        if (StringUtil.isEmpty(localCoreEntity.getWsAddress())) {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                localCoreEntity.setWsAddress(wsAddress);
                ctxt.db.gridCore.update(localCoreEntity);
                ctxt.commit();
            }
            recalculateWsAddressesAndSendToWorkers();
        }
    }

    void recalculateWsAddressesAndSendToWorkers() {
        // Takes the previous contents before the rebuild so that a change can be detected. Workers
        // are messaged only when the set of addresses actually differs, so the same addresses
        // found in a different row order send nothing.
        HashSet<String> old = new HashSet<>(wsAddresses);
        synchronized (wsAddresses) {
            wsAddresses.clear();
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                // Rows with a null address are skipped, and addresses that are equal after
                // sanitising collapse into one entry.
                ctxt.db.gridCore.findAll().stream()
                        .filter(gm -> gm.getWsAddress() != null)
                        .forEach(gm -> wsAddresses.add(gm.getSanitisedWsAddress()));
            }
        }
        if (!old.equals(wsAddresses)) {
            sendWsAddressList();
        }
    }

    private void sendWsAddressList() {
        for (GridWorkerController controller : workerListSnapshot()) {
            // Each worker gets the live wsAddresses set, not a copy.
            controller.sendUpdatedCoreWsAddressList(wsAddresses);
        }
    }

    void updateWorkerLiveStats(String workerName, LiveStatsWorkerReportAdto liveStats){
        logic.getLiveStatsTracker().trackWorkerStats(workerName, liveStats);
    }

    /**
     * Re-indexes a worker whose id changed: the old id entry is removed only if it still points at
     * this worker, then any other controller already holding the new id is released and replaced.
     */
    void workerIdChanged(GridWorkerController worker, Long oldId) {
        synchronized (workers) {
            if (oldId != null) {
                workersById.remove(oldId, worker);
            }
            Long newId = worker.getId();
            if (newId != null) {
                GridWorkerController oldWorker = workersById.put(newId, worker);
                if (oldWorker != null) {
                    oldWorker.release("Replaced with new connection", true);
                }
            }
        }
    }

    /**
     * Stores the config first, so that workers registering during the loops are accepted by
     * registerWorker. It then accepts every worker and standby already tracked. Unlicensed ones
     * are only logged and still accepted. The config's URLs are not refreshed here, unlike in
     * registerWorker.
     */
    void setReadyForWorkers(WorkerConfig workerConfig) {
        this.workerConfig = workerConfig;
        for (GridWorkerController worker : workerListSnapshot()) {
            if (!workerConfig.licensed && !worker.isLocalBoundaryService()) {
                LOG.info("WORKER %s WILL NOT BE USED - NO LICENCE", worker.getWorkerName());
            }
            worker.accept(workerConfig);
        }
        for (GridStandbyCoreController standby : standbyListSnapshot()) {
            if (!workerConfig.licensed) {
                LOG.info("STANDBY CORE %s WILL NOT BE USED - NO LICENCE", standby.getName());
            }
            standby.accept();
        }
    }

    /**
     * Sums the download limits of workers that report READY and whose GridWorker row has download
     * enabled; every other worker adds 0. For example, READY download workers with limits 100 and
     * 50 plus a FROZEN one with 200 give 150.
     */
    long calculateDownloadLimit() {
        return workers.stream().mapToLong(w -> {
            GridWorkerStatusAdto workerStatus = w.getWorkerStatus(false);
            if (workerStatus != null && workerStatus.state == GridWorkerState.READY) {
                GridWorker worker = w.getWorker();
                if (worker != null && worker.isDownload()) {
                    return worker.getDownloadLimit();
                } else {
                    return 0L;
                }
            } else {
                return 0L;
            }
        }).sum();
    }

    /**
     * Valid only when the grid is enabled, because localCoreEntity is set only in that case.
     */
    String getCoreUrl() {
        return localCoreEntity.getWebAddress();
    }

    /**
     * Has no effect before the core is ready. When the worker database host setting no longer
     * matches the host in the config, the config is updated and every worker is asked to
     * reconfigure. The comparison uses StringUtil.areEqualTrimmedToEmpty, not plain equals.
     */
    void notifyGridSettingsUpdated() {
        if (workerConfig != null) {
            GridCoreSettings gridCoreSettings = logic.getSettings().getGridCoreSettings();
            if (!StringUtil.areEqualTrimmedToEmpty(gridCoreSettings.workerDatabaseHost, workerConfig.dbHost)) {
                synchronized (workers) {
                    workerConfig.dbHost = gridCoreSettings.workerDatabaseHost;
                    for (GridWorkerController worker : workerListSnapshot()) {
                        worker.notifyWorkerOfReconfiguration();
                    }
                }
            }
        }
    }

    /**
     * A null path removes an existing redirect: files in the redirect directory are copied back
     * into the local config directory, and redirect.txt is deleted between the copy and the
     * removal of the sources. A non-null path copies the current config files to that directory
     * and writes the path as UTF-8 into redirect.txt in the local config directory. Either way the
     * cached config directory is cleared afterwards. With a null path and no existing redirect,
     * only the cache is cleared.
     */
    void redirectConfig(final String path) throws IOException, RedirectConfigException {
        final String existingRedirect = OsUtil.getConfigRedirectPath();
        final File localConfigDir = OsUtil.getNonRedirectedAppConfigDir();

        if (path == null) {
            if (existingRedirect != null) {
                // Takes every entry listed in the redirect directory, not just known config files.
                List<File> srcFiles = Arrays.asList(IoUtil.listDir(new File(existingRedirect)));
                redirectConfigWithMiddleOperation(srcFiles,
                        localConfigDir,
                        () -> IoUtil.deleteFile(new File(localConfigDir, "redirect.txt"))
                );
            }
        } else {
            File currentSrcDir = OsUtil.getAppConfigDir();
            File dst = new File(path);
            // If the requested directory is already the effective config directory, the method
            // returns before the cache is cleared.
            if (ObjectUtil.areEqual(currentSrcDir, dst)) {
                //Already pointing at dst, don't do anything
                return;
            }

            // The list of files to move includes the database password file named in the init
            // settings.
            List<File> srcFiles = OsUtil.getConfigFiles(initSettings.getDbPassFile());
            // Validation runs before any file is copied, so a rejected destination leaves nothing
            // behind.
            validateConfigPath(srcFiles, dst);

            redirectConfigWithMiddleOperation(srcFiles,
                    dst,
                    () -> {
                        IoUtil.writeFile(path.getBytes(StandardCharsets.UTF_8), new File(localConfigDir, "redirect.txt"));
                        return true;
                    }
            );
        }
        // Clear the cache so it can be recalculated with the new redirector.
        OsUtil.clearCachedAppConfigDir();
    }

    boolean isGridEnabled() {
        return gridEnabled;
    }

    /**
     * Checks in a fixed order: the destination must exist, then it must be a directory, then no
     * source file may lie inside it. The first check that fails decides the error code.
     */
    private static void validateConfigPath(List<File> srcFiles, File dst) throws RedirectConfigException {
        if (!dst.exists()) {
            throw new RedirectConfigException(RedirectConfigException.RedirectConfigError.DESTINATION_DOES_NOT_EXIST);
        }
        if (!dst.isDirectory()) {
            throw new RedirectConfigException(RedirectConfigException.RedirectConfigError.DESTINATION_IS_NOT_DIRECTORY);
        }
        for (File src : srcFiles) {
            if (checkIfFileContainsFile(dst, src)) {
                throw new RedirectConfigException(RedirectConfigException.RedirectConfigError.DESTINATION_CONTAINS_SOURCE);
            }
        }
    }

    /**
     * Walks up from the second argument through its parents and returns true if it, or any
     * ancestor, equals the first argument. For example, dirToCheck /a and container /a/b/c.txt
     * check /a/b/c.txt, then /a/b, then /a, and return true. A destination of /x returns false
     * once the walk runs out of parents.
     */
    private static boolean checkIfFileContainsFile(File dirToCheck, File container) {
        File currentDirToCheck = container;
        while (currentDirToCheck != null) {
            if (ObjectUtil.areEqual(currentDirToCheck, dirToCheck)) {
                return true;
            }
            currentDirToCheck = currentDirToCheck.getParentFile();
        }

        return false;
    }

    /**
     * Carries a RedirectConfigError code plus optional arguments, which are null when built with
     * the one-argument constructor.
     */
    public static class RedirectConfigException extends Exception {
        private static final long serialVersionUID = 5308803272126411541L;
        public enum RedirectConfigError {
            DESTINATION_DOES_NOT_EXIST,
            DESTINATION_IS_NOT_DIRECTORY,
            DESTINATION_CONTAINS_SOURCE
        }

        public RedirectConfigError error;
        public String[] args;

        public RedirectConfigException(RedirectConfigError error) {
            this(error, null);
        }

        public RedirectConfigException(RedirectConfigError error, String[] args) {
            this.error = error;
            this.args = args;
        }
    }

    /**
     * Works in three phases: copy every source into dst, run the operation, then delete the
     * sources. If a copy fails, the copies made so far are deleted and the IOException is
     * rethrown. If the operation returns false or throws, the copies are deleted and an
     * IOException is thrown, so the sources are removed only after both earlier phases succeed.
     */
    private static void redirectConfigWithMiddleOperation(
            List<File> srcFiles, File dst,
            Callable<Boolean> operation)
            throws IOException {
        ArrayList<File> copiedFiles = new ArrayList<>();
        for (File childFile : srcFiles) {
            File destinationFile = new File(dst, childFile.getName());
            try {
                IoUtil.copyFile(childFile, destinationFile);
            } catch (IOException e) {
                LOG.error(e, "Failed to copy file");
                copiedFiles.forEach(IoUtil::deleteFile);
                throw e;
            }
            copiedFiles.add(destinationFile);
        }

        try {
            // The IOException thrown for a false result is itself caught by the handler below, so
            // callers receive it as the cause of the wrapping IOException.
            boolean operationComplete = operation.call();
            if (!operationComplete) {
                copiedFiles.forEach(IoUtil::deleteFile);
                throw new IOException("Middle operation did not complete successfully");
            }
        } catch (Exception e) {
            copiedFiles.forEach(IoUtil::deleteFile);
            throw new IOException("Middle operation encountered an exception", e);
        }

        // Reached only after every copy and the operation have succeeded.
        for (File childFile : srcFiles) {
            IoUtil.deleteFile(childFile);
        }
    }

    /**
     * True for this core's own id, and for the id of any connected standby. It is always false for
     * other ids when the grid is disabled and no standbys are connected.
     */
    public boolean isCoreOnline(long id) {
        return (localCoreEntity != null && localCoreEntity.getId() == id)
                || standbyCoresById.containsKey(id);
    }

    /**
     * Turns the verification result into a config result: a null response means the socket failed,
     * gridWorkersAllowed false means the remote core has the grid off, and any Throwable becomes a
     * failure message that includes its text.
     */
    GridWorkerConfigResult testCoreConnection(String coreWsUri, String password) {
        try {
            VerifyWorkerResponseMsg response = verifyCoreConnection(coreWsUri, password);
            if (response == null) {
                return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE,
                        "Error connecting to grid core web socket");
            } else if (response.gridWorkersAllowed) {
                return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.SUCCESS, null);
            } else {
                return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE,
                        "Grid core is not enabled");
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to connect to core");
            return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE,
                    String.format("Could not connect to core: %s", t.getMessage()));
        }
    }

    VerifyWorkerResponseMsg verifyCoreConnection(String wsAddress, String password) throws Exception {
        GridVerifyWebSocket webSocket = new GridVerifyWebSocket();
        URI uri = new URI(wsAddress).resolve("/grid/comms");
        ClientUpgradeRequest request = GridLogic.makeWebsocketUpgradeRequest(password);

        WebSocketClient verifyClient = new WebSocketClient();
        verifyClient.start();
        try {
            verifyClient.connect(webSocket, uri, request);

            // The client is stopped whether the wait returns normally or connect or the wait
            // throws.
            return webSocket.waitForVerificationResponse();
        } finally {
            verifyClient.stop();
        }
    }

    /**
     * Requires workerConfig to be set, since it is read without a null check. Only a changed web
     * address triggers anything, and then only download or export workers are asked to
     * reconfigure.
     */
    public void handleLocalCoreUpdate(GridCoreAdto data) {
        if (!StringUtil.areEqual(workerConfig.coreGridWebUri, data.webAddress)) {
            workerConfig.coreGridWebUri = data.webAddress;
            for (GridWorkerController worker : workerListSnapshot()) {
                if (worker.isDownloadServer() || worker.isExportServer()) {
                    worker.notifyWorkerOfReconfiguration();
                }
            }
        }
    }

    @Override
    public HibernateThreadContext createReplicatableVersionNumberContext() {
        return logic.getContext();
    }

    /**
     * Swaps in a test core entity and, once the core is ready, keeps the config's core URI
     * consistent with it.
     */
    void unitTest_overrideCoreEntity(GridCore entity) {
        this.localCoreEntity = entity;
        if (this.workerConfig != null) {
            this.workerConfig.coreGridWebUri = entity.getWebAddress();
        }
    }

    /**
     * Empties all four collections directly, without releasing any controller, then rebuilds the
     * address list. That rebuild sends a message only to workers that remain registered, and after
     * the clear there are none.
     */
    public void unitTest_clearInMemoryCoreWorkerLists() {
        LOG.info("Clearing cores and workers (%s workers, %s standby cores", workers.size(), standbyCores.size());
        workers.clear();
        standbyCores.clear();
        workersById.clear();
        standbyCoresById.clear();
        recalculateWsAddressesAndSendToWorkers();
    }

    /**
     * Polls every 200 ms until a ready boundary service appears or the deadline passes. It always
     * checks at least once, even when msToWait is 0. For example, 1000 ms allows about five
     * further checks before returning false.
     */
    public boolean unitTest_waitForBoundaryService(int msToWait) throws InterruptedException {
        Instant timeout = Instant.now().plusMillis(msToWait);
        boolean hasConnected;
        while (!(hasConnected = hasReadyBoundaryService()) && Instant.now().isBefore(timeout)) {
            Thread.sleep(200);
        }
        LOG.info("Boundary service is now %s", hasConnected ? "ready" : "not ready");
        return hasConnected;
    }

    public boolean hasReadyBoundaryService() {
        // Checks a copy of the worker set, so registrations happening at the same time do not
        // interfere.
        return workerListSnapshot().stream().anyMatch(GridWorkerController::isReadyBoundaryService);
    }

    /**
     * Reads the vehicle admin password from the settings logic and returns the result of
     * GridLogic.encryptWgPassword. Exceptions reach the caller; broadcastSettingsChange catches
     * and logs them.
     */
    public String getVehicleAdminPasswordHash() throws Exception {
        String password = logic.settingsLogic().getVehicleAdminPassword();
        return GridLogic.encryptWgPassword(password);
    }

    /**
     * Stops only the first local boundary service found in the copy of the worker set.
     */
    void dev_stopLocalBoundaryService() {
        for (GridWorkerController controller : workerListSnapshot()) {
            if (controller.isLocalBoundaryService()) {
                controller.dev_stop();
                break;
            }
        }
    }
}
