/*
 * Keeps one controller per vault site export and drives controllers through two queues, one for
 * site interaction and one for post-upload processing. start reloads unfinished exports, requeues
 * those left processing, uploaded or cancelling, and only then starts one daemon thread per queue.
 * Each thread takes controllers in order and either runs the work inline or, when the concurrent
 * processor is enabled, hands it to a per-site coordinator pool. Controllers are cached by vault
 * export signature under one mutex, so concurrent lookups of an export share one controller. It
 * also totals received bytes per account, reconciles exports with a site's job statuses, retries
 * failed exports and cancels or flags old ones.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.vds.VdsExportController.SiteInteractionListener;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob.WebStreamStatus;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExport.VdsSiteExportState;
import com.albenex.pss.manager.util.ConcurrentWeakValueHashMap;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler.VdsExportSyncJobStatus;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class VdsSiteExportManager {
	/**
	 * Longest time, in milliseconds, that waitForSiteInteraction waits for a controller to leave
	 * its queued state after a request.
	 */
	private static final int SITE_EXPORT_CREATION_TIMEOUT_MS = 15000;
	private static final Log LOG = Log.makeLog();
	private Logic logic;
	/**
	 * Cache of controllers keyed by vault export signature; every read and write here happens
	 * while holding loadingControllerMutex.
	 */
	private ConcurrentWeakValueHashMap<String, VdsExportController> controllerByVaultSignature = new ConcurrentWeakValueHashMap<>();
	/*
	 * Controllers created while a getController lookup by signature is in
	 * progress, keyed by export id, so that the same export does not get more
	 * than one controller. Null whenever no such lookup is running.
	 */
	private HashMap<Long, VdsExportController> loadedControllersById = null;
	/**
	 * Number of signature lookups currently running; the first one creates loadedControllersById
	 * and the last one sets it back to null.
	 */
	private int loadingControllerCount = 0;
	/**
	 * Guards the controller cache, loadedControllersById and loadingControllerCount.
	 */
	private Object loadingControllerMutex = new Object();
	/**
	 * Both queues are unbounded, so scheduling never blocks the caller; each is drained by its own
	 * thread started in start.
	 */
	private LinkedBlockingQueue<VdsExportController> siteInteractionQueue = new LinkedBlockingQueue<>();
	private LinkedBlockingQueue<VdsExportController> postProcessingQueue = new LinkedBlockingQueue<>();
	private Thread siteInteractionThread, processingThread;
	/**
	 * Set by shutdown and checked by both worker threads before each take.
	 */
	private boolean shutdown;
	/**
	 * Bytes received per account since the last poll; guarded by synchronizing on the map itself.
	 */
	private Map<VdsSiteAccount, Long> bytesReceived = new HashMap<>();

	/**
	 * Read once in start; when false the coordinators stay null and the two worker threads do all
	 * work themselves.
	 */
	private boolean vdsSiteConcurrentProcessorEnabled = false;
	private VdsSiteCoordinator siteInteractionCoordinator;
	private VdsSiteCoordinator postProcessingCoordinator;

	public VdsSiteExportManager(Logic logic) {
		this.logic = logic;
	}

	public void start() {
		this.vdsSiteConcurrentProcessorEnabled = logic.getInitSettings().isVdsSiteConcurrentProcessorEnabled();
		if (this.vdsSiteConcurrentProcessorEnabled) {
			int siteInteractionThreadCount = logic.getInitSettings().getVdsSiteConcurrentProcessorSiteInteractionThreadCount();
			// A configured count below one is raised to one so the pool always has a thread.
			siteInteractionThreadCount = Math.max(1, siteInteractionThreadCount);
			ScheduledThreadPoolExecutor siteInteractionExecutor = buildExecutor(siteInteractionThreadCount, "VdsExMgrCoord-create");
			siteInteractionCoordinator = new VdsSiteCoordinator(siteInteractionExecutor, siteInteractionThreadCount);

			int postProcessingThreadCount = logic.getInitSettings().getVdsSiteConcurrentProcessorPostProcessingThreadCount();
			postProcessingThreadCount = Math.max(1, postProcessingThreadCount);
			ScheduledThreadPoolExecutor postProcessingExecutor = buildExecutor(postProcessingThreadCount, "VdsExMgrCoord-proc");
			postProcessingCoordinator = new VdsSiteCoordinator(postProcessingExecutor, postProcessingThreadCount);
		}

		purgeVdsExportTempDir();

		/*
		 * Existing exports are loaded before the processing threads start so
		 * that they can be scheduled in creation order.
		 */
		List<VdsSiteExport> exports = findVdsSiteExports(null, false, false/* don't include failed */, false, null);
		// Ascending id order, so for example export 7 is queued before export 12 when both share a
		// state.
		Collections.sort(exports, new Comparator<VdsSiteExport>() {
			@Override
			public int compare(VdsSiteExport e1, VdsSiteExport e2) {
				return e1.getId().compareTo(e2.getId());
			}
		});
		logic.vdsLogic().getSiteManager().setInitialExportLists(exports);

		// PROCESSING exports are all queued before UPLOADED ones because the outer loop walks the
		// states in this order.
		for (VdsSiteExportState state : new VdsSiteExportState[] { VdsSiteExportState.PROCESSING,
				VdsSiteExportState.UPLOADED }) {
			for (VdsSiteExport export : exports) {
				if (export.getState() != state) {
					continue;
				}
				VdsExportController controller = getController(export);
				// Controllers that cannot handle the profile type are logged and left unscheduled.
				if (!controller.isValid()) {
					LOG.error("Don't know how to process job of type " + export.getExportProfileType());
					continue;
				}
				// An export still PROCESSING at start has its incomplete post-upload processing
				// cleaned up before it is queued again.
				if (export.getState() == VdsSiteExportState.PROCESSING) {
					controller.cleanUpIncompletePostUploadProcessing();
				}
				schedulePostProcessing(controller);
			}
		}
		// Cancelling exports go to the site interaction queue instead; invalid ones are skipped
		// without logging.
		for (VdsSiteExportState state : new VdsSiteExportState[] { VdsSiteExportState.CANCELLING }) {
			for (VdsSiteExport export : exports) {
				if (export.getState() != state) {
					continue;
				}
				VdsExportController controller = getController(export);
				if (!controller.isValid()) {
					continue;
				}
				scheduleSiteInteraction(controller);
			}
		}

		// Runs after the queues are filled but before the worker threads start.
		cleanupExportJobsForDeletedAndDisabledAccounts();

		// Threads start last, so the work queued above is taken in the order it was added; as
		// daemons they do not keep the JVM alive, and shutdown stops them by interrupting.
		siteInteractionThread = new Thread() {
			@Override
			public void run() {
				siteInteractionThreadRun();
			}
		};
		siteInteractionThread.setDaemon(true);
		siteInteractionThread.setName("VdsExMgr-create");
		siteInteractionThread.start();

		processingThread = new Thread() {
			@Override
			public void run() {
				processingThreadRun();
			}
		};
		processingThread.setDaemon(true);
		processingThread.setName("VdsExMgr-proc");
		processingThread.start();

	}

	/**
	 * Builds a scheduled pool with size core threads, named from threadName through the pool
	 * namer.
	 */
	ScheduledThreadPoolExecutor buildExecutor(int size, String threadName) {
		ThreadUtil.PoolThreadNamer poolThreadNamer = new ThreadUtil.PoolThreadNamer(threadName, false);
		ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, false,
				0L);
		return new ScheduledThreadPoolExecutor(size, poolThreadFactory);
	}

	/**
	 * Reads in a read-only context that the try block closes on return; a null site searches
	 * exports of all accounts.
	 */
	public List<VdsSiteExport> findVdsSiteExports(VdsSiteController site, boolean includeComplete,
			boolean includeFailed, boolean includeOnlyEnabledSites, Date oldestCompletedJobTime) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.vdsSiteExports.find(site == null ? null : site.getAccount(), includeComplete, includeFailed,
					includeOnlyEnabledSites, oldestCompletedJobTime, null);
		}
	}

	/**
	 * Deletes each subdirectory of the export temp dir whose name is not the signature of an
	 * unfinished, non-failed export; a failed delete is only logged and the sweep goes on.
	 */
	void purgeVdsExportTempDir() {
		HashSet<String> preserveFolderNames = new HashSet<>();
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			for (VdsSiteExport export : ctxt.db.vdsSiteExports.find(null, false, false, false, null, null)) {
				preserveFolderNames.add(export.getSignature());
			}
		}
		for (File f : IoUtil.listSubdirs(logic.getVdsExportTempDir())) {
			if (!preserveFolderNames.contains(f.getName())) {
				if (IoUtil.deleteDir(f)) {
					LOG.info("Deleted unused tmp folder %s", f.getName());
				} else {
					LOG.info("Failed to deleted unused tmp folder %s", f.getName());
				}
			}
		}
	}

	/**
	 * The list is read and the context closed before any controller is called, so each controller
	 * is given its site's state outside this read-only context.
	 */
	public void cleanupExportJobsForDeletedAndDisabledAccounts() {
		List<VdsSiteExport> exports;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			exports = ctxt.db.vdsSiteExports.findForDeletedAndDisabledAccounts();
		}
		for (VdsSiteExport export : exports) {
			VdsExportController controller = getController(export);
			controller.accountDisabledOrDeleted(export.getSite().getState());
		}
	}

	/**
	 * Adding returns at once; the site interaction thread picks the controller up later.
	 */
	void scheduleSiteInteraction(VdsExportController export) {
		siteInteractionQueue.add(export);
	}

	void schedulePostProcessing(VdsExportController export) {
		postProcessingQueue.add(export);
	}

	/**
	 * Outside a Hibernate context, an export with no original request is resolved by signature
	 * instead, which reloads it from the database; otherwise the cached controller for its
	 * signature is returned, or one is created from this object.
	 */
	public VdsExportController getController(VdsSiteExport export) {
		if (!HibernateContext.isWithinHibernateContext() && export.getOriginalRequest() == null) {
			return getController(null, export.getSignature(), null);
		}
		synchronized (loadingControllerMutex) {
			VdsExportController controller = controllerByVaultSignature.get(export.getSignature());
			if (controller == null) {
				controller = createController(export);
				// While a signature lookup runs, record the new controller by id too, so that
				// lookup finds it and does not build a second one.
				if (loadedControllersById != null) {
					loadedControllersById.put(export.getId(), controller);
				}
				controllerByVaultSignature.put(export.getSignature(), controller);
			}
			return controller;
		}
	}

	/**
	 * Resolves a controller by vault signature or, when that is null, by site and site signature,
	 * returning null if no export matches or a cached controller belongs to another site or site
	 * signature. The database query runs outside the mutex, so loadingControllerCount and
	 * loadedControllersById let concurrent lookups of one export share the controller the first
	 * one creates.
	 */
	public VdsExportController getController(VdsSiteController site, String vaultExportSignature,
			String siteExportSignature) {
		// The vault signature is found first, then site and site signature are cleared so the
		// match check below cannot reject the controller and the second query gets only the vault
		// signature.
		if (vaultExportSignature == null) {
			VdsSiteExport dbExport = logic.findVdsSiteExport(site, vaultExportSignature, siteExportSignature);
			if (dbExport == null) {
				return null;
			}
			vaultExportSignature = dbExport.getSignature();
			site = null;
			siteExportSignature = null;
		}
		synchronized (loadingControllerMutex) {
			VdsExportController controller = controllerByVaultSignature.get(vaultExportSignature);
			if (controller != null) {
				return checkControllerMatches(controller, site, siteExportSignature);
			}
			// Counting the lookup under the same lock as the cache miss keeps
			// loadedControllersById alive until this lookup ends.
			if (loadingControllerCount++ == 0) {
				loadedControllersById = new HashMap<>();
			}
		}
		try {
			VdsSiteExport dbExport = logic.findVdsSiteExport(site, vaultExportSignature, siteExportSignature);
			if (dbExport == null) {
				return null;
			}
			synchronized (loadingControllerMutex) {
				// Another lookup, or getController(export), may have created the controller while
				// this thread queried the database. Example: two threads miss on signature A and
				// the count goes 0, 1, 2; the first creates and records the controller, the second
				// finds it here, and as both finish the count returns to 0 and the map is dropped.
				VdsExportController controller = loadedControllersById.get(dbExport.getId());
				if (controller != null) {
					return checkControllerMatches(controller, site, siteExportSignature);
				}
				controller = createController(dbExport);
				loadedControllersById.put(dbExport.getId(), controller);
				controllerByVaultSignature.put(dbExport.getSignature(), controller);
				return controller;
			}
		} finally {
			// Runs on every exit, including a null result or an exception, so the count always
			// falls back.
			synchronized (loadingControllerMutex) {
				if (--loadingControllerCount == 0) {
					loadedControllersById = null;
				}
			}
		}
	}

	private VdsExportController createController(VdsSiteExport dbExport) {
		VdsExportController controller;
		// Both upload profile types share one controller class; any unlisted type gets
		// VdsInvalidExportController.
		switch (dbExport.getExportProfileType()) {
			case META_DATA_UPLOAD:
			case FOOTAGE_UPLOAD: {
				controller = new VdsMetaDataUploadController(dbExport, logic, this);
				break;
			}
			case FOOTAGE_DELETE: {
				controller = new VdsFootageDeletionController(dbExport, logic, this);
				break;
			}
			default: {
				controller = new VdsInvalidExportController(dbExport, logic, this);
				break;
			}
		}
		return controller;
	}

	/**
	 * Passes a controller only if it agrees with the given filters: a site signature mismatch
	 * counts only when both signatures are set, and a given site must match the export's site by
	 * id, so an export without a site is rejected.
	 */
	private VdsExportController checkControllerMatches(VdsExportController controller, VdsSiteController site,
			String siteExportSignature) {
		if (controller == null) {
			return null;
		}
		if (siteExportSignature != null && controller.export.getSiteExportSignature() != null
				&& !siteExportSignature.equals(controller.export.getSiteExportSignature())) {
			return null;
		}
		if (site != null && (controller.export.getSite() == null
				|| site.getId() != controller.export.getSite().getId())) {
			return null;
		}
		return controller;
	}

	/**
	 * Interrupting wakes the worker threads from take or sleep so they exit; the coordinators are
	 * stopped after.
	 */
	public void shutdown() {
		shutdown = true;
		if (processingThread != null) {
			processingThread.interrupt();
		}
		if (siteInteractionThread != null) {
			siteInteractionThread.interrupt();
		}
		if (siteInteractionCoordinator != null) {
			siteInteractionCoordinator.shutdown();
		}
		if (postProcessingCoordinator != null) {
			postProcessingCoordinator.shutdown();
		}
	}

	public boolean isShutdown() {
		return shutdown;
	}

	/**
	 * Takes post-processing work until shutdown or an interrupt.
	 */
	private void processingThreadRun() {
		try {
			for (;;) {
				if (isShutdown()) {
					return;
				}
				VdsExportController exportController = postProcessingQueue.take();
				// Inline mode: a failure is logged and the thread pauses two seconds before taking
				// the next controller.
				if (!vdsSiteConcurrentProcessorEnabled) {
					try {
						exportController.performPostUploadProcessing();
					} catch (Throwable e) {
						LOG.error(e,
								"Error on VdsSiteExportManager processing thread; sleep thread for a bit.");
						Thread.sleep(2000);
					}
				} else {
					// Concurrent mode: work is handed to the coordinator keyed by site, and
					// failures are logged inside the task, so this loop keeps taking.
					postProcessingCoordinator.submit(
							exportController.getSiteId(),
							exportController.getSiteName(),
							() -> {
								try {
									exportController.performPostUploadProcessing();
								} catch (Throwable e) {
									LOG.error(e, "Error on VdsSiteExportManager post processing thread");
								}
							}
					);
				}
			}
		} catch (InterruptedException e) {
			// Clears the interrupt flag; the thread then ends.
			Thread.interrupted();
		}
	}

	private void siteInteractionThreadRun() {
		try {
			for (;;) {
				if (isShutdown()) {
					return;
				}
				// An InterruptedException is rethrown below so the Throwable catch does not
				// swallow it and the loop ends.
				try {
					VdsExportController export = siteInteractionQueue.take();
					if (!vdsSiteConcurrentProcessorEnabled) {
						export.performSiteInteraction();
					} else {
						// Unlike the post-processing task, this one is submitted without its own
						// try/catch.
						siteInteractionCoordinator.submit(
								export.getSiteId(),
								export.getSiteName(),
								export::performSiteInteraction
							);
					}
				} catch (InterruptedException e) {
					throw e;
				} catch (Throwable e) {
					LOG.error(e,
							"Error on VdsSiteExportManager creation thread; sleep thread for a bit.");
					// The pause limits how fast a repeating failure is logged; an interrupt during
					// it also ends the thread.
					Thread.sleep(2000);
				}
			}
		} catch (InterruptedException e) {
			Thread.interrupted();
		}
	}

	/**
	 * Adds to the account's running total, starting from zero; for example 100 then 50 bytes
	 * leaves 150.
	 */
	public void bytesReceived(VdsSiteAccount account, long bytes) {
		synchronized (bytesReceived) {
			Long entry = bytesReceived.get(account);
			bytesReceived.put(account, bytes + (entry == null ? 0 : entry));
		}
	}

	/**
	 * Copies and clears under one lock, so each count is returned by exactly one poll and none
	 * added in between is lost.
	 */
	public Map<VdsSiteAccount, Long> pollBytesReceived() {
		Map<VdsSiteAccount, Long> copy;
		synchronized (bytesReceived) {
			copy = new HashMap<>(bytesReceived);
			bytesReceived.clear();
		}
		return copy;
	}

	/**
	 * Reconciles this site's unfinished, non-failed exports with the job statuses the site
	 * reported. Statuses are indexed by site and by vault signature, and a later duplicate
	 * replaces an earlier one. Always returns success.
	 */
	public VdsResponse synchroniseExports(VdsClientSession session, List<VdsExportSyncJobStatus> statuses) {
		LOG.info("Synchronisation between site %s and vault server", session.getSite().getName());
		Map<String, VdsExportSyncJobStatus> siteStatusBySiteExportSig = new HashMap<>();
		Map<String, VdsExportSyncJobStatus> siteStatusByVaultExportSig = new HashMap<>();
		for (VdsExportSyncJobStatus status : statuses) {
			if (status.siteSignature != null) {
				siteStatusBySiteExportSig.put(status.siteSignature, status);
			}
			if (status.vaultSignature != null) {
				siteStatusByVaultExportSig.put(status.vaultSignature, status);
			}
		}
		session.setSynchronized();

		List<VdsSiteExport> exports = findVdsSiteExports(session.getSite(), false, false/*
																							 * don't
																							 * include
																							 * failed.
																							 */, false, null);
		for (VdsSiteExport export : exports) {
			// Removing by vault signature leaves only statuses with no matching export, while the
			// site signature fallback uses get and leaves its map unchanged. An export with no
			// match is passed a null status.
			VdsExportSyncJobStatus status = siteStatusByVaultExportSig.remove(export.getSignature());
			if (status == null && export.getSiteExportSignature() != null) {
				status = siteStatusBySiteExportSig.get(export.getSiteExportSignature());
			}
			VdsExportController exportController = getController(export);
			if (exportController != null) {
				exportController.synchronizeWithSiteStatus(session.getSite(), status);
			}
		}
		// Leftover statuses are acted on only when their status is OTHER, looked up by vault
		// signature within this site; any other leftover is ignored.
		for (Entry<String, VdsExportSyncJobStatus> entry : siteStatusByVaultExportSig.entrySet()) {
			VdsExportSyncJobStatus status = entry.getValue();
			if (status == null) {
				continue;
			}
			if (status.status == WebStreamStatus.OTHER) {
				VdsExportController exportController = getController(session.getSite(), entry.getKey(), null);
				if (exportController != null) {
					exportController.synchronizeWithSiteStatus(session.getSite(), entry.getValue());
				}
			}
		}

		// Replication and incident states are synchronised after the exports, for the same
		// session.
		logic.vdsLogic().getReplicationManager().clientSessionSynchronized(session);

		logic.vdsIncidentLogic().synchroniseIncidentStates(session);
		return VdsResponse.success();
	}

	/**
	 * Like getController, but turns a null result into an Error; null can arise only from the
	 * signature lookup branch.
	 */
	public VdsExportController getExportController(VdsSiteExport siteExport) {
		assert siteExport != null;
		VdsExportController controller = getController(siteExport);
		if (controller == null) {
			throw new Error("Error creating export controller for export " + siteExport.getId());
		}
		return controller;
	}

	/**
	 * Judges the state after a wait. FAILED is checked first and reports the export's status
	 * message, so when oldState is FAILED a still-failed export gives that message rather than a
	 * timeout; any other unchanged state means a timeout, and anything outside validStates is
	 * rejected.
	 */
	private void checkSiteExportStatus(VdsExportController controller, VdsSiteExportState oldState,
			VdsSiteExportState... validStates) throws VdsCannotExportException {
		VdsSiteExportState currentState = controller.export.getState();
		if (currentState == VdsSiteExportState.FAILED) {
			throw new VdsCannotExportException(controller.export.getStatusMessage());
		}
		if (currentState == oldState) {
			throw new VdsCannotExportException("Request timed out");
		}
		if (!Arrays.asList(validStates).contains(currentState)) {
			throw new VdsCannotExportException("Request failed: current state is " + currentState);
		}
	}

	/**
	 * Runs action and, if the export is still in expectedQueueState, waits up to
	 * SITE_EXPORT_CREATION_TIMEOUT_MS for a listener callback. The mutex is held from before the
	 * listener is added until wait releases it, so a callback from another thread blocks until the
	 * wait begins and its notify is not lost. The wait can also end on timeout, so callers must
	 * check the state afterwards.
	 */
	private void waitForSiteInteraction(VdsExportController export, VdsSiteExportState expectedQueueState,
			Runnable action) throws InterruptedException {
		Object mutex = new Object();
		synchronized (mutex) {
			SiteInteractionListener listener = new SiteInteractionListener() {
				@Override
				public void siteInteractionComplete() {
					synchronized (mutex) {
						mutex.notifyAll();
					}
				}
			};
			export.addListener(listener);
			try {
				action.run();
				if (export.export.getState() == expectedQueueState) {
					mutex.wait(SITE_EXPORT_CREATION_TIMEOUT_MS);
				}
			} finally {
				// Removed on every path so the listener does not outlive this call.
				export.removeListener(listener);
			}
		}
	}

	public void retryClientExport(final AuditSession auditSession, VdsSiteExport export)
			throws VdsCannotExportException {
		VdsExportController controller = getController(export);
		if (controller == null) {
			throw new VdsCannotExportException("Error creating export controller for export " + export.getId());
		}
		retryClientExport(auditSession, controller);
	}

	/**
	 * Only a FAILED export of a valid type is retried; after requesting the retry it waits while
	 * the state is RETRYING, then requires QUEUED, EXPORTING or UPLOADING. Every
	 * VdsCannotExportException, including an interrupt turned into one, is logged before being
	 * rethrown.
	 */
	private void retryClientExport(final AuditSession auditSession, final VdsExportController controller)
			throws VdsCannotExportException {
		try {
			if (!controller.isValid()) {
				throw new VdsCannotExportException("Don't know how to retry export "
						+ controller.export.getExportProfileType());
			}
			try {
				if (controller.export.getState() != VdsSiteExportState.FAILED) {
					throw new VdsCannotExportException("Export is in state " + controller.export.getState());
				}
				waitForSiteInteraction(controller, VdsSiteExportState.RETRYING, new Runnable() {
					@Override
					public void run() {
						controller.requestRetry(auditSession, null);
					}
				});
				checkSiteExportStatus(controller, VdsSiteExportState.FAILED, VdsSiteExportState.QUEUED,
						VdsSiteExportState.EXPORTING, VdsSiteExportState.UPLOADING);
			} catch (InterruptedException e) {
				throw new VdsCannotExportException("Retry interrupted");
			}
		} catch (VdsCannotExportException e) {
			LOG.error("Error retrying export %s: %s", controller, e.getMessage());
			throw e;
		}
	}

	/**
	 * Thresholds are the current time minus the configured hours. Example: with an auto-cancel
	 * time of 24, an export created 30 hours ago falls before the cutoff, so a footage upload is
	 * cancelled. A disabled check leaves its threshold at 0, which no post-epoch timestamp is
	 * below.
	 */
	public void cancelOldJobsAndUpdateCongestionWarning() {
		boolean warn = logic.getSettings().isVdsCongestionWarningEnabled();
		boolean cancel = logic.getSettings().isVdsAutoCancelEnabled();
		long warnTime = 0, cancelTime = 0;
		if (warn) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.HOUR_OF_DAY, -logic.getSettings().getVdsCongestionTime());
			warnTime = c.getTimeInMillis();
		}
		if (cancel) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.HOUR_OF_DAY, -logic.getSettings().getVdsAutoCancelTime());
			cancelTime = c.getTimeInMillis();
		}
		// Only unfinished, non-failed exports on enabled sites are considered.
		List<VdsSiteExport> exports = findVdsSiteExports(null, false, false, true, null);
		HashSet<Long> congestedSiteIds = new HashSet<>();
		for (VdsSiteExport e : exports) {
			if (e.getExportProfileType() == ExportProfileType.FOOTAGE_DELETE) {
				continue;
			}
			String name = e.getSite().getName();
			long creationTime = e.getCreationTimeStamp().getTime();
			// Past the cancel age an export is never counted as congested; only footage uploads
			// are cancelled and other types are left as they are.
			if (creationTime < cancelTime) {
				switch (e.getExportProfileType()) {
					case FOOTAGE_UPLOAD: {
						LOG.info("Export job exceeded maximum age, cancelling ( " + name + ":" + e.getLoggableId()
								+ ")");
						logic.cancelVdsSiteExport(e, AuditSession.SYSTEM);
						break;
					}
					default:
						break;
				}
				continue;
			}
			if (creationTime < warnTime) {
				congestedSiteIds.add(e.getSite().getId());
			}
		}
		// The set is passed even when empty and names each site with at least one export older
		// than the warning time.
		logic.vdsLogic().getSiteManager().updateCongestionWarning(congestedSiteIds);
	}

}
