/*
 * Keeps a registry of server listeners, sorted into one copy-on-write list per listener interface,
 * and delivers each event to them asynchronously on a shared executor. Callers register through
 * addServerListener, which files a listener under every interface it implements, and then call the
 * public fire methods. Each fire method picks a list, or asks for the misc list narrowed to one
 * interface, and hands a per-listener call to a private fireEvent overload that queues one
 * executor task per listener. Listener exceptions are caught and logged inside each task, so one
 * failing listener does not stop the others. Configuration changes and crypto key resets use a
 * counting overload that runs a follow-up action only after every listener has reported completion
 * through a callback.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.PssServerListener.*;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.filestore.FileVerificationState;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.hibernate.Hibernate;

/**
 * Each instance owns its own listener lists and its own executor, so listeners registered on one
 * instance never receive events fired through another.
 */
public class PssServerListenerSet
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Each list holds listeners of one interface. CopyOnWriteArrayList lets the fire methods
	 * iterate a snapshot while other threads add or remove listeners. It also keeps duplicates, so
	 * a listener added twice is called twice per event.
	 */
	private CopyOnWriteArrayList<ExportListener> exportListeners = new CopyOnWriteArrayList<ExportListener>();
	private CopyOnWriteArrayList<DeviceListener> deviceListeners = new CopyOnWriteArrayList<DeviceListener>();
	private CopyOnWriteArrayList<DockControllerListener> dockControllerListeners = new CopyOnWriteArrayList<DockControllerListener>();
	private CopyOnWriteArrayList<BasestationListener> basestationListeners = new CopyOnWriteArrayList<BasestationListener>();
	private CopyOnWriteArrayList<ReportListener> reportListeners = new CopyOnWriteArrayList<ReportListener>();
	private CopyOnWriteArrayList<DownloadListener> downloadListeners = new CopyOnWriteArrayList<DownloadListener>();
	private CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<VideoListener>();
	private CopyOnWriteArrayList<FileVerificationListener> verificationListeners = new CopyOnWriteArrayList<FileVerificationListener>();
	private CopyOnWriteArrayList<VdsSiteListener> vdsSiteListeners = new CopyOnWriteArrayList<VdsSiteListener>();
	private CopyOnWriteArrayList<PreprocessConfigChangeListener> preprocessConfigChangeListeners = new CopyOnWriteArrayList<PreprocessConfigChangeListener>();
	private CopyOnWriteArrayList<ConfigChangeListener> configChangeListeners = new CopyOnWriteArrayList<ConfigChangeListener>();
	/**
	 * Shared list for MiscListener and its subinterfaces; the class-keyed fire methods pass it
	 * with the wanted interface class to CollectionUtil.ofType instead of keeping one list per
	 * subinterface.
	 */
	private CopyOnWriteArrayList<MiscListener> miscListeners = new CopyOnWriteArrayList<MiscListener>();
	private CopyOnWriteArrayList<ComputerAnalysisListener> computerAnalysisListeners = new CopyOnWriteArrayList<ComputerAnalysisListener>();
	private CopyOnWriteArrayList<ImportListener> importListeners = new CopyOnWriteArrayList<ImportListener>();
	private CopyOnWriteArrayList<TvmWallListener> tvmWallListeners = new CopyOnWriteArrayList<TvmWallListener>();
	private CopyOnWriteArrayList<TvmEventLogListener> tvmEventLogListeners = new CopyOnWriteArrayList<TvmEventLogListener>();
	private CopyOnWriteArrayList<TvmConnectionStatusListener> tvmConnectionStatusListeners = new CopyOnWriteArrayList<TvmConnectionStatusListener>();
	private CopyOnWriteArrayList<AuditEntryLoggedListener> auditEntryLogListeners = new CopyOnWriteArrayList<AuditEntryLoggedListener>();
	private CopyOnWriteArrayList<DeviceStreamingListener> deviceStreamingListeners = new CopyOnWriteArrayList<DeviceStreamingListener>();
	private CopyOnWriteArrayList<VideoPropertiesListener> videoPropertiesListeners = new CopyOnWriteArrayList<VideoPropertiesListener>();
	private CopyOnWriteArrayList<ExportRecordingListener> exportRecordingListeners = new CopyOnWriteArrayList<ExportRecordingListener>();
	private CopyOnWriteArrayList<DevicesStreamingControlsListener> deviceStreamingControlsListeners = new CopyOnWriteArrayList<DevicesStreamingControlsListener>();
	private CopyOnWriteArrayList<DeviceEscalationListener> deviceEscalationListeners = new CopyOnWriteArrayList<DeviceEscalationListener>();
	private CopyOnWriteArrayList<MsiPortalNotificationListener> msiPortalNotificationListeners = new CopyOnWriteArrayList<MsiPortalNotificationListener>();

	/**
	 * Handed to each ErrorListener along with the error in fireError.
	 */
	private Logic logic;

	/**
	 * Runs every listener call and every completion sentinel. The ordering described in the
	 * comments below assumes it runs tasks one at a time in submission order.
	 */
	private ExecutorService eventExecutor;

	public PssServerListenerSet(Logic logic)
	{
		// Builds the default executor through ThreadUtil under the name PssServerListenerSet; the
		// other constructor accepts any ExecutorService instead.
		this(logic, ThreadUtil.newSingleThreadScheduledExecutor("PssServerListenerSet", 0L, true, false));
	}

	/**
	 * The executor passed in is shut down by shutdown through shutdownNow, so it should not be
	 * shared with work that must outlive this registry.
	 */
	public PssServerListenerSet(Logic logic, ExecutorService eventExecutor)
	{
		LOG.info("Creating PssServerListenerList");

		this.logic = logic;
		this.eventExecutor = eventExecutor;
	}

	/**
	 * Every instanceof check is independent, so a listener implementing several interfaces lands
	 * in each matching list and receives each kind of event. An object implementing none of them
	 * is silently ignored, and duplicates are not filtered.
	 */
	public void addServerListener(PssServerListener listener)
	{
		if (listener instanceof MiscListener)
			miscListeners.add((MiscListener)listener);
		if (listener instanceof ExportListener)
			exportListeners.add((ExportListener)listener);
		if (listener instanceof DeviceListener)
			deviceListeners.add((DeviceListener)listener);
		if (listener instanceof ReportListener)
			reportListeners.add((ReportListener)listener);
		if (listener instanceof DockControllerListener)
			dockControllerListeners.add((DockControllerListener)listener);
		if (listener instanceof BasestationListener)
			basestationListeners.add((BasestationListener)listener);
		if (listener instanceof DownloadListener)
			downloadListeners.add((DownloadListener)listener);
		if (listener instanceof VideoListener)
			videoListeners.add((VideoListener)listener);
		if (listener instanceof VdsSiteListener)
			vdsSiteListeners.add((VdsSiteListener)listener);
		if (listener instanceof PreprocessConfigChangeListener)
			preprocessConfigChangeListeners.add((PreprocessConfigChangeListener)listener);
		if (listener instanceof ConfigChangeListener)
			configChangeListeners.add((ConfigChangeListener)listener);
		if (listener instanceof ComputerAnalysisListener)
			computerAnalysisListeners.add((ComputerAnalysisListener)listener);
		if (listener instanceof ImportListener)
			importListeners.add((ImportListener)listener);
		if (listener instanceof TvmWallListener)
			tvmWallListeners.add((TvmWallListener)listener);
		if (listener instanceof TvmEventLogListener)
			tvmEventLogListeners.add((TvmEventLogListener)listener);
		if (listener instanceof TvmConnectionStatusListener)
			tvmConnectionStatusListeners.add((TvmConnectionStatusListener)listener);
		if (listener instanceof FileVerificationListener)
			verificationListeners.add((FileVerificationListener)listener);
		if (listener instanceof AuditEntryLoggedListener)
			auditEntryLogListeners.add((AuditEntryLoggedListener)listener);
		if (listener instanceof DeviceStreamingListener)
			deviceStreamingListeners.add((DeviceStreamingListener)listener);
		if (listener instanceof VideoPropertiesListener)
			videoPropertiesListeners.add((VideoPropertiesListener)listener);
		if (listener instanceof ExportRecordingListener)
			exportRecordingListeners.add((ExportRecordingListener)listener);
		if (listener instanceof DevicesStreamingControlsListener)
			deviceStreamingControlsListeners.add((DevicesStreamingControlsListener)listener);
		if (listener instanceof DeviceEscalationListener)
			deviceEscalationListeners.add((DeviceEscalationListener)listener);
		if (listener instanceof MsiPortalNotificationListener)
			msiPortalNotificationListeners.add((MsiPortalNotificationListener)listener);
	}

	/**
	 * Mirrors addServerListener. CopyOnWriteArrayList.remove drops only the first equal entry, so
	 * a listener added twice stays registered once after one removal. Tasks already queued for the
	 * listener still run.
	 */
	public void removeServerListener(PssServerListener listener)
	{
		if (listener instanceof MiscListener)
			miscListeners.remove(listener);
		if (listener instanceof ExportListener)
			exportListeners.remove(listener);
		if (listener instanceof DeviceListener)
			deviceListeners.remove(listener);
		if (listener instanceof ReportListener)
			reportListeners.remove(listener);
		if (listener instanceof DockControllerListener)
			dockControllerListeners.remove(listener);
		if (listener instanceof BasestationListener)
			basestationListeners.remove(listener);
		if (listener instanceof DownloadListener)
			downloadListeners.remove(listener);
		if (listener instanceof VideoListener)
			videoListeners.remove(listener);
		if (listener instanceof VdsSiteListener)
			vdsSiteListeners.remove(listener);
		if (listener instanceof PreprocessConfigChangeListener)
			preprocessConfigChangeListeners.remove(listener);
		if (listener instanceof ConfigChangeListener)
			configChangeListeners.remove(listener);
		if (listener instanceof ComputerAnalysisListener)
			computerAnalysisListeners.remove(listener);
		if (listener instanceof ImportListener)
			importListeners.remove(listener);
		if (listener instanceof TvmWallListener)
			tvmWallListeners.remove(listener);
		if (listener instanceof TvmEventLogListener)
			tvmEventLogListeners.remove(listener);
		if (listener instanceof TvmConnectionStatusListener)
			tvmConnectionStatusListeners.remove(listener);
		if (listener instanceof FileVerificationListener)
			verificationListeners.remove(listener);
		if (listener instanceof AuditEntryLoggedListener)
			auditEntryLogListeners.remove(listener);
		if (listener instanceof DeviceStreamingListener)
			deviceStreamingListeners.remove(listener);
		if (listener instanceof VideoPropertiesListener)
			videoPropertiesListeners.remove(listener);
		if (listener instanceof ExportRecordingListener)
			exportRecordingListeners.remove(listener);
		if (listener instanceof DevicesStreamingControlsListener)
			deviceStreamingControlsListeners.remove(listener);
		if (listener instanceof DeviceEscalationListener)
			deviceEscalationListeners.remove(listener);
		if (listener instanceof MsiPortalNotificationListener)
			msiPortalNotificationListeners.remove(listener);
	}

	/**
	 * ErrorListener is reached through the misc list by class. Like every fire method, this
	 * returns as soon as the calls are queued, before any listener has run.
	 */
	public void fireError(final Throwable t)
	{
		fireEvent(ErrorListener.class, "Error", l->l.error(logic, t));
	}

	public void deviceUpdated(final DeviceController controller)
	{
		fireEvent(deviceListeners, "deviceUpdated", l->l.deviceUpdated(controller));
	}

	/**
	 * The listener runs later on the executor thread, so the operator association must already be
	 * loaded when the event is fired. The check only runs when assertions are enabled.
	 */
	public void fireVideoFileUpdated(final VideoFile videoFile)
	{
		assert (Hibernate.isInitialized(videoFile.getOperator()));

		fireEvent(videoListeners, "videoFileUpdated", l->l.videoFileUpdated(videoFile));
	}

	/**
	 * Same operator precondition as fireVideoFileUpdated; the visit is passed through to listeners
	 * unchanged.
	 */
	public void fireVideoFilePlaybackEnabled(final VideoFile videoFile, final PssVisit visit)
	{
		assert (Hibernate.isInitialized(videoFile.getOperator()));

		fireEvent(videoListeners, "videoFilePlaybackEnabled", l->l.videoFilePlaybackEnabled(videoFile, visit));
	}

	public void fireVideoFileDeleted(final VideoFile videoFile)
	{
		fireEvent(videoListeners, "videoFileDeleted", l->l.videoFileDeleted(videoFile));
	}

	public void fireFileVerificationUpdated(final long fileId, final FileVerificationState state, final TimestampVerificationState timestampVerificationState)
	{
		fireEvent(verificationListeners, "fileVerificationUpdated", l->l.verificationUpdated(fileId, state, timestampVerificationState));
	}

	public void fireVideoDownloadCompleted(final VideoFile downloadedVideoFile)
	{
		fireEvent(downloadListeners, "videoDownloadCompleted", l->l.videoDownloadCompleted(downloadedVideoFile));
	}

	public void fireExportJobAdded(final ExportJob job)
	{
		fireEvent(exportListeners, "exportJobAdded", l->l.exportJobAdded(job));
	}

	public void fireExportJobUpdated(final ExportJob job)
	{
		fireEvent(exportListeners, "exportJobUpdated", l->l.exportJobUpdated(job));
	}

	public void fireExportJobDeleted(final ExportJob job)
	{
		fireEvent(exportListeners, "exportJobDeleted", l->l.exportJobDeleted(job));
	}

	public void fireExportJobAnonymousAccessLinkUpdated(ExportJob job)
	{
		fireEvent(exportListeners, "exportJobAnonLinkUpdate", l->l.exportAnonymousAccessLinkUpdated(job));
	}

	public void fireExportRecordingUpdated(ExportRecording recording)
	{
		fireEvent(exportRecordingListeners, "exportRecordingUpdated", l->l.exportRecordingUpdated(recording));
	}

	public void fireScheduledReportJobAdded(final ScheduledReport scheduledReport)
	{
		fireEvent(reportListeners, "scheduledReportJobAdded", l->l.scheduledReportJobAdded(scheduledReport));
	}

	public void fireScheduledReportJobUpdated(final ScheduledReport scheduledReport)
	{
		fireEvent(reportListeners, "scheduledReportJobUpdated", l->l.scheduledReportJobUpdated(scheduledReport));
	}

	public void fireScheduledReportJobDeleted(final ScheduledReport scheduledReport)
	{
		fireEvent(reportListeners, "scheduledReportJobDeleted", l->l.scheduledReportJobDeleted(scheduledReport));
	}

	public void fireVdsSiteExportUpdated(final VdsSiteExport export)
	{
		fireEvent(vdsSiteListeners, "vdsSiteExportUpdated", l->l.vdsSiteExportUpdated(export));
	}

	public void fireVdsSiteChanged(final VdsSiteController site, final int changedFlags)
	{
		fireEvent(vdsSiteListeners, "vdsSiteChanged", l->l.vdsSiteChanged(site, changedFlags));
	}

	public void fireServiceStatusUpdated(final boolean serviceFrozen)
	{
		// Class-based routing: only misc listeners implementing ServiceStatusListener are called,
		// and they come from the misc list rather than a list of their own.
		fireEvent(ServiceStatusListener.class, "serviceStatusUpdated", l->l.serviceStatusUpdated(serviceFrozen));
	}

	public void fireGlobalLicenceExpiryStateChanged(final GlobalLicenceExpiryState state)
	{
		fireEvent(GlobalLicenceExpiryStateListener.class, "globalLicenceExpiryStateChanged", l->l.globalLicenceExpiryStateChanged(state));
	}

	public void fireSystemHealthCheckStateChanged()
	{
		fireEvent(SystemHealthCheckStateListener.class, "systemHealthCheckUpdated", l->l.systemHealthCheckStateChanged());
	}

	public void fireDynamicLicenceStateChanged()
	{
		fireEvent(DynamicLicenceStateListener.class, "dynamicLicenceStateChanged", l->l.licensedFeaturesChanged());
	}

	public void fireFilesystemBytesAltered(final Map<Filesystem.FileSpaceCategory, FileStorageBytes> storageData)
	{
		fireEvent(FilesystemUsageListener.class, "filesystemBytesAltered", l->l.filesystemBytesAltered(storageData));
	}

	public void fireReportJobAdded(final ReportJob job)
	{
		fireEvent(reportListeners, "reportJobAdded", l->l.reportJobAdded(job));
	}

	public void fireReportJobUpdated(final ReportJob updatedJob)
	{
		fireEvent(reportListeners, "reportJobUpdated", l->l.reportJobUpdated(updatedJob));
	}

	/**
	 * percentComplete is a boxed Integer handed on as it is, so a null value reaches listeners
	 * unchanged.
	 */
	public void fireReportJobProgress(ReportJob job, Integer percentComplete, String message)
	{
		fireEvent(reportListeners, "reportJobProgress", l->l.reportJobProgress(job, percentComplete, message));
	}

	public void fireReportJobDeleted(final ReportJob job)
	{
		fireEvent(reportListeners, "reportJobDeleted", l->l.reportJobDeleted(job));
	}

	public void fireDockControllerStatusChanged(final DockControllerController dockController)
	{
		fireEvent(dockControllerListeners, "dockControllerUpdated", l->l.dockControllerStatusChanged(dockController));
	}

	public void fireBasestationStatusChanged(BasestationController bsController)
	{
		fireEvent(basestationListeners, "basestationStatusChanged", l->l.basestationChanged(bsController));
	}

	/**
	 * Fire-and-forget form: returns once the preprocess stage is queued, before any listener has
	 * seen the change.
	 */
	public void fireConfigurationChanged(final ConfigChangeInfo changes)
	{
		fireConfigurationChanged(changes, false);
	}

	/**
	 * Runs in two stages: preprocess listeners first, then configuration listeners in two passes.
	 * With waitForFiredEvent set, the caller blocks until the configuration stage has delivered
	 * this change.
	 */
	public void fireConfigurationChanged(final ConfigChangeInfo changes, boolean waitForFiredEvent)
	{
		// An empty change set fires nothing at all, and in waiting mode the method returns at once
		// without blocking.
		if (changes.hasChanges())
		{
			if (!waitForFiredEvent)
			{
				// Each preprocess listener gets the change and a completion callback.
				// finishFireConfigurationChanged is queued only after all of them have called
				// their callback or thrown.
				fireEvent(preprocessConfigChangeListeners, "configurationChange-preprocess",
						(l, f)->l.preprocessConfigurationChanged(changes, f), ()->finishFireConfigurationChanged(changes));
			}
			else
			{
				try
				{
					// Released by the temporary listener below once the configurationChanged stage
					// delivers this exact change object.
					CountDownLatch latch = new CountDownLatch(1);

					// One-shot listener matched by reference (==), so a different ConfigChangeInfo
					// fired at the same time by another caller cannot release this wait.
					PssServerListener listener = new ConfigChangeListener()
					{
						@Override
						public void configurationChanged(ConfigChangeInfo changeInfo)
						{
							if (changeInfo == changes)
							{
								// Removing itself from inside its own callback leaves the pass in
								// progress untouched, because that pass iterates a copy-on-write
								// snapshot.
								removeServerListener(this);
								latch.countDown();
							}
						}
					};

					// Registered before firing, so it is already in configChangeListeners when
					// finishFireConfigurationChanged later walks that list. Registering afterwards
					// could miss the event.
					addServerListener(listener);

					fireEvent(preprocessConfigChangeListeners, "configurationChange-preprocess",
							(l, f)->l.preprocessConfigurationChanged(changes, f), ()->finishFireConfigurationChanged(changes));

					// Blocks with no timeout, so if any preprocess listener never calls its
					// callback, this call never returns. If the executor has a single thread,
					// calling this from a listener running on that thread would block the very
					// thread that must deliver the event.
					latch.await();
				}
				catch (InterruptedException e)
				{
					// On interruption the wait is abandoned, but the event carries on through the
					// executor, and the temporary listener still removes itself when it fires.
					LOG.error(e, "Unexpected interruption waiting for fired event");
				}
			}
		}
	}

	/**
	 * Runs as the afterFired action of the preprocess stage, on whichever thread brings the
	 * pending count to zero. It splits configuration listeners into two passes by
	 * invokeAfterOtherListeners. All first-pass tasks are queued before any second-pass task, so
	 * on an in-order executor the flagged listeners see the change only after every other listener
	 * has handled it.
	 */
	private void finishFireConfigurationChanged(final ConfigChangeInfo changes)
	{
		fireEvent(configChangeListeners, "configurationChange", l->{
			if (!l.invokeAfterOtherListeners())
			{
				l.configurationChanged(changes);
			}
		});

		// The flag is read again in this pass, so a listener is called exactly once only if
		// invokeAfterOtherListeners gives the same answer both times.
		fireEvent(configChangeListeners, "configurationChange-2nd-pass", l->{
			if (l.invokeAfterOtherListeners())
			{
				l.configurationChanged(changes);
			}
		});
	}

	public void fireLiveStatsUpdated()
	{
		fireEvent(LiveStatsListener.class, "liveStatsUpdated", l->l.liveStatsUpdated());
	}

	public void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report)
	{
		fireEvent(PlatformChangeStatusListener.class, "platformChangeStatusUpdated", l->l.platformChangeStatusUpdated(report));
	}

	public void fireBackupStatusUpdated(BackupStatusAdto backupStatus)
	{
		fireEvent(BackupStatusListener.class, "backupStatusUpdated", l->l.backupStatusUpdated(backupStatus));
	}

	public void fireUserImportStatusUpdated(final UserImportStatusAdto status)
	{
		fireEvent(UserImportToolListener.class, "userImportStatusUpdated", l->l.executionStatusUpdated(status));
	}

	public void fireComputerAnalysisJobAdded(final ComputerAnalysisJob job)
	{
		fireEvent(computerAnalysisListeners, "analysisJobAdded", l->l.analysisJobAdded(job));
	}

	public void fireComputerAnalysisJobUpdated(final ComputerAnalysisJob job)
	{
		fireEvent(computerAnalysisListeners, "analysisJobUpdated", l->l.analysisJobUpdated(job));
	}

	public void fireComputerAnalysisJobDeleted(final ComputerAnalysisJob job)
	{
		fireEvent(computerAnalysisListeners, "analysisJobDeleted", l->l.analysisJobDeleted(job));
	}

	public void fireImportJobAdded(final ImportJob job)
	{
		fireEvent(importListeners, "importJobAdded", l->l.importJobAdded(job));
	}

	public void fireImportJobUpdated(final ImportJob job)
	{
		fireEvent(importListeners, "importJobUpdated", l->l.importJobUpdated(job));
	}

	public void fireImportJobDeleted(final ImportJob job)
	{
		fireEvent(importListeners, "importJobDeleted", l->l.importJobDeleted(job));
	}

	public void fireTvmWallUpdated(final TvmWall wall)
	{
		fireEvent(tvmWallListeners, "tvmWallUpdated", l->l.wallUpdated(wall));
	}

	public void fireTvmEventLogged(final TvmEvent event)
	{
		fireEvent(tvmEventLogListeners, "tvmEventAdded", l->l.tvmEventLogged(event));
	}

	public void fireTvmConnectionStatusUpdated(final DevAgentConnectionStatus status)
	{
		fireEvent(tvmConnectionStatusListeners, "tvmConnectionStatusUpdated", l->l.connectionStatusUpdated(status));
	}

	public void fireCryptoKeyRecovered()
	{
		fireEvent(CryptoKeyStateChangeListener.class, "cryptoKey-recovered", l->l.cryptoKeyRecovered());
	}

	/**
	 * prepFinished runs once every CryptoKeyStateChangeListener has called the callback it was
	 * given, or has thrown. With none registered it still runs, from the sentinel task.
	 */
	public void fireCryptoKeyAboutToReset(final Runnable prepFinished)
	{
		fireEvent(CryptoKeyStateChangeListener.class, "cryptoKey-preprocess", (l, f)->l.cryptoKeyResetting(f), prepFinished);
	}

	public void fireAuditEntriesLogged(final List<AuditEntry> entries)
	{
		fireEvent(auditEntryLogListeners, "auditEntriesLogged", l->l.auditEntriesLogged(entries));
	}

	public void fireUpdateVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, PssUserOrGroup previousOwner, Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, boolean isDeleted)
	{
		fireEvent(VideoNotificationCountListener.class, "updateVideoNotificationCount", l->l.updateVideoNotificationCount(videoFile, owner, previousOwner, addShares, removeShares, isDeleted));
	}

	public void fireUpdateDownloadedVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted)
	{
		fireEvent(VideoNotificationCountListener.class, "updateDownloadedVideoNotificationCount", l->l.updateDownloadedVideoNotificationCount(videoFile, owner, isDeleted));
	}

	public void fireUpdateIncidentNotificationCount(Incident incident, PssUserOrGroup owner, PssUserOrGroup previousOwner, Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, boolean isDeleted)
	{
		fireEvent(IncidentNotificationCountListener.class, "updateIncidentNotificationCount", l->l.updateIncidentNotificationCount(incident, owner, previousOwner, addShares, removeShares, isDeleted));
	}

	public void fireUpdateExportNotificationCount(ExportJob job, boolean isDeleted)
	{
		fireEvent(ExportNotificationCounterListener.class, "updateExportNotificationCount", l->l.updateExportNotificationCount(job, isDeleted));
	}

	public void fireUpdateImportNotificationCount(ImportJob job, boolean isDeleted)
	{
		fireEvent(ImportNotificationCounterListener.class, "updateImportNotificationCount", l->l.updateImportNotificationCount(job, isDeleted));
	}

	public void fireUpdateRedactionNotificationCount(RedactionProject job)
	{
		fireEvent(RedactionNotificationListener.class, "updateRedactionNotificationCount", l->l.updateRedactionNotificationCount(job));
	}

	public void fireAppWarningNotificationCount()
	{
		fireEvent(AppWarningNotificationCounterListener.class, "updateAppWarningNotificationCount", AppWarningNotificationCounterListener::updateAppWarningNotificationCount);
	}

	public void fireNotificationCleared(PssUserOrGroup user, NotificationType type)
	{
		fireEvent(NotificationListener.class, "notificationCleared", l->l.clearNotification(user, type));
	}

	public void fireUpdateRedactionProjectStatus(RedactionProject redactionProject)
	{
		fireEvent(RedactionProjectListener.class, "redactionProjectStatusUpdated", l->l.updateRedactionProjectStatus(redactionProject));
	}

	public void fireUpdateRedactionProjectProgress(RedactionProject redactionProject, CalipsaRedactionProgressStage stage, int progress)
	{
		fireEvent(RedactionProjectProgressListener.class, "redactionProjectProgressUpdated", l->l.updateRedactionProjectProgress(redactionProject, stage, progress));
	}

	public void fireDeviceStreamStarted(DeviceController controller)
	{
		fireEvent(deviceStreamingListeners, "deviceStreamStarted", l->l.streamStarted(controller));
	}

	public void fireDeviceStreamStopped(DeviceController controller)
	{
		fireEvent(deviceStreamingListeners, "deviceStreamStopped", l->l.streamStopped(controller));
	}

	public void fireDeviceEscalationStarted(DeviceController controller)
	{
		fireEvent(deviceEscalationListeners, "deviceEscalationStarted", l->l.escalationStarted(controller));
	}

	public void fireDeviceEscalationStopped(DeviceController controller)
	{
		fireEvent(deviceEscalationListeners, "deviceEscalationStopped", l->l.escalationStopped(controller));
	}

	/**
	 * Here it is the device association that must already be loaded before the entity reaches the
	 * executor thread; as above, the check only runs with assertions enabled.
	 */
	public void fireVideoFilePropertiesUpdated(final VideoFile videoFile)
	{
		assert(Hibernate.isInitialized(videoFile.getDevice()));
		fireEvent(videoPropertiesListeners, "videoFilePropertiesUpdated", l->l.videoFilePropertiesUpdated(videoFile));
	}

	public void fireDeviceAvStreamingControlsChanged(DeviceAvStreamController deviceController)
	{
		fireEvent(deviceStreamingControlsListeners, "deviceStreamControlsUpdated",
				l->l.deviceStreamControlsUpdated(deviceController));
	}

	public void fireMsiPortalConfigurationUpdated(final MsiPortalMetadataAdto portalMetadata)
	{
		fireEvent(msiPortalNotificationListeners, "msiPortalConfigurationUpdated",
				l->l.configurationUpdated(portalMetadata));
	}

	/**
	 * shutdownNow tries to stop the running task and drops the queued ones, including any pending
	 * completion sentinel. An afterFired action, or a caller waiting in fireConfigurationChanged,
	 * may therefore never finish.
	 */
	public void shutdown()
	{
		eventExecutor.shutdownNow();
	}

	/**
	 * Queues one task per listener and returns without waiting. Each task catches and logs
	 * anything its listener throws, tagged with description, so a failure neither reaches the
	 * caller nor skips the remaining listeners. For the copy-on-write lists, the loop sees the
	 * membership as it was at call time.
	 */
	private <T extends PssServerListener> void fireEvent(final Iterable<T> listeners, final String description, final Consumer<T> fireFunc)
	{
		try
		{
			for (T listener : listeners)
			{
				// The loop variable is captured per iteration, so each task calls the listener it
				// was queued for.
				eventExecutor.execute(() -> {
					try
					{
						fireFunc.accept(listener);
					}
					catch (Throwable t)
					{
						LOG.error(t, "Error firing event %s", description);
					}
				});
			}
		}
		catch (RejectedExecutionException e)
		{
			// A rejection, as after shutdown, ends the loop. Listeners after the rejected one are
			// not queued, and the event is only logged.
			LOG.error("Cannot fire event %s", description);
		}
	}

	/**
	 * Takes a class instead of a list because MiscListener subinterfaces share one list. Whatever
	 * CollectionUtil.ofType yields for the misc list and the class is fired like any other list.
	 */
	private <T extends MiscListener> void fireEvent(Class<T> cls, String description, Consumer<T> fireFunc)
	{
		fireEvent(CollectionUtil.ofType(miscListeners, cls), description, fireFunc);
	}

	/**
	 * Counting variant for two-phase events. fireFunc receives the listener and a completion
	 * callback, and afterFired runs once every listener that was called has finished and the
	 * sentinel task has run.
	 */
	private <T extends PssServerListener> void fireEvent(final Iterable<T> listeners, final String description, final BiConsumer<T, Runnable> fireFunc, final Runnable afterFired)
	{
		// Starts at 1 rather than 0. The extra count belongs to the sentinel queued at the end, so
		// the total cannot reach zero before the sentinel has run. Example with two listeners on
		// an in-order executor, where the first finishes later: task 1 makes it 2; task 2 makes it
		// 3 and its listener finishes at once, back to 2; the sentinel brings it to 1; when
		// listener 1 finally calls back, it reaches 0 and afterFired runs on that caller's thread.
		AtomicInteger listenersLeft = new AtomicInteger(1);

		fireEvent(listeners, description, l->{
			// Counted when the task runs, not when it is queued. The sentinel queued afterwards
			// therefore sees these counts only if it runs after these tasks.
			listenersLeft.incrementAndGet();

			/*
			 * Not a CAS loop, it's just CAS so we don't get called twice - if we did get called twice then it would break
			 * the atomic countDown.
			 */
			AtomicBoolean b = new AtomicBoolean(false);

			// Handed to the listener as its completion callback. It may be called on any thread at
			// any later time, and afterFired runs on the thread whose call brings the count to
			// zero.
			Runnable finished = ()->{
				if (b.compareAndSet(false, true) && listenersLeft.decrementAndGet() == 0)
					afterFired.run();
			};

			try
			{
				fireFunc.accept(l, finished);
			}
			catch (Throwable t)
			{
				// A listener that throws counts as finished, so it cannot hold up afterFired.
				finished.run();
				// Rethrown so the wrapping task in the basic overload logs it under this event's
				// description.
				throw t;
			}
		});

		/*
		 * Ensure afterFired is run even if no listeners
		 */
		eventExecutor.execute(()->{
			// Drops the extra count from the start. If every listener has already called its
			// callback by now, this task runs afterFired itself; otherwise the last callback does.
			if (listenersLeft.decrementAndGet() == 0)
				afterFired.run();
		});
	}

	/**
	 * MiscListener form of the counting overload, used by fireCryptoKeyAboutToReset.
	 */
	private <T extends MiscListener> void fireEvent(Class<T> cls, String description, BiConsumer<T, Runnable> fireFunc, Runnable afterFired)
	{
		fireEvent(CollectionUtil.ofType(miscListeners, cls), description, fireFunc, afterFired);
	}

	/**
	 * Waits on a no-op queued behind the existing work. Work queued by those events themselves,
	 * such as the configuration passes queued after preprocessing, may still be pending when this
	 * returns. Any failure, including interruption or a shut-down executor, is swallowed and flush
	 * simply returns.
	 */
	public void flush()
	{
		try
		{
			// Blocks until previously queued events have run
			eventExecutor.submit(()->{}).get();
		}
		catch (Throwable t)
		{
		}
	}
}
