/*
 * Represents one connected grid worker or boundary service on the core side, translating between
 * its web socket messages and the core's logic services. The constructor sets an initial state
 * from the hello message. accept then loads or creates the persistent worker record, registers
 * listeners and replies with configuration, and ready turns the worker's enabled roles into media
 * and download registrations plus export and import runner proxies. While running, incoming
 * messages are routed to download pipes, runner proxies, file locks and request callbacks held in
 * per-connection maps, and outgoing commands are sent only while the controller is not released.
 * shuttingDown and release undo the registrations; release also closes the socket, abandons
 * downloads, hands back runners and closes locks, and takes effect once.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.export.ExportJobCategory;
import com.albenex.pss.manager.logic.export.HardwareAccelerationError;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFileRef;
import com.albenex.pss.manager.logic.filestore.FileLockHolder;
import com.albenex.pss.manager.logic.grid.dto.BoundaryHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckCoreGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToCoreVerifyMsg;
import com.albenex.pss.manager.logic.grid.dto.CoreListUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadPauseReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadResumeReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadStopReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockRespMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryRespMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.logic.grid.dto.SimpleGridReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusRespMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobReq;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobResp;
import com.albenex.pss.manager.logic.grid.dto.VdsStatusMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CoreDownloadRequestRegistry;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.GridWorkerHardwareAccelerationConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RemoteDownloadPipeContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.mediaserver.ReadableMediaResourceStore;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class GridWorkerController implements Comparable<GridWorkerController>, ReadableMediaResourceStore.MediaResourceStoreSessionListener {

	/**
	 * Delay between attempts to delete a dead download's file in tryDelete; attempts repeat at
	 * this interval until one succeeds.
	 */
	private static final long FILE_DELETE_RETRY_SECS = 10;
	/**
	 * Annotation configs longer than this many characters (15,990,000) are left out of media query
	 * replies; the reply is still sent with only its id.
	 */
	private static final int MAX_ANNOTATION_LENGTH = 15_990_000;
	private static final Log LOG = Log.makeLog();

	/**
	 * The first message from the worker; it supplies the id, name fallback, version and prior
	 * behaviour until a GridWorker record is loaded.
	 */
	private final WorkerHelloMsg helloMsg;
	/**
	 * Null until accept or the non-starting branch of accept loads it; ready,
	 * createWorkerBehaviourConfig and getAuditDescription dereference it.
	 */
	private GridWorker worker;
	private final Logic logic;
	private final GridLogic gridLogic;
	private final GridActiveCoreLogic activeCoreLogic;
	private final ScheduledExecutorService executor;
	private final GridCoreWebSocket webSocket;
	private String baseMediaUri;
	private String baseDownloadUri;
	private String gridWebUri;
	/**
	 * Set once under stateMutex by release; every outgoing send and async callback checks it so
	 * nothing is sent after the socket is closed.
	 */
	private boolean released;
	private int mediaFramesProcessed;
	/**
	 * Download pipes this worker is currently serving, keyed by the pipe id the worker chose;
	 * filled in findDownloadRequest and drained by completion, abandonment or release.
	 */
	private final Map<Long, PipeController> pipeControllersById = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Position in this list equals the runner index sent to the worker, because ready numbers
	 * runners in the order it adds them; exportProgress and exportFinished look proxies up by that
	 * index.
	 */
	private final ArrayList<WorkerProxyExportRunner> exportRunners = new ArrayList<>();
	/**
	 * Locks held on the worker's behalf, keyed by the request id of the FileLockReqMsg that
	 * obtained them; release closes any still open.
	 */
	private final Map<Long, FileLockHolder> fileLocksById = Collections.synchronizedMap(new HashMap<>());
	private GridWorkerState state;
	private String stateMessage;
	private final Object stateMutex = new Object();
	/**
	 * Source of ids for requests sent by sendRequest; incrementAndGet means the first id handed
	 * out is 2.
	 */
	private final AtomicInteger nextRequestId = new AtomicInteger(1);
	/**
	 * Callbacks waiting for a CHECK_FILE_SPACES reply, keyed by request id and removed when the
	 * reply arrives.
	 */
	private final Map<Integer, Consumer<List<FileSpaceAdto>>> checkFileSpaceResponseHandler = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Callbacks waiting for a CHECK_CORE_GRID_WEB_URI reply, keyed the same way as the file space
	 * handlers.
	 */
	private final Map<Integer, Consumer<String>> checkGridCoreResponseHandler = Collections.synchronizedMap(new HashMap<>());
	private final PssServerListener.DynamicLicenceStateListener licenceChangeListener;
	private VdsListener vdsListener;
	private final String workerVersion;
	/**
	 * False only when the worker uses affinity and this core is not among its cores; such a worker
	 * goes to STANDBY in ready and is sent an inactive behaviour config.
	 */
	private boolean workerHasAffinityWithThisCore;
	/**
	 * Holds the random verification file between verifyAndApplyConversionToCore and the worker's
	 * reply, which deletes it.
	 */
	private File convertToCoreVerificationFile;
	private boolean usingHardwareAcceleration;
	private HardwareAccelerationError hardwareAccelerationError;
	/**
	 * Pre-filled by the constructor with an empty list for every category, so lookups by category
	 * never return null.
	 */
	private final HashMap<ImportTaskCategory, List<WorkerProxyImportRunner>> importRunners = new HashMap<>();
	private final boolean isBoundaryService;

	public GridWorkerController(WorkerHelloMsg helloMsg, Logic logic, GridLogic gridLogic, GridActiveCoreLogic activeCoreLogic, ScheduledExecutorService executor, GridCoreWebSocket workerSocket, boolean isBoundaryService) {
		this.helloMsg = helloMsg;
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.activeCoreLogic = activeCoreLogic;
		this.executor = executor;
		webSocket = workerSocket;
		workerVersion = helloMsg.version;
		this.isBoundaryService = isBoundaryService;
		// A version mismatch puts the worker in WRONG_VERSION unless the init settings skip the
		// check or this is a boundary service; accept then skips the registration path, which runs
		// only from STARTING.
		if (!StringUtil.areEqual(helloMsg.version, Version.getVdsReportedVersion()) && !logic.getInitSettings().isGridSkipVersionCheck() && !isBoundaryService) {
			state = GridWorkerState.WRONG_VERSION;
		} else {
			state = GridWorkerState.STARTING;
		}
		licenceChangeListener = new GridLicenceStateListener(logic.licenceLogic(), webSocket);
		// Only boundary services forward VDS status, so only they get a listener; accept registers
		// it.
		if (isBoundaryService) {
			vdsListener = createVdsListener();
		}
		for (ImportTaskCategory category : ImportTaskCategory.values()) {
			importRunners.put(category, new ArrayList<>());
		}
	}

	/**
	 * Prefers the loaded record's id, then the id the worker reported; null for a brand-new worker
	 * before accept has saved it.
	 */
	public Long getId() {
		if (worker != null) {
			return worker.getId();
		}
		if (helloMsg.workerId != null) {
			return helloMsg.workerId;
		}
		return null;
	}

	/**
	 * Falls back from the record name to the name in the worker's reported behaviour, then to its
	 * hostname, and finally to "?" when the hostname is empty.
	 */
	public String getWorkerName() {
		if (worker != null) {
			return worker.getName();
		}
		if (helloMsg.existingBehaviour != null && !StringUtil.isEmpty(helloMsg.existingBehaviour.workerName)) {
			return helloMsg.existingBehaviour.workerName;
		}
		return StringUtil.defaultIfEmpty(helloMsg.hostname, "?");
	}

	/**
	 * Runs the full registration only from STARTING; a worker already rejected (for example
	 * WRONG_VERSION) just has its record loaded read-only, with no listeners and no config reply.
	 */
	public void accept(WorkerConfig c) {
		if (state == GridWorkerState.STARTING) {
			Long oldId = getId();
			// A boundary service gets an in-memory record that is never saved, which is why its id
			// is left out of status and behaviour messages.
			if (isBoundaryService) {
				worker = createGridWorker(helloMsg);
				worker.setName("Boundary service");
				worker.setEnabled(true);
				workerHasAffinityWithThisCore = true;
			} else {
				try (PssHibernateThreadContext ctxt = logic.getContext()) {
					if (helloMsg.workerId == null) {
						worker = createGridWorker(helloMsg);
						ctxt.db.gridWorker.save(worker);
					} else {
						worker = ctxt.db.gridWorker.find(helloMsg.workerId);
						if (worker == null) {
							LOG.info("Grid worker ID %s not recognised by core, creating a new GridWorker %s", helloMsg.workerId, helloMsg.hostname);
							worker = createGridWorker(helloMsg);
							ctxt.db.gridWorker.save(worker);
						} else {
							worker.setLastConnectionTimestamp(DateUtil.getInstantMs());
						}
					}
					// Computed inside the same context so the worker's core list is read while the
					// record is attached.
					workerHasAffinityWithThisCore = computeIfWorkerHasAffinityWithThisCore();
					ctxt.commit();
				}
			}
			// When the record id differs from the id reported in the hello message (new or
			// replaced record), the active core logic is told so it can re-key this controller.
			if (!ObjectUtil.areEqual(oldId, getId()) && !isBoundaryService) {
				activeCoreLogic.workerIdChanged(this, oldId);
			}
			// The licence check only downgrades a worker still in STARTING, so a state set earlier
			// is kept.
			if (!c.licensed && state == GridWorkerState.STARTING) {
				state = GridWorkerState.NOT_LICENSED;
			}
			logic.addServerListener(licenceChangeListener);
			if (vdsListener != null) {
				logic.getVdsClient().addVdsListener(vdsListener);
			}
			WorkerConfig msgConfig;
			// The config is cloned before overriding dbHost so the shared WorkerConfig passed in
			// is not changed for other workers.
			if (isLocalBoundaryService()) {
				// a local boundary service is given this core's own DB host
				msgConfig = c.clone();
				msgConfig.dbHost = logic.getInitSettings().getDbHost();
			} else {
				msgConfig = c;
			}
			// The reply bundles connection config, the role settings from
			// createWorkerBehaviourConfig, licence state, the boundary flag and the VDS monitor
			// state.
			webSocket.accept(
					msgConfig,
					createWorkerBehaviourConfig(worker),
					logic.licenceLogic().getWorkerLicenceState(),
					isBoundaryService(),
					logic.getVdsClient().getStatusMonitor().getState());
		} else {
			if (helloMsg.workerId != null) {
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					worker = ctxt.db.gridWorker.find(helloMsg.workerId);
				}
			}
		}
	}

	/**
	 * Builds default settings for a worker that has no record. Counts scale with reported CPU
	 * cores: with 8 cores, codecServers = (8+1)/2 = 4 and exportRunners = (8+3)/4 = 2; a core
	 * count of 0 or less is raised to 1, giving 1 and 1. Roles start disabled unless the worker
	 * reports earlier behaviour.
	 */
	private GridWorker createGridWorker(WorkerHelloMsg helloMsg) {
		VdsSettings vdsSettings = logic.getSettings().vdsSettings();
		WebServerConfig webServerConfig = vdsSettings.getWebServerConfig();

		ServerAddress webPublicAddress = webServerConfig.getWebPublicAddressOrFallback().parse();
		// Both URLs reuse the worker's hostname with the port and SSL flag of the core's own
		// public web and device addresses.
		String webUrl = WebServerConfig.getWebUri(helloMsg.hostname, webPublicAddress.port, webPublicAddress.useSsl);

		ServerAddress devicePublicAddress = webServerConfig.getDevicePublicAddressOrFallback().parse();
		String deviceUrl = WebServerConfig.getWebUri(helloMsg.hostname, devicePublicAddress.port, devicePublicAddress.useSsl);

		int coreCount = Math.max(1, helloMsg.coreCount);
		int codecServers = Math.max(1, (coreCount + 1) / 2);
		long downloadLimit = 1_000_000_000L;
		int exportRunners = Math.max(1, (coreCount + 3) / 4);
		int ccUploadRunners = 1;

		// The stripped copy is used only to test for emptiness; the addresses below are formatted
		// from the unstripped URLs.
		String strippedWebUrl = webUrl;
		while (strippedWebUrl.endsWith("/")) {
			strippedWebUrl = strippedWebUrl.substring(0, strippedWebUrl.length() - 1);
		}

		// Defaults for a new worker
		boolean enabled = false;
		boolean media = false;
		boolean download = false;
		boolean export = false;
		String mediaAddress, downloadAddress;

		if (!StringUtil.isEmpty(strippedWebUrl)) {
			mediaAddress = String.format("%s/media", webUrl);
			downloadAddress = String.format("%s/api-upload/agent-async", deviceUrl);
		} else {
			mediaAddress = "";
			downloadAddress = "";
		}

		WorkerBehaviourConfig existingBehaviour = helloMsg.existingBehaviour;
		if (existingBehaviour != null) {
			// The worker reported the behaviour it had before; restore those settings.
			enabled = logic.getSettings().getGridCoreSettings().enableLegacyWorkers && (existingBehaviour.isMedia || existingBehaviour.isDownload || existingBehaviour.exportRunners > 0);
			if (!StringUtil.isEmpty(existingBehaviour.workerGridWebUri)) {
				webUrl = existingBehaviour.workerGridWebUri;
			}

			if (existingBehaviour.isMedia) {
				media = true;
				if (!StringUtil.isEmpty(existingBehaviour.mediaAddress)) {
					mediaAddress = existingBehaviour.mediaAddress;
				}
				// A reported codec server count of zero or less keeps the computed default.
				if (existingBehaviour.codecServers > 0) {
					codecServers = existingBehaviour.codecServers;
				}
			}

			if (existingBehaviour.isDownload) {
				download = true;
				if (!StringUtil.isEmpty(existingBehaviour.baseDownloadAddress)) {
					downloadAddress = existingBehaviour.baseDownloadAddress;
				}
			}

			if (existingBehaviour.exportRunners > 0) {
				export = true;
				exportRunners = existingBehaviour.exportRunners;
			}
		}

		// getWorkerName here still sees no record (worker is null or was not found), so the name
		// comes from the hello message.
		return new GridWorker(getWorkerName(), enabled, webUrl, media, mediaAddress, codecServers, download, downloadAddress, downloadLimit, export, exportRunners, GridWorkerHardwareAccelerationConfig.DISABLED, ccUploadRunners);
	}

	/**
	 * Without affinity the worker may serve any core; with it, this core's id must appear in the
	 * worker's core list.
	 */
	private boolean computeIfWorkerHasAffinityWithThisCore() {
		if (worker.isUseAffinity()) {
			long ourCoreId = gridLogic.getCoreId();
			return worker.getCores().stream().anyMatch(gm -> gm.getId() == ourCoreId);
		}
		return true;
	}

	private VdsListener createVdsListener() {
		return new VdsListener() {

			@Override
			public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {
				// Status is forwarded only while READY, so a starting, frozen or disconnected
				// boundary service gets no updates.
				if (state != GridWorkerState.READY) {
					return;
				}
				VdsStatusMsg msg = new VdsStatusMsg();
				msg.vdsStatus = newStatus;
				msg.isIsolated = newStatus.isIsolated();
				webSocket.sendJson(GridMessageType.VDS_STATUS, msg);
			}

			@Override
			public void vdsShutdown() {
			}
		};
	}

	/**
	 * Stops the worker taking new work without closing the connection: state becomes STOPPING
	 * unless already DISCONNECTED, and listeners and request handler registrations are removed. It
	 * does not set released, so release can still run afterwards.
	 */
	public void shuttingDown() {
		synchronized (stateMutex) {
			if (state != GridWorkerState.DISCONNECTED) {
				state = GridWorkerState.STOPPING;
			}
		}
		logic.removeServerListener(licenceChangeListener);
		if (vdsListener != null) {
			logic.getVdsClient().removeVdsListener(vdsListener);
		}
		logic.gridLogic().getMediaSessionRequestHandler().removeGridWorker(this, baseMediaUri);
		logic.gridLogic().getDownloadRequestHandler().removeGridWorker(this, baseDownloadUri);
		logic.getMediaResourceStore().removeSessionListener(this);
	}

	/**
	 * Tears the connection down once; later calls return at the released check. The flag and
	 * DISCONNECTED state are set under stateMutex before any cleanup, so concurrent senders stop
	 * as soon as possible.
	 */
	public void release(String reason, boolean audit) {
		synchronized (stateMutex) {
			if (released) {
				return;
			}
			released = true;
			state = GridWorkerState.DISCONNECTED;
		}
		logic.removeServerListener(licenceChangeListener);
		if (vdsListener != null) {
			logic.getVdsClient().removeVdsListener(vdsListener);
		}
		logic.gridLogic().getMediaSessionRequestHandler().removeGridWorker(this, baseMediaUri);
		logic.gridLogic().getDownloadRequestHandler().removeGridWorker(this, baseDownloadUri);
		logic.getMediaResourceStore().removeSessionListener(this);
		webSocket.close(reason);
		ReplicatableVersionNumber.updateWorkerAllocationInfo(this, null, null);
		// Each active pipe's exclusive file is deleted off this thread, and only after deletion
		// succeeds is the pipe told it stopped because of a dead worker.
		synchronized (pipeControllersById) {
			for (long id : pipeControllersById.keySet()) {
				PipeController pipe = pipeControllersById.get(id);
				ExclusiveFileStoreFileRef ref = pipe.getTask().getFileToken();
				ExclusiveFileStoreFile file = logic.fileStorageLogic().resolveExclusive(ref);
				executor.execute(() -> tryDelete(file, () -> pipe.pipeStopped(DownloadStatus.AbandonCause.DeadWorker)));
			}
			pipeControllersById.clear();
		}
		// Each runner proxy is returned to export logic with the executor before the list is
		// cleared.
		synchronized (exportRunners) {
			for (WorkerProxyExportRunner runner : exportRunners) {
				logic.exportLogic().exportRunnerGone(runner, executor);
			}
			exportRunners.clear();
		}
		if (PssOptionalFeature.hasAssetImport()) {
			synchronized (importRunners) {
				for (ImportTaskCategory category : ImportTaskCategory.values()) {
					List<WorkerProxyImportRunner> runners = importRunners.get(category);
					for (WorkerProxyImportRunner runner : runners) {
						logic.importLogic().taskRunnerGone(runner, executor);
					}
					runners.clear();
				}
			}
		}
		synchronized (fileLocksById) {
			for (FileLockHolder holder : fileLocksById.values()) {
				holder.close();
			}
			fileLocksById.clear();
		}
		// A worker that contributed download capacity triggers a download config change so the
		// capacity is recalculated without it.
		if (worker != null && worker.isDownload() && worker.getDownloadLimit() > 0) {
			downloadLimitChange();
		}
		if (audit) {
			logic.auditLogic().logAudit(
					AuditEntryBuilder.createWithSystemSession(),
					AuditTemplateType.GRID_WORKER_DISCONNECT,
					reason,
					getAuditDescription());
		}
	}

	/**
	 * Uses the default when the address is null and ensures one trailing slash, for example
	 * "/media" becomes "/media/"; an empty string becomes "/".
	 */
	private String sanitize(String in, String defaultUri) {
		String uri = in;
		if (uri == null) {
			uri = defaultUri;
		}
		if (!uri.endsWith("/")) {
			uri = uri + "/";
		}
		return uri;
	}

	private String sanitizeGridWebUri(String uri) {
		if (uri.endsWith("/")) {
			return uri.substring(0, uri.length() - 1);
		}
		return uri;
	}

	/**
	 * Moves a STARTING worker to DISABLED, READY or STANDBY and, only when READY, registers its
	 * roles. It relies on accept having set worker, since the web URI and audit steps below use it
	 * whatever the state.
	 */
	public void ready(WorkerReadyMsg readyMsg) {
		boolean useWorker;
		synchronized (stateMutex) {
			// A local boundary service is set to READY whatever its previous state, including
			// WRONG_VERSION or NOT_LICENSED.
			if (isLocalBoundaryService()) {
				// A local boundary service is always ready; let it know it is connected.
				state = GridWorkerState.READY;
				gridLogic.coreLogic().getBoundaryService().localServiceConnected();
			} else if (state == GridWorkerState.STARTING) {
				if (!worker.isEnabled() && !isBoundaryService) {
					state = GridWorkerState.DISABLED;
				} else {
					state = workerHasAffinityWithThisCore ? GridWorkerState.READY : GridWorkerState.STANDBY;
				}
			}
			// Captured inside the lock so the registrations below act on one consistent decision
			// even if the state changes afterwards.
			useWorker = state == GridWorkerState.READY;
		}
		if (useWorker && worker.isMedia()) {
			baseMediaUri = sanitize(worker.getMediaAddress(), GridMediaSessionRequestManager.DEFAULT_BASE_MEDIA_URI);
			logic.gridLogic().getMediaSessionRequestHandler().addGridWorker(this, baseMediaUri);
			logic.getMediaResourceStore().addSessionListener(this);
		}
		if (useWorker && worker.isDownload()) {
			baseDownloadUri = sanitize(worker.getDownloadAddress(), "/api-upload/agent-async/");
			logic.gridLogic().getDownloadRequestHandler().addGridWorker(this, baseDownloadUri);
			if (worker.getDownloadLimit() > 0) {
				downloadLimitChange();
			}
		}
		// Normal export runners take indices 0 to n-1 and evidence upload runners continue from n,
		// matching their positions in exportRunners. With 2 export and 1 upload runner the indices
		// are 0, 1 and 2.
		int exportWorkerIndex = 0;
		if (useWorker && worker.isExport()) {
			// Hardware acceleration is recorded only for export workers; an error is logged by
			// type and kept for status reports.
			if (readyMsg.usingHwAccel) {
				usingHardwareAcceleration = true;
			} else if (readyMsg.errorHwAccel != null){
				hardwareAccelerationError = readyMsg.errorHwAccel;
				switch (hardwareAccelerationError.type) {
					case UNSUPPORTED:
						LOG.warn("Grid worker %s is not using hardware acceleration because the system does not support it.", getWorkerName());
						break;

					case NOT_ENOUGH_SESSIONS:
						LOG.warn("Grid worker %s supports hardware acceleration, but the system does not support the required number of simultaneous export runners", getWorkerName());
						break;
				}
			}
			if (worker.isExport()) {
				for (int i = 0; i < worker.getExportRunners(); i++) {
					WorkerProxyExportRunner exportRunner = new WorkerProxyExportRunner(this, ExportJobCategory.NORMAL, exportWorkerIndex++, usingHardwareAcceleration);
					exportRunners.add(exportRunner);
					logic.exportLogic().addExportRunner(exportRunner);
				}
			}
		}
		if (useWorker && worker.getCcUpload()) {
			for (int i = 0; i < worker.getCcUploadRunners(); i++) {
				WorkerProxyExportRunner exportRunner = new WorkerProxyExportRunner(this, ExportJobCategory.EVIDENCE_UPLOAD, exportWorkerIndex++, usingHardwareAcceleration);
				exportRunners.add(exportRunner);
				logic.exportLogic().addExportRunner(exportRunner);
			}
		}
		if (useWorker && worker.isImporter() && PssOptionalFeature.hasAssetImport()) {
			for (ImportTaskCategory category : ImportTaskCategory.values()) {
				// Import runner indices restart at 0 in each category, matching positions in that
				// category's list for importTaskFinished.
				for (int i = 0; i < worker.getImportRunners(category); ++i) {
					WorkerProxyImportRunner importRunner = new WorkerProxyImportRunner(this, i, category);
					importRunners.get(category).add(importRunner);
					logic.importLogic().addTaskRunner(importRunner);
				}
			}
		}
		if (worker.getWebUri() != null) {
			gridWebUri = sanitizeGridWebUri(worker.getWebUri());
		}
		logic.auditLogic().logAudit(
				AuditEntryBuilder.createWithSystemSession(),
				AuditTemplateType.GRID_WORKER_CONNECT,
				getAuditDescription());
	}

	/**
	 * Only toggles between READY and FROZEN; other states ignore the frozen flag. The active core
	 * logic is asked to re-check frozen workers on every status message, while the lock is held.
	 */
	public void setWorkerStatus(WorkerStatusMsg msg) {
		synchronized (stateMutex) {
			if (msg.frozen) {
				if (state == GridWorkerState.READY) {
					state = GridWorkerState.FROZEN;
				}
			} else {
				if (state == GridWorkerState.FROZEN) {
					state = GridWorkerState.READY;
				}
			}
			activeCoreLogic.checkForFrozenWorkers();
		}
	}

	void videoFileAdded(long videoId) {
		logic.videoLogic().videoFileAddedByGridDownloadWorker(videoId);
	}

	/**
	 * Orders controllers by display name, which can be a hostname or "?" before a record exists.
	 */
	@Override
	public int compareTo(GridWorkerController o) {
		return getWorkerName().compareTo(o.getWorkerName());
	}

	/**
	 * Worker-specific fields are filled only once a record exists; the id is omitted for boundary
	 * services because their record is never saved. Hardware acceleration details appear only when
	 * export acceleration is ENABLED in the config.
	 */
	public GridWorkerStatusAdto getWorkerStatus(boolean canViewConfig) {
		GridWorkerStatusAdto status = new GridWorkerStatusAdto();
		if (worker != null) {
			if (!isBoundaryService) {
				status.id = worker.getId();
			}
			if (worker.isDownload()) {
				status.downloadLimit = worker.getDownloadLimit();
			}
			if (worker.isExport() && worker.getExportHardwareAcceleration() == GridWorkerHardwareAccelerationConfig.ENABLED) {
				if (usingHardwareAcceleration) {
					status.usingHwAccel = true;
				} else if (hardwareAccelerationError != null){
					status.errorHwAccel = hardwareAccelerationError.type;
					status.errorHwAccelLog = hardwareAccelerationError.errorLog;
				}
			}
			status.canViewConfig = canViewConfig;
		}
		status.name = getWorkerName();
		status.state = state;
		status.stateMessage = stateMessage;
		status.mediaBaseUrl = baseMediaUri;
		status.mediaFramesProcessed = mediaFramesProcessed;
		status.downloadBaseUrl = baseDownloadUri;
		status.gridWebUrl = gridWebUri;
		status.activeDownloadCount = pipeControllersById.size();
		status.exportRunnerCount = exportRunners.size();
		status.activeExportCount = getActiveExportsCount();
		status.importProbeRunnerCount = importRunners.get(ImportTaskCategory.PROBE).size();
		status.activeImportProbeCount = getActiveImportCount(ImportTaskCategory.PROBE);
		status.importPipeRunnerCount = importRunners.get(ImportTaskCategory.PIPE).size();
		status.activeImportPipeCount = getActiveImportCount(ImportTaskCategory.PIPE);
		return status;
	}

	/**
	 * Iterates the list without holding its lock; the result is a snapshot count of busy proxies.
	 */
	public int getActiveExportsCount() {
		int count = 0;
		for (WorkerProxyExportRunner exportRunner : exportRunners) {
			if (exportRunner.isBusy()) {
				++count;
			}
		}
		return count;
	}

	public int getActiveImportCount(ImportTaskCategory category) {
		int count = 0;
		for (WorkerProxyImportRunner runner : importRunners.get(category)) {
			if (runner.isBusy()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Outside READY the worker still gets a reply carrying only the request id, which stands for
	 * no result. In READY the lookup is async and its reply is skipped if the controller was
	 * released meanwhile.
	 */
	public void processMediaResourceQuery(MediaQueryMsg msg) {
		MediaQueryRespMsg resp = new MediaQueryRespMsg();
		resp.id = msg.id;
		if (state != GridWorkerState.READY) {
			// respond with a null response
			webSocket.sendJson(GridMessageType.MEDIA_QUERY_RESP, resp);
		} else {
			logic.getMediaResourceStore().getAsync(msg.session, msg.resource, msg.annotation, ri -> {
				if (released) {
					return;
				}
				if (ri != null && ri.annotation != null && ri.annotation.annotationConfig != null && ri.annotation.annotationConfig.length() > MAX_ANNOTATION_LENGTH) {
					// annotation is too big, respond without the info
					LOG.info("Cannot send annotation to worker %s: too big (%s)", getWorkerName(), ri.annotation.annotationConfig.length());
				} else {
					resp.info = ri;
				}
				webSocket.sendJson(GridMessageType.MEDIA_QUERY_RESP, resp);
			});
		}
	}

	/**
	 * Registered in ready only for media workers; tells the worker a media session number has
	 * ended.
	 */
	@Override
	public void mediaSessionDestroyed(int sessionNumber) {
		if (!released) {
			webSocket.sendJson(GridMessageType.MEDIA_SESSION_GONE, sessionNumber);
		}
	}

	public void sendFileSpaceConfigChanged() {
		if (!released) {
			webSocket.sendJson(GridMessageType.FS_CONFIG_CHANGED, null);
		}
	}

	public void sendSettingsChanged(ConfigChangeMsg msg) {
		if (!released) {
			webSocket.sendJson(GridMessageType.SETTINGS_CHANGED, msg);
		}
	}

	/**
	 * Paused and progress events keep the pipe tracked; completed and abandoned events below
	 * remove it. Events for unknown pipe ids are ignored.
	 */
	public void downloadPaused(DownloadEventMsg msg) {
		PipeController controller = pipeControllersById.get(msg.pipeId);
		if (controller != null) {
			controller.pipePaused(msg.bytesReadFromStream, msg.pauseCause);
		}
	}

	public void downloadAbandoned(DownloadEventMsg msg) {
		PipeController controller = pipeControllersById.remove(msg.pipeId);
		if (controller != null) {
			controller.pipeStopped(msg.abandonCause);
		}
	}

	public void downloadCompleted(DownloadEventMsg msg) {
		PipeController controller = pipeControllersById.remove(msg.pipeId);
		if (controller != null) {
			controller.pipeCompleted(msg.state);
		}
	}

	public void downloadProgress(DownloadEventMsg msg) {
		PipeController controller = pipeControllersById.get(msg.pipeId);
		if (controller != null) {
			controller.pipeProgress(msg.bytesReadFromStream);
		}
	}

	/**
	 * Outside READY the reply carries only the request id. Otherwise the registry finds the
	 * pending request's pipe, and the reply depends on which controller owns the pipe's remote
	 * context, as the branches below show.
	 */
	public void findDownloadRequest(DownloadFindOrRegisterMsg msg) {
		DownloadFindOrRegisterRespMsg resp = new DownloadFindOrRegisterRespMsg();
		resp.requestId = msg.requestId;
		if (state != GridWorkerState.READY) {
			// respond with a null response
			webSocket.sendJson(GridMessageType.DOWNLOAD_REGISTER_RESP, resp);
		} else {
			CoreDownloadRequestRegistry registry = logic.getDownloadManager().getCoreDownloadRequestRegistry();
			registry.retrieveTaskAndRegisterPipe(msg.requestId, pipe -> {
				// the response depends on where the download pipe is registered
				if (pipe != null) {
					RemoteDownloadPipeContext context = pipe.getOrCreateRemoteContext(this, msg.pipeId);
					// No remote context means the core receives the file itself, so the uploader
					// is pointed at the core's agent-async path, with a slash added if the core
					// URL lacks one.
					if (context == null) {
						// The file is being downloaded to the core - direct the pipe to register to the core
						String coreUrl = activeCoreLogic.getCoreUrl();
						if (!StringUtil.isEmpty(coreUrl)) {
							if (!coreUrl.endsWith("/")) {
								coreUrl = coreUrl + "/";
							}
							resp.workerUrl = coreUrl + "api-upload/agent-async/";
						}
					} else if (ObjectUtil.areEqual(this, context.getWorker())) {
						// our worker is already registered for this pipe. Did *we* register it?
						resp.pipeId = context.getPipeId();
						// Only the exact pipe the worker asked about receives the task and is
						// tracked. If the worker registered pipe 5 and now asks as pipe 7, it gets
						// pipeId 5 back without a task.
						if (msg.pipeId == context.getPipeId()) {
							// yes, hand out the download task to the worker
							resp.task = pipe.getTask();
							pipeControllersById.put(msg.pipeId, pipe);
						}
						registry.removeRequest(msg.requestId);
					} else if (context.getWorker() != null) {
						// this worker is different to the intended worker, direct the uploader to the correct (different) worker
						resp.workerUrl = context.getGridWorkerWebUploadUrl();
					}
				}
				// The registry callback may run after release, so the send is guarded here as
				// well.
				if (!released) {
					webSocket.sendJson(GridMessageType.DOWNLOAD_REGISTER_RESP, resp);
				}
			});
		}
	}

	public void downloadPipeResume(long pipeId, String requestId) {
		DownloadResumeReqMsg req = new DownloadResumeReqMsg();
		req.pipeId = pipeId;
		req.requestId = requestId;
		if (!released) {
			webSocket.sendJson(GridMessageType.DOWNLOAD_RESUME_REQ, req);
		}
	}

	public void downloadPipePause(long pipeId, DownloadStatus.PauseCause cause) {
		DownloadPauseReqMsg req = new DownloadPauseReqMsg();
		req.pipeId = pipeId;
		req.cause = cause;
		if (!released) {
			webSocket.sendJson(GridMessageType.DOWNLOAD_PAUSE_REQ, req);
		}
	}

	public void downloadPipeStop(long pipeId, DownloadStatus.AbandonCause cause) {
		DownloadStopReqMsg req = new DownloadStopReqMsg();
		req.pipeId = pipeId;
		req.cause = cause;
		if (!released) {
			webSocket.sendJson(GridMessageType.DOWNLOAD_STOP_REQ, req);
		}
	}

	public String getGridDownloadServerUri() {
		return gridWebUri + "/api-upload/agent-async/";
	}

	public String getGridWebUri() {
		return gridWebUri;
	}

	/**
	 * These role checks reflect what ready registered for this connection, not the stored config;
	 * they stay false for a worker that never reached READY.
	 */
	public boolean isMediaServer() {
		return !StringUtil.isEmpty(baseMediaUri);
	}

	public boolean isDownloadServer() {
		return !StringUtil.isEmpty(baseDownloadUri);
	}

	public boolean isExportServer() {
		return !exportRunners.isEmpty();
	}

	public boolean isImportServer() {
		return !importRunners.get(ImportTaskCategory.PROBE).isEmpty() || !importRunners.get(ImportTaskCategory.PIPE).isEmpty();
	}

	/**
	 * Retries every FILE_DELETE_RETRY_SECS with no attempt limit; the callback runs only after a
	 * successful delete.
	 */
	private void tryDelete(ExclusiveFileStoreFile file, Runnable cb) {
		if (file.tryDelete()) {
			cb.run();
		} else {
			executor.schedule(() -> {
				tryDelete(file, cb);
			}, FILE_DELETE_RETRY_SECS, TimeUnit.SECONDS);
		}
	}

	public void sendExportMessage(GridMessageType type, Long exportId, int runnerIndex, String message) {
		ExportMsg msg = new ExportMsg();
		msg.exportId = exportId;
		msg.runnerIndex = runnerIndex;
		msg.message = message;
		if (!released) {
			webSocket.sendJson(type, msg);
		}
	}

	/**
	 * The runner index from the worker selects the proxy by list position; the proxy call is run
	 * on the executor, off the socket thread.
	 */
	public void exportProgress(ExportMsg msg) {
		WorkerProxyExportRunner proxy = exportRunners.get(msg.runnerIndex);
		executor.execute(() -> proxy.exportProgress(msg.message, msg.progress));
	}

	public void exportFinished(ExportMsg msg) {
		WorkerProxyExportRunner proxy = exportRunners.get(msg.runnerIndex);
		executor.execute(() -> proxy.exportFinished(msg.metrics));
	}

	/**
	 * Stored as an int; the long from the worker is narrowed by the cast.
	 */
	public void setMediaFramesProcessed(long mediaFramesProcessed) {
		this.mediaFramesProcessed = (int) mediaFramesProcessed;
	}

	/**
	 * Obtains the lock on the executor and always replies with the request id, plus either the
	 * file space id and path or an error message ("unknown error" when the exception has none).
	 */
	public void fileLockRequest(FileLockReqMsg msg) {
		executor.execute(() -> {
			FileLockRespMsg resp = new FileLockRespMsg();
			resp.id = msg.id;
			try {
				FileSpaceObject fso = msg.objType.createInstance();
				fso.setId(msg.objId);
				FileLockHolder holder = logic.fileStorageLogic().obtainLockHolder(fso, msg.lockMode);
				resp.fsid = holder.getFileSpaceId();
				resp.path = holder.getPath();
				// Checking released inside the map's lock pairs with release draining the map
				// under the same lock, so a holder obtained after release has run is closed rather
				// than stored.
				synchronized (fileLocksById) {
					if (released) {
						holder.close();
					} else {
						fileLocksById.put(msg.id, holder);
					}
				}
			} catch (Throwable t) {
				resp.error = t.getMessage();
				if (resp.error == null) {
					resp.error = "unknown error";
				}
			}
			if (!released) {
				webSocket.sendJson(GridMessageType.FILE_LOCK_RESP, resp);
			}
		});
	}

	/**
	 * Unknown or already closed lock ids are ignored.
	 */
	public void fileLockClose(FileLockReqMsg msg) {
		FileLockHolder holder = fileLocksById.remove(msg.lockId);
		if (holder != null) {
			holder.close();
		}
	}

	/**
	 * A missing lock is raised as an Error so it reaches the same catch and is reported as "Lock N
	 * not found".
	 */
	public void fileLockUpgrade(FileLockReqMsg msg) {
		executor.execute(() -> {
			FileLockHolder holder = fileLocksById.get(msg.lockId);
			FileLockRespMsg resp = new FileLockRespMsg();
			resp.id = msg.id;
			try {
				if (holder == null) {
					throw new Error("Lock " + msg.lockId + " not found");
				}
				holder.upgradeToExclusive();
			} catch (Throwable t) {
				resp.error = t.getMessage();
				if (resp.error == null) {
					resp.error = "unknown error";
				}
			}
			if (!released) {
				webSocket.sendJson(GridMessageType.FILE_LOCK_RESP, resp);
			}
		});
	}

	private int getNextRequestId() {
		return nextRequestId.incrementAndGet();
	}

	/**
	 * The caller's handler is registered under the new id before the message is sent, so a fast
	 * reply always finds it. Nothing is sent or registered once released.
	 */
	private void sendRequest(GridMessageType type, Consumer<Integer> yield) {
		if (!released) {
			SimpleGridReqMsg msg = new SimpleGridReqMsg();
			msg.id = getNextRequestId();
			yield.accept(msg.id);
			webSocket.sendJson(type, msg);
		}
	}

	public void checkAllFileSpaces(Consumer<List<FileSpaceAdto>> callback) {
		sendRequest(GridMessageType.CHECK_FILE_SPACES_REQ, id -> checkFileSpaceResponseHandler.put(id, callback));
	}

	/**
	 * The handler is removed as it runs, so a duplicate or unknown reply id is ignored.
	 */
	void fileSpaceCheckComplete(CheckFileSpacesRespMsg resp) {
		executor.execute(() -> {
			Consumer<List<FileSpaceAdto>> handler = checkFileSpaceResponseHandler.remove(resp.id);
			if (handler != null) {
				handler.accept(resp.results);
			}
		});
	}

	public void checkCoreGridWebUri(Consumer<String> callback) {
		sendRequest(GridMessageType.CHECK_CORE_GRID_WEB_URI_REQ, id -> checkGridCoreResponseHandler.put(id, callback));
	}

	void coreGridWebUriCheckComplete(CheckCoreGridWebUriResp resp) {
		executor.execute(() -> {
			Consumer<String> handler = checkGridCoreResponseHandler.remove(resp.id);
			if (handler != null) {
				handler.accept(resp.result);
			}
		});
	}

	/**
	 * Does nothing before a record has been loaded.
	 */
	public void notifyWorkerOfReconfiguration() {
		if (worker != null) {
			webSocket.sendJson(GridMessageType.RECONFIGURED, createWorkerBehaviourConfig(worker));
		}
	}

	/**
	 * Overrides any current state, including DISCONNECTED, and keeps the message for status
	 * reports.
	 */
	public void setError(String message) {
		synchronized (stateMutex) {
			state = GridWorkerState.ERROR;
			stateMessage = message;
		}
	}

	public GridWorker getWorker() {
		return worker;
	}

	/**
	 * Without affinity only identity fields are filled and active stays at its default, so the
	 * worker learns its name and URI but gets no roles. Boundary services get no worker id because
	 * their record is unsaved.
	 */
	private WorkerBehaviourConfig createWorkerBehaviourConfig(GridWorker worker) {
		WorkerBehaviourConfig config = new WorkerBehaviourConfig();
		if (!isBoundaryService) {
			config.workerId = worker.getId();
		}
		config.workerName = worker.getName();
		config.workerGridWebUri = worker.getWebUri();
		if (workerHasAffinityWithThisCore) {
			config.active = true;
			if (worker.isMedia()) {
				config.isMedia = true;
				config.mediaAddress = worker.getMediaAddress();
				config.codecServers = worker.getCodecServers();
			}
			if (worker.isDownload()) {
				config.isDownload = true;
				config.baseDownloadAddress = worker.getDownloadAddress();
			}
			if (worker.isExport()) {
				config.isExport = true;
				config.exportRunners = worker.getExportRunners();
				config.exportHardwareAcceleration = worker.getExportHardwareAcceleration();
			}
			if (worker.getCcUpload()) {
				config.isCcUpload = true;
				config.ccUploadRunners = worker.getCcUploadRunners();
			}
			if (worker.isImporter()) {
				config.isImporter = true;
				config.importProbeRunners = worker.getImportProbeRunners();
				config.importPipeRunners = worker.getImportPipeRunners();
			}
		}
		return config;
	}

	public String getWorkerVersion() {
		return workerVersion;
	}

	/**
	 * Broadcasts a config change flagged as a download config update; called when a worker with a
	 * positive download limit joins or leaves.
	 */
	private void downloadLimitChange() {
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.downloadConfigUpdated = true;
		logic.fireConfigurationChanged(changes);
	}

	/**
	 * Produces a one-line summary such as "[ Name=w1, Id=3, State=READY, Media = true, Codec
	 * servers = 4 ]". Role sections depend on what this connection registered, while the counts
	 * come from the stored record.
	 */
	private String getAuditDescription() {
		StringBuilder message = new StringBuilder("[ ");

		message.append("Name=").append(getWorkerName()).append(", ");
		message.append("Id=").append(getId()).append(", ");
		message.append("State=").append(state);

		if (isMediaServer()) {
			message.append(", ").append("Media = true");
			message.append(", ").append("Codec servers = ").append(worker.getCodecServers());
		}

		if (isDownloadServer()) {
			message.append(", ").append("Download = true");
			message.append(", ").append("Download limit = ").append(worker.getDownloadLimit());
		}

		if (isExportServer()) {
			message.append(", ").append("Export = true");
			message.append(", ").append("Export runners = ").append(worker.getExportRunners());
		}

		if (isImportServer()) {
			message.append(", ").append("Import = true");
			message.append(", ").append("Import probe runners = ").append(worker.getImportRunners(ImportTaskCategory.PROBE));
			message.append(", ").append("Import pipe runners = ").append(worker.getImportRunners(ImportTaskCategory.PIPE));
		}

		message.append(" ]");

		return message.toString();
	}

	/**
	 * Writes a random 10-character sequence to "verify-" plus the worker id in the app config dir
	 * and sends the config path, primary flag and the same sequence to the worker. The reply goes
	 * to handleWorkerConvertToCoreVerifyResponse.
	 */
	public void verifyAndApplyConversionToCore(String configPath, boolean primary) throws IOException {
		String randomSequence = StringUtil.generateSignature(10);

		convertToCoreVerificationFile = new File(OsUtil.getAppConfigDir(), "verify-" + getId());
		IoUtil.writeUtf8File(convertToCoreVerificationFile, randomSequence);

		ConvertToCoreVerifyMsg msg = new ConvertToCoreVerifyMsg();
		msg.configPath = configPath;
		msg.primary = primary;
		msg.randomSequence = randomSequence;

		webSocket.sendJson(GridMessageType.CONVERT_TO_CORE_VERIFY, msg);
	}

	/**
	 * The verification file is deleted first, whatever the outcome. On success a core record is
	 * created and conversion goes ahead; otherwise the reply type is turned into a localized
	 * message and the worker is put into ERROR.
	 */
	void handleWorkerConvertToCoreVerifyResponse(ConvertToCoreRespMsg response) {
		IoUtil.deleteFile(convertToCoreVerificationFile);

		if (response.type == ConvertToCoreRespMsg.ConvertToCoreRespType.SUCCESS) {
			GridCore remoteCore = gridLogic.createNewCoreEntity(getWorkerName(), response.primary);
			convertToCore(remoteCore.getId(), remoteCore.isPrimaryNode());
		} else {
			String message;
			switch (response.type) {
				case PATH_UNREACHABLE -> message = logic.getServerBundle().formatString(UiBundle.Key.GridWorkerConvertToCorePathUnreachable);
				case WRITE_FAILED -> message = logic.getServerBundle().formatString(UiBundle.Key.GridWorkerConvertToCoreWriteFailed);
				case READ_FAILED -> message = logic.getServerBundle().formatString(UiBundle.Key.GridWorkerConvertToCoreReadFailed);
				case NO_CONFIG_FILE -> message = logic.getServerBundle().formatString(UiBundle.Key.GridWorkerConvertToCoreNoConfigFile);
				case TEST_FILE_MISMATCH -> message = logic.getServerBundle().formatString(UiBundle.Key.GridWorkerConvertToCoreTestFileMismatch);
				default -> message = logic.getServerBundle().formatString(UiBundle.Key.GridWorkerConvertToCoreUnknownError, response.type);
			}

			setError(message);
			LOG.error("Failed to convert worker %s to core: %s", response.workerId, response.type);
		}
	}

	/**
	 * Order matters: the worker record is deleted and the event logged, then the convert message
	 * is sent, and only then is release called, because release closes the socket. If the redirect
	 * path cannot be read, nothing is changed and only an error is logged.
	 */
	public void convertToCore(long newCoreId, boolean primary) {
		try {
			String configPath = OsUtil.getConfigRedirectPath();

			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				ctxt.db.gridWorker.delete(worker);
				ctxt.commit();
			}
			logic.log(AuditLog.event(AuditSession.SYSTEM, AuditEntry.EventType.GRID_WORKER_CONVERT_TO_CORE, String.format("Converting grid worker %s to a standby core node", getWorkerName())));

			ConvertToCoreMsg msg = new ConvertToCoreMsg();
			msg.coreId = newCoreId;
			msg.configPath = configPath;
			msg.primary = primary;
			webSocket.sendJson(GridMessageType.CONVERT_TO_CORE, msg);
			release("Converted to core", true);
		} catch (IOException e) {
			LOG.error(e, "Could not get the redirected config path");
		}
	}

	/**
	 * The set is copied into a list for the message; its order follows the set's iteration order.
	 */
	public void sendUpdatedCoreWsAddressList(HashSet<String> newCoreWsAddresses) {
		CoreListUpdateMsg coreListUpdate = new CoreListUpdateMsg();
		coreListUpdate.wsAddresses = new ArrayList<>(newCoreWsAddresses);

		webSocket.sendJson(GridMessageType.CORE_LIST_UPDATE, coreListUpdate);
	}

	/**
	 * The category and runner index from the worker select the proxy by position in that
	 * category's list; the proxy call runs on the executor.
	 */
	public void importTaskFinished(ImportResultMsg msg) {
		WorkerProxyImportRunner proxy = importRunners.get(msg.category).get(msg.runnerIndex);
		executor.execute(() -> proxy.taskFinished(msg));
	}

	public void startImport(ImportTaskMsg msg) {
		if (!released) {
			webSocket.sendJson(GridMessageType.START_IMPORT_TASK, msg);
		}
	}

	/**
	 * An unrecognised setup token yields a reply with only the request id, no cookie or origin.
	 */
	public void processMediaSessionCookieSetupRequest(MediaSessionCookieSetupReqMsg msg) {
		MediaSessionCookieSetupRespMsg resp = new MediaSessionCookieSetupRespMsg();
		resp.id = msg.id;
		MediaSource src = MediaSource.fromCookieSetupToken(msg.setupToken);
		if (src != null) {
			resp.cookie = src.getMediaSessionCookieValue(msg.crossOrigin, msg.secureCookie);
			resp.origin = src.getOrigin();
		}
		webSocket.sendJson(GridMessageType.MEDIA_COOKIE_RESP, resp);
	}

	/**
	 * These scramble handlers pass the request to the core encryptor and send its reply unchanged,
	 * on the calling thread.
	 */
	void processScrambleKeyRequest(ScrambleKeyReqMsg req) {
		ScrambleKeyRespMsg resp = logic.certificateLogic().getCoreEncryptor().processScrambleKeyRequest(req);
		webSocket.sendJson(GridMessageType.SCRAMBLE_KEY_RESP, resp);
	}

	void processDescrambleDataRequest(ScrambledDataReqMsg req) {
		ScrambledDataRespMsg resp = logic.certificateLogic().getCoreEncryptor().processDescrambleDataRequest(req);
		webSocket.sendJson(GridMessageType.DESCRAMBLE_DATA_RESP, resp);
	}

	void processScrambleDataRequest(ScrambledDataReqMsg req) {
		ScrambledDataRespMsg resp = logic.certificateLogic().getCoreEncryptor().processScrambleDataRequest(req);
		webSocket.sendJson(GridMessageType.SCRAMBLE_DATA_RESP, resp);
	}

	void processNewScrambleKeyRequest(NewScrambleKeyReqMsg req) {
		NewScrambleKeyRespMsg resp = logic.certificateLogic().getCoreEncryptor().processNewScrambleKeyRequest(req);
		webSocket.sendJson(GridMessageType.NEW_SCRAMBLE_KEY_RESP, resp);
	}

	/**
	 * Applies the worker's job fields to the loaded job and hands it to export logic. A reply
	 * carrying only the request id is sent whether the update succeeded or failed; failures are
	 * only logged.
	 */
	void processExportJobUpdate(UpdateExportJobReq req) {
		executor.execute(() -> {
			try {
				ExportJob job;
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					job = ctxt.db.exportJobs.findWithJoins(req.exportId);
					job.setState(req.state);
					// A null completion timestamp clears the completion time. The error fields are
					// overwritten even with null, while the URL is replaced only when non-empty.
					job.setJobCompletionTimeStamp(req.completionTimestamp == null ? null : new Date(req.completionTimestamp));
					if (req.clearUploadFiles) {
						job.getUploadFiles().clear();
					}
					if (req.exportFiles != null) {
						job.updateExportFiles(req.exportFiles);
					}
					job.setErrorMessage(req.errorMessage);
					job.setErrorStack(req.errorStack);
					job.setNonFilespaceDirName(req.nonFilespaceDirName);
					if (StringUtil.isNotEmpty(req.url)) {
						job.setUrl(req.url);
					}
				}
				logic.exportLogic().updateExportJob(job, null);
			} catch (Throwable t) {
				LOG.error(t, "Error updating export job");
			}
			UpdateExportJobResp resp = new UpdateExportJobResp();
			resp.id = req.id;
			webSocket.sendJson(GridMessageType.UPDATE_EXPORT_RESP, resp);
		});
	}

	public boolean isBoundaryService() {
		return isBoundaryService;
	}

	boolean isReadyBoundaryService() {
		return isBoundaryService && state == GridWorkerState.READY;
	}

	/**
	 * The cast runs only after isBoundaryService is true, so boundary hello messages must be
	 * BoundaryHelloMsg instances; other workers never reach it.
	 */
	boolean isLocalBoundaryService() {
		return isBoundaryService && ((BoundaryHelloMsg) helloMsg).localService;
	}

	void dev_stop() {
		webSocket.close("manual request");
	}

	/**
	 * Runs the status update on the executor and then replies with the request id, so the reply
	 * follows the update.
	 */
	void processClipExportStatusUpdate(UpdateClipExportStatusReqMsg req) {
		executor.execute(() -> {
			logic.exportLogic().doUpdateClipExportStatus(req.sig, req.incidentId, req.clipId, req.status);

			UpdateClipExportStatusRespMsg resp = new UpdateClipExportStatusRespMsg();
			resp.id = req.id;
			webSocket.sendJson(GridMessageType.UPDATE_CLIP_EXPORT_STATUS_RESP, resp);
		});
	}
}
