package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.boundary.DeviceSessionRegistry;
import com.albenex.pss.manager.boundary.DeviceSessionRegistryImpl;
import com.albenex.pss.manager.db.PasswordFileHelper;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.CoreDeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.logic.filestore.FileLockHolder;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.grid.dto.BoundaryRegisterDeviceType;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.mediaserver.ReadableMediaResourceStore;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

/**
 * The grid role of this server. A node is a core ({@link GridNodeType#CORE}, with workers and
 * possibly standby cores), a worker ({@link GridNodeType#WORKER}, which connects to a core and does
 * work for it), or a single server ({@link GridNodeType#ISLAND}): a core without the grid, with no
 * workers. This class answers what the node is and hands each request to the logic of its role:
 * {@link GridCoreLogic} on a core or single server, {@link GridWorkerLogic} on a worker.
 *
 * <p>A core node is created once the database mutex is held, so it is the database ("DB") core.</p>
 */
public class GridLogic extends BaseLogic {

	private static final Log LOG = Log.makeLog();

	/** Header that carries the grid password when a node opens the grid websocket of a core. */
	public static final String WEBSOCKET_AUTH_HEADER = "Authorization";

	/** The password stands in for an unset grid password on both ends of a connection. */
	static final String DEFAULT_PASSWORD = "DEFAULT_GRID_PASSWORD_PLACEHOLDER";

	/**
	 * Host and port that a worker serves media or downloads on.
	 */
	public static class HostHeaders {
		public String address;
		public int port;
	}

	private final GridNodeType nodeType;
	private final ScheduledExecutorService executor;
	private final GridMediaSessionRequestManager mediaSessionRequestManager;
	private final GridDownloadRequestManager downloadRequestManager;
	private final DeviceSessionRegistry deviceSessionRegistry = new DeviceSessionRegistryImpl();

	private GridCoreLogic coreLogic;
	private GridWorkerLogic workerLogic;
	private DeviceStatusControlLockManager deviceStatusControlLockManager;
	private QuickGridLogic quickGrid;
	private ApiKey boundaryServiceApiKey;
	private volatile String gridAuthHeader;

	public GridLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
		InitSettings initSettings = logic.getInitSettings();
		this.nodeType = initSettings.getGridNodeType();
		// These four threads are handed to whichever role logic initialise() creates, and
		// shutdown() stops them last.
		this.executor = Executors.newScheduledThreadPool(4,
				new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("grid", false), true, 0));
		// Only a grid core passes true here; a single server (ISLAND) passes false.
		this.mediaSessionRequestManager = new GridMediaSessionRequestManager(initSettings, nodeType == GridNodeType.CORE);
		this.downloadRequestManager = new GridDownloadRequestManager();
	}

	/**
	 * Creates the logic of this node's role; a worker connects to its core here.
	 */
	public void initialise() throws Exception {
		LOG.info("Grid node type: %s", nodeType);
		// The role comes from the init settings and is fixed. After this, exactly one of coreLogic
		// and workerLogic is set. Before it, both are null and the accessors below return their
		// defaults.
		if (nodeType == GridNodeType.WORKER) {
			deviceStatusControlLockManager = new WorkerDeviceStatusControlLockManager();
			workerLogic = new GridWorkerLogic(logic, this, executor);
		} else {
			deviceStatusControlLockManager = new CoreDeviceStatusControlLockManager();
			// A single server also gets core logic, but with the grid flag false.
			coreLogic = new GridCoreLogic(logic, this, executor, nodeType == GridNodeType.CORE);
		}
	}

	/**
	 * Once the rest of the server is up: a core completes its set-up (its grid endpoint, the core
	 * record, its active or standby role) and becomes ready for workers; a worker tells its core it
	 * is ready.
	 */
	public void logicInitComplete() throws Exception {
		if (coreLogic != null) {
			coreLogic.completeCoreInitialisation();
			// Worker configuration and the quick grid are set up only on the database core.
			if (isDbCore()) {
				coreLogic.setReadyForWorkers(createWorkerConfig());
				// With a count of zero no quick grid is made, and quickGrid() returns null.
				if (getInitSettings().getQuickGridWorkerCount() > 0) {
					quickGrid = new QuickGridLogic(logic);
				}
			}
		} else if (workerLogic != null) {
			workerLogic.workerStartupComplete();
		}
	}

	/**
	 * The order matters: the quick grid stops first, the core is told it is shutting down before
	 * it stops, and the executor stops last because the role logics run their tasks on it.
	 */
	public void shutdown() {
		if (quickGrid != null) {
			quickGrid.shutdown();
		}
		if (coreLogic != null) {
			coreLogic.shuttingDown(false);
			coreLogic.shutdown();
		}
		if (workerLogic != null) {
			workerLogic.shutdown();
		}
		// shutdownNow also interrupts tasks that are still running.
		executor.shutdownNow();
	}

	/**
	 * The configuration the core gives each worker it accepts.
	 */
	private WorkerConfig createWorkerConfig() {
		InitSettings initSettings = getInitSettings();
		WorkerConfig config = new WorkerConfig();
		config.licensed = PssOptionalFeature.hasGrid();
		config.dbType = initSettings.getDbType();
		config.dbHost = getSettings().getGridCoreSettings().workerDatabaseHost;
		config.dbPort = initSettings.getDbPort();
		try {
			// If the password file cannot be read, dbPassword stays unset and the config is still
			// returned.
			config.dbPassword = PasswordFileHelper.getPassword(initSettings);
		} catch (IOException e) {
			LOG.error(e, "Cannot read the database password for workers");
		}
		config.jdbcConnectionString = initSettings.getJdbcConnectionString();
		config.coreGridWebUri = getCoreUrl();
		config.loopbackGridWebUri = getLoopbackUrl();
		// This is null until setGridAuthHeader has been called.
		config.authHeader = gridAuthHeader;
		config.fileStorageUsesEncryptedKeys = logic.fileStorageLogic().usesEncryptedKeys();
		// A single licence feature switches all three notification channels on or off together.
		boolean notifications = PssOptionalFeature.hasNotification();
		config.smsNotificationsEnabled = notifications;
		config.emailNotificationsEnabled = notifications;
		config.httpNotificationsEnabled = notifications;
		return config;
	}

	// ------------------------------------------------------------------ the role of this node

	public GridNodeType getNodeType() {
		return nodeType;
	}

	/**
	 * True for a core (or single server): the server holds the database mutex before its grid
	 * logic is made, so a core is the database core.
	 */
	public boolean isDbCore() {
		// This is also true for a single server (ISLAND).
		return nodeType != GridNodeType.WORKER;
	}

	public boolean isWorker() {
		return nodeType == GridNodeType.WORKER;
	}

	/**
	 * True for a worker that its core keeps in reserve.
	 */
	public boolean isStandbyWorker() {
		return workerLogic != null && workerLogic.isStandby();
	}

	/**
	 * True for a core in standby, which waits for the active core.
	 */
	public boolean isStandbyMode() {
		return coreLogic != null && coreLogic.isStandbyMode();
	}

	/**
	 * True for the active core, or for a worker that is in use.
	 */
	public boolean isActiveNode() {
		// Before initialise() neither logic exists, so every node counts as active then.
		return isWorker() ? !isStandbyWorker() : !isStandbyMode();
	}

	/**
	 * True when this node can have workers: a core with the grid enabled.
	 */
	public boolean supportsWorkers() {
		// Unlike isDbCore(), this is false for a single server.
		return nodeType == GridNodeType.CORE;
	}

	public String getNodeName() {
		if (workerLogic != null) {
			return workerLogic.getName();
		}
		return VdsServerUtil.guessPublicHost(null);
	}

	public GridCoreLogic coreLogic() {
		return coreLogic;
	}

	public QuickGridLogic quickGrid() {
		return quickGrid;
	}

	public SettingsLogic getSettingsLogic() {
		return logic.settingsLogic();
	}

	// ------------------------------------------------------------------ core

	public Long getCoreId() {
		return coreLogic == null ? null : coreLogic.getCoreId();
	}

	public GridCoreProperties getCoreProperties() {
		return coreLogic == null ? null : coreLogic.getCoreProperties();
	}

	public GridCoreState getCoreState() {
		// Workers report NOT_CORE rather than null.
		return coreLogic == null ? GridCoreState.NOT_CORE : coreLogic.getCoreState();
	}

	/**
	 * The web address of the core: the one its record holds on a grid core, the server's own on a
	 * single server, the one its core sent on a worker.
	 */
	public String getCoreUrl() {
		if (workerLogic != null) {
			return workerLogic.getCoreUrl();
		}
		// A single server skips this branch and reports its own web server address. The result is
		// null while there is no web server controller.
		if (nodeType == GridNodeType.CORE && coreLogic != null) {
			return coreLogic.getCoreUrl();
		}
		return logic.getWebServerController() == null ? null : logic.getWebServerController().getServerUri("");
	}

	public String getLoopbackUrl() {
		return logic.getWebServerController() == null ? null : logic.getWebServerController().getLoopbackUri();
	}

	public String getActiveWsAddress() {
		return coreLogic == null ? null : coreLogic.getActiveWsAddress();
	}

	/**
	 * The standby state of a core in standby; other nodes have no state.
	 */
	public GridStandbyStatus getStandbyStatus() {
		GridStandbyStatus status = coreLogic == null ? null : coreLogic.getStandbyStatus();
		// This is never null; nodes with no standby state get a status with both fields null.
		return status != null ? status : new GridStandbyStatus(null, null);
	}

	public int getGridWebsocketPort() {
		return coreLogic == null ? 0 : coreLogic.getGridWebsocketPort();
	}

	public boolean isRestartRequired() {
		return coreLogic != null && coreLogic.isRestartRequired();
	}

	public GridWorkerController getWorker(Long id) {
		return coreLogic == null ? null : coreLogic.getWorker(id);
	}

	public List<GridWorkerController> workerListSnapshot() {
		List<GridWorkerController> workers = coreLogic == null ? null : coreLogic.workerListSnapshot();
		// This and the other list getters never return null. Nodes without core logic get an empty
		// list.
		return workers != null ? workers : Collections.emptyList();
	}

	public List<GridStandbyCoreController> standbyListSnapshot() {
		List<GridStandbyCoreController> cores = coreLogic == null ? null : coreLogic.standbyListSnapshot();
		return cores != null ? cores : Collections.emptyList();
	}

	public GridStandbyCoreController getCoreController(long id) {
		return coreLogic == null ? null : coreLogic.getCoreController(id);
	}

	public boolean isCoreOnline(long id) {
		return coreLogic != null && coreLogic.isCoreOnline(id);
	}

	public GridSummaryStatusAdto getSummaryStatus() {
		GridSummaryStatusAdto status = coreLogic == null ? null : coreLogic.getSummaryStatus();
		if (status == null) {
			status = new GridSummaryStatusAdto();
			// The default status carries only the node type.
			status.nodeType = nodeType;
		}
		return status;
	}

	public List<GridWorkerStatusAdto> getWorkerStatus(boolean canViewConfig, boolean canDelete) {
		List<GridWorkerStatusAdto> status = coreLogic == null ? null : coreLogic.getWorkerStatus(canViewConfig, canDelete);
		return status != null ? status : Collections.emptyList();
	}

	public GridWorkerStatusAdto getWorkerStatus(long id, boolean canViewConfig, boolean canDelete) {
		return coreLogic == null ? null : coreLogic.getWorkerStatus(id, canViewConfig, canDelete);
	}

	public List<GridCoreStatusAdto> getCoreStatus(boolean canViewConfig, boolean canEditConfig) {
		List<GridCoreStatusAdto> status = coreLogic == null ? null : coreLogic.getCoreStatus(canViewConfig, canEditConfig);
		return status != null ? status : Collections.emptyList();
	}

	public List<GridCore> getCores() {
		List<GridCore> cores = coreLogic == null ? null : coreLogic.getCores();
		return cores != null ? cores : Collections.emptyList();
	}

	public boolean updateGridWorker(long id, GridWorkerAdto data, AuditSession auditSession) {
		return coreLogic != null && coreLogic.updateGridWorker(id, data, auditSession);
	}

	public void handleLocalCoreUpdate(GridCoreAdto data) throws IOException {
		if (coreLogic != null) {
			coreLogic.handleLocalCoreUpdate(data);
		}
	}

	public void recalculateWsAddressesAndSendToWorkers() {
		if (coreLogic != null) {
			coreLogic.recalculateWsAddressesAndSendToWorkers();
		}
	}

	public GridCoreVerifyConnectResult canConnectToWsAddress(String wsAddress, long targetId) {
		return coreLogic == null ? GridCoreVerifyConnectResult.FAILURE : coreLogic.canConnectToWsAddress(wsAddress, targetId);
	}

	public GridWorkerConfigResult testCoreConnection(String coreWsUri, String password) {
		if (coreLogic == null) {
			return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.FAILURE, "This node is not a core node");
		}
		return coreLogic.testCoreConnection(coreWsUri, password);
	}

	public void redirectConfig(String path) throws IOException, GridActiveCoreLogic.RedirectConfigException {
		if (coreLogic != null) {
			coreLogic.redirectConfig(path);
		}
	}

	/**
	 * The grid settings were saved: their values go to the settings file (a changed node type or
	 * password needs a restart), and workers hear of a changed database host.
	 */
	public void notifyGridSettingsUpdated() throws IOException {
		if (coreLogic != null) {
			coreLogic.syncCoreInitSettings();
			coreLogic.notifyGridSettingsUpdated();
		}
	}

	public void broadcastFileSpaceConfigChange() {
		if (coreLogic != null) {
			coreLogic.broadcastFileSpaceConfigChange();
		}
	}

	/**
	 * Sum of the download limits of the workers that download.
	 */
	public long calculateDownloadLimit() {
		return coreLogic == null ? 0 : coreLogic.calculateDownloadLimit();
	}

	/**
	 * Makes a new core record, named after its host, and returns it.
	 */
	public GridCore createNewCoreEntity(String name, boolean primary) {
		// The record is committed before it is returned. If save throws, the context closes
		// without a commit.
		try (PssHibernateThreadContext ctxt = getContext()) {
			GridCore core = new GridCore(name, primary, null, null);
			ctxt.db.gridCore.save(core);
			ctxt.commit();
			return core;
		}
	}

	/**
	 * Writes this core's id and primary flag to its properties file, beside the settings file.
	 */
	public void writeCoreSettingsFile(long id, boolean primary) throws IOException {
		File file = GridCoreProperties.getConfigFileFrom(OsUtil.getNonRedirectedAppConfigDir());
		GridCoreProperties properties = new GridCoreProperties(file);
		properties.setId(id);
		properties.setPrimary(primary);
		// The properties are saved before core logic is given them. If the save throws, core logic
		// keeps its previous properties.
		properties.save();
		if (coreLogic != null) {
			coreLogic.setCoreProperties(properties);
		}
	}

	// ------------------------------------------------------------------ authentication

	public String getGridAuthHeader() {
		return gridAuthHeader;
	}

	public void setGridAuthHeader(String gridAuthHeader) {
		this.gridAuthHeader = gridAuthHeader;
	}

	/**
	 * True for the header of a request from another node of the grid: this node's own grid header
	 * (which its core gave it, or which it made as the core), or the header of the active core
	 * when this core is in standby.
	 */
	public boolean isValidGridAuthHeader(String auth) {
		if (auth == null) {
			return false;
		}
		// The volatile field is read once, so a concurrent setGridAuthHeader cannot change the
		// value between the null check and the compare.
		String own = gridAuthHeader;
		// MessageDigest.isEqual does not stop at the first differing byte, so the compare takes
		// the same time wherever the values differ.
		if (own != null && MessageDigest.isEqual(own.getBytes(StandardCharsets.UTF_8), auth.getBytes(StandardCharsets.UTF_8))) {
			return true;
		}
		// Only a core in standby has an active core's header to accept besides its own.
		return coreLogic != null && coreLogic.isValidActiveAuthHeader(auth);
	}

	/**
	 * The value of {@link #WEBSOCKET_AUTH_HEADER} for a grid password (an unset one counts as the
	 * default password).
	 */
	static String makeWebsocketAuthValue(String password) {
		// This is HTTP Basic with user "grid". For example, password "abc" gives "grid:abc", which
		// becomes "Basic Z3JpZDphYmM=". An empty password becomes the default one, so both ends
		// build the same header.
		String value = "grid:" + StringUtil.defaultIfEmpty(password, DEFAULT_PASSWORD);
		return "Basic " + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The upgrade request with which a node opens the grid websocket of a core.
	 */
	public static ClientUpgradeRequest makeWebsocketUpgradeRequest(String password) {
		ClientUpgradeRequest request = new ClientUpgradeRequest();
		request.setHeader(WEBSOCKET_AUTH_HEADER, makeWebsocketAuthValue(password));
		return request;
	}

	/**
	 * The form in which devices are given a password they check: the hex SHA-256 of its UTF-8
	 * bytes (a null password counts as empty).
	 */
	public static String encryptWgPassword(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The result is always 64 lowercase hex characters.
			return Hex.encodeHexString(digest.digest(StringUtil.trimToEmpty(password).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ boundary service

	/**
	 * Restarts the boundary services of the grid by dropping their connections: each is started
	 * again by its owner and reads the changed settings.
	 */
	public void restartBoundaryServices(String reason) {
		LOG.info("Restarting boundary services: %s", reason);
		// The loop walks a snapshot, so workers that drop out while being released do not disturb
		// the iteration.
		for (GridWorkerController worker : workerListSnapshot()) {
			if (worker.isBoundaryService()) {
				worker.release(reason, true);
			}
		}
	}

	/**
	 * The key under which the boundary service's own requests run (made when first asked, and not
	 * stored).
	 */
	public synchronized ApiKey getBoundaryServiceApiKey() {
		if (boundaryServiceApiKey == null) {
			boundaryServiceApiKey = new ApiKey("boundary-service", ApiKeyRole.SUPER_AGENT, null, null, null, false);
		}
		return boundaryServiceApiKey;
	}

	public DeviceSessionRegistry getDeviceSessionRegistry() {
		return deviceSessionRegistry;
	}

	/**
	 * The did of the device that a boundary service registers: a vehicle by its serial number or
	 * name, a body worn camera by its serial number. Null when none is known.
	 */
	public String reconcileBoundaryDeviceToDid(BoundaryRegisterDeviceType type, String serialNumber, String deviceName) {
		// Only vehicles are matched by device name as well; for other types deviceName is not
		// used.
		if (type == BoundaryRegisterDeviceType.VEHICLE) {
			return logic.deviceLogic().reconcileVehicleToDid(serialNumber, deviceName);
		}
		for (DeviceController dc : logic.deviceLogic().findControllersForSerial(serialNumber)) {
			// The first controller that has not been forgotten wins. The result is null when there
			// is none or all of them are forgotten.
			if (!dc.isForgotten()) {
				return dc.getDid();
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ requests and media

	public GridMediaSessionRequestManager getMediaSessionRequestHandler() {
		return mediaSessionRequestManager;
	}

	public GridDownloadRequestManager getDownloadRequestHandler() {
		return downloadRequestManager;
	}

	/**
	 * Where streams of device uploads are matched to their downloads: a worker passes them to its
	 * core, a core keeps its own.
	 */
	public DownloadRequestRegistry getDownloadRequestRegistry() {
		if (workerLogic != null) {
			return workerLogic.getWorkerDownloadRequestRegistry();
		}
		return logic.getDownloadManager().getCoreDownloadRequestRegistry();
	}

	public DeviceStatusControlLockManager getDeviceStatusControlLockManager() {
		return deviceStatusControlLockManager;
	}

	public ReadableMediaResourceStore getReadableMediaResourceStore() {
		return workerLogic != null ? workerLogic.getReadableMediaResourceStore() : logic.getMediaResourceStore();
	}

	/**
	 * Sets up the media session cookie of a setup token: a worker asks its core, a core answers
	 * itself. The callback gets a response without a cookie when the token is not valid.
	 */
	public void createMediaSessionCookie(String setupToken, boolean crossOrigin, boolean https, Consumer<MediaSessionCookieSetupRespMsg> callback) {
		// A worker without a cookie setup manager falls through and answers locally.
		if (workerLogic != null && workerLogic.getWorkerMediaCookieSetupManager() != null) {
			workerLogic.getWorkerMediaCookieSetupManager().createMediaSessionCookie(setupToken, crossOrigin, https, callback);
			return;
		}
		MediaSessionCookieSetupRespMsg response = new MediaSessionCookieSetupRespMsg();
		MediaSource source = MediaSource.fromCookieSetupToken(setupToken);
		// An invalid token still gets a callback, with the cookie and origin left null. The local
		// path calls back on the caller's thread.
		if (source != null) {
			response.cookie = source.getMediaSessionCookieValue(crossOrigin, https);
			response.origin = source.getOrigin();
		}
		callback.accept(response);
	}

	public HostHeaders calculateHostHeaders() {
		return workerLogic == null ? null : workerLogic.calculateHostHeaders();
	}

	// ------------------------------------------------------------------ worker

	public WorkerConfig getWorkerConfig() {
		return workerLogic == null ? null : workerLogic.getWorkerConfig();
	}

	public WorkerLicenceState getWorkerInitialLicenceState() {
		return workerLogic == null ? null : workerLogic.getWorkerInitialLicenceState();
	}

	public GridWorkerKeyEncryptor getWorkerKeyEncryptor() {
		return workerLogic == null ? null : workerLogic.getKeyEncryptor();
	}

	public WorkerKeepAliveMsg getWorkerKeepAliveMessage() {
		// Unlike the other worker getters, this builds a message on any node type.
		return new WorkerKeepAliveMsg(logic.getLiveStatsTracker().buildWorkerReport());
	}

	public void notifyNewVideoFile(VideoFile video) {
		if (workerLogic != null) {
			workerLogic.notifyNewVideoFile(video);
		}
	}

	public void updateExportJobOnCore(ExportJob job) {
		if (workerLogic != null) {
			workerLogic.updateExportJobOnCore(job);
		}
	}

	public void updateClipExportTrackingStatusOnCore(ExportJob job, long clipId, TrackedExportStatus trackedExportStatus) {
		if (workerLogic != null) {
			workerLogic.updateClipExportTrackingStatusOnCore(job, clipId, trackedExportStatus);
		}
	}

	/**
	 * A worker's file locks are held by its core.
	 */
	public FileLockHolder obtainLockHolder(FileSpaceObject obj, FileStorageLogic.LockMode lockMode) throws FileStoreLockException {
		if (workerLogic == null) {
			// A core holds its own locks, so calling this on one is a misuse.
			throw new IllegalStateException("Only a worker obtains its file locks from the core");
		}
		return workerLogic.obtainLockHolder(obj, lockMode);
	}

	/**
	 * A worker reaches the core's files through the core's web server.
	 */
	public boolean useGridFs() {
		return isWorker();
	}

	public boolean isCoreUsingEncryptedFileStorageKeys() {
		WorkerConfig config = getWorkerConfig();
		// This is false on a core, which has no worker configuration.
		return config != null && config.fileStorageUsesEncryptedKeys;
	}

	public boolean isExportHardwareAccelerateConfigured() {
		return workerLogic != null && workerLogic.isExportHardwareAccelerateConfigured();
	}

	public int getExportRunnerCount() {
		return workerLogic == null ? 0 : workerLogic.getExportRunnerCount();
	}

	public boolean isGridWorkerSmsNotificationsEnabled() {
		WorkerConfig config = getWorkerConfig();
		return config != null && config.smsNotificationsEnabled;
	}

	public boolean isGridWorkerEmailNotificationsEnabled() {
		WorkerConfig config = getWorkerConfig();
		return config != null && config.emailNotificationsEnabled;
	}

	public boolean isGridWorkerHttpNotificationsEnabled() {
		WorkerConfig config = getWorkerConfig();
		return config != null && config.httpNotificationsEnabled;
	}
}
