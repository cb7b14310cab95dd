/*
 * Gathers server-wide live statistics: recording code calls the track methods to add to atomic
 * counters, and a scheduled collator periodically builds a new snapshot entry from those counters,
 * the device, dock, site, session, download and file-space logic, and database queries. Each
 * snapshot is added to a shared report under lock, and listeners are then notified. The
 * constructor only reads settings and seeds the report; collection starts only once
 * logicInitComplete supplies the Logic and this node is the database core. Worker nodes instead
 * send deltas from buildWorkerReport, which the core adds in through trackWorkerStats.
 */
package com.albenex.pss.manager.logic.livestats;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.db.dao.FileSpaceDao.FileSpaceSummaryRow;
import com.albenex.pss.manager.logic.device.DeviceAvailabilityTracker;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.model.vds.PssActiveWebSessionSummary;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto.FileSpaceState;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsReportAdto;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsReportAdto.LiveStatsDownloadEntry;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsReportAdto.LiveStatsEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsReportAdto.LiveStatsFileSpaceEntry;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsWorkerReportAdto;
import com.albenex.pss.mediaserver.MediaRequestStatsTracker;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class LiveStatsTracker implements MediaRequestStatsTracker {
    private static final Log LOG = Log.makeLog();

    /**
     * Idle limit in milliseconds passed to the web session summary: 1000 * 60 * 5 = 300,000 ms,
     * i.e. five minutes.
     */
    public final static long USERS_IDLE_TIMEOUT = 1000 * 60 * 5;

    /**
     * Guards liveStatsReport and the previous-total fields, so that readers, the collator and
     * worker updates never see a half-updated report.
     */
    private Object lock = new Object();
    private Logic logic;
    private PssServerListenerSet listeners;

    /**
     * Collation period in milliseconds, used both as the initial delay and as the repeat rate, and
     * copied into the report on each update.
     */
    private long updateInterval;
    private boolean enabled = true;

    private ScheduledThreadPoolExecutor executor;
    private LiveStatsReportAdto liveStatsReport;

    /**
     * Running totals since startup, updated lock-free by the track methods; snapshots and worker
     * reports derive per-interval deltas from them.
     */
    private AtomicLong mediaFramesProcessed = new AtomicLong();
    private AtomicLong footageBytesWritten = new AtomicLong();
    private AtomicLong videoFilesTotal = new AtomicLong();

    /**
     * Totals already sent in the last worker report, so the next report carries only the growth
     * since then.
     */
    private long previousFootageBytesWrittenTotal = 0;
    private long previousMediaFramesProcessedTotal = 0;

    private DeviceAvailabilityTracker deviceAvailabilityTracker;

    /**
     * Seeds the report with an empty entry timed now, so the first collation has a previous entry
     * to compute deltas and intervals against.
     */
    public LiveStatsTracker(InitSettings initSettings, PssServerListenerSet listeners) {
        this.listeners = listeners;
        enabled = initSettings.liveStatsEnabled();
        updateInterval = initSettings.liveStatsInterval();
        liveStatsReport = createLiveStatsReport();
    }

    /**
     * Must be called before any collation can run, because the collator and the availability
     * tracker both need the Logic set here.
     */
    public void logicInitComplete(Logic logic) {
        this.logic = logic;
        // Collation runs only on the database core node; on any other node enabled is switched off
        // and no executor is created.
        if (enabled && !logic.gridLogic().isDbCore()) {
            LOG.info("LiveStats collation disabled for worker nodes.");
            enabled = false;
        }
        if (enabled) {
            deviceAvailabilityTracker = new DeviceAvailabilityTracker(logic);
            // A single daemon thread means collations never overlap and the thread does not keep
            // the JVM alive.
            executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "LiveStatCollator");
                    t.setDaemon(true);
                    return t;
                }
            });
            // Delayed runs still queued when the executor shuts down are dropped rather than run.
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            LiveStatCollator collator = new LiveStatCollator();
            executor.scheduleAtFixedRate(collator, updateInterval, updateInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the collator thread; errors during shutdown are logged but not rethrown.
     */
    public void serverShuttingDown() {
        try {
            if (executor != null) {
                executor.shutdownNow();
            }
            logic = null;
        } catch (Throwable t) {
            LOG.error("Error shutting down LiveStats executor");
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Builds the returned report from the shared one while holding the lock, so callers get a
     * consistent view limited by historySince.
     */
    public LiveStatsReportAdto getLatestStats(Date historySince) {
        LiveStatsReportAdto adto;
        synchronized (lock) {
            adto = new LiveStatsReportAdto(liveStatsReport, historySince);
        }
        return adto;
    }

    public void trackFootageBytesWritten(long bytes) {
        footageBytesWritten.addAndGet(bytes);
    }

    public void trackMediaFramesProcessed(long frames) {
        mediaFramesProcessed.addAndGet(frames);
    }

    public void trackVideoFilesAdded(int count) {
        videoFilesTotal.addAndGet(count);
    }

    /**
     * Decrements the total by passing a negated count to the same atomic add used for additions.
     */
    public void trackVideoFilesDeleted(int count) {
        videoFilesTotal.addAndGet(-count);
    }

    /**
     * Adds a worker's per-interval deltas into this node's totals; the worker values are already
     * differences, so adding them keeps the totals cumulative.
     */
    public void trackWorkerStats(String name, LiveStatsWorkerReportAdto liveStats) {
        synchronized (lock) {
            trackMediaFramesProcessed(liveStats.mediaFramesProcessed);
            trackFootageBytesWritten(liveStats.footageBytesWritten);
        }
    }

    /**
     * Returns the growth since the previous call and remembers the current totals; for example
     * totals of 1,500 frames after a previous 1,000 give a report of 500, and a repeat call with
     * no new frames gives 0.
     */
    public LiveStatsWorkerReportAdto buildWorkerReport() {
        LiveStatsWorkerReportAdto workerReport;
        synchronized (lock) {
            workerReport = new LiveStatsWorkerReportAdto();
            long footageBytesWrittenTotal = footageBytesWritten.get();
            long mediaFramesProcessedTotal = mediaFramesProcessed.get();
            workerReport.footageBytesWritten = footageBytesWrittenTotal - previousFootageBytesWrittenTotal;
            workerReport.mediaFramesProcessed = mediaFramesProcessedTotal - previousMediaFramesProcessedTotal;
            previousFootageBytesWrittenTotal = footageBytesWrittenTotal;
            previousMediaFramesProcessedTotal = mediaFramesProcessedTotal;
        }
        return workerReport;
    }

    /**
     * Runs on the executor thread every updateInterval; each run produces exactly one snapshot
     * unless an exception stops it first.
     */
    private class LiveStatCollator implements Runnable {
        public void run() {
            try {
                try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                    LiveStatsEntryAdto previousEntry;
                    synchronized (lock) {
                        // Copies the latest entry under the lock so the collectors can read it
                        // without holding the lock during database and logic calls.
                        previousEntry = new LiveStatsEntryAdto(liveStatsReport.latest);
                    }
                    // The new entry starts from the previous one, so values a collector does not
                    // reset, such as the running daily byte count, can continue from it.
                    LiveStatsEntryAdto entry = new LiveStatsEntryAdto(previousEntry);
                    entry.time = new Date();
                    // Device, dock, download and vehicle counts are gathered only when the device
                    // feature is present.
                    if (PssOptionalFeature.hasDevices()) {
                        collectDeviceStats(entry);
                        collectDockControllerStats(entry);
                        collectDownloadStats(entry, previousEntry);
                        collectVehicleStats(entry);
                    }
                    collectFootageBytesWritten(entry, previousEntry);
                    collectSitesStats(entry, ctxt);
                    collectUserSessionStats(entry);
                    collectPlaybackRate(entry, previousEntry);
                    collectFileSpaceStats(entry, ctxt);
                    collectVideoFileCounts(entry, ctxt);
                    // Adds the finished snapshot and update metadata together under the lock, so
                    // readers never see a snapshot without its update time.
                    synchronized (lock) {
                        liveStatsReport.addSnapshot(entry);
                        liveStatsReport.updateTime = new Date();
                        liveStatsReport.updateInterval = updateInterval;
                    }
                    // Listeners are notified after the lock is released.
                    listeners.fireLiveStatsUpdated();
                }
                // Availability data is collected after the read-only context has closed, and is
                // skipped if any earlier step threw.
                deviceAvailabilityTracker.collectAvailabilityData();
            } catch (Throwable t) {
                // Errors are logged only while the server is not shutting down, which avoids noise
                // from interrupted runs during shutdown.
                if (!logic.isShuttingDown()) {
                    LOG.error(t, "Error collating Live Stats");
                }
            }
        }
    }

    /**
     * Computes cumulative, per-snapshot and per-second write figures from the atomic total and the
     * previous snapshot.
     */
    private void collectFootageBytesWritten(LiveStatsEntryAdto entry, LiveStatsEntryAdto previousEntry) {

        entry.footageBytesWrittenTotal = footageBytesWritten.get();

        long diff = entry.footageBytesWrittenTotal - previousEntry.footageBytesWrittenTotal;
        long interval = entry.time.getTime() - previousEntry.time.getTime();


        entry.footageBytesWrittenSinceLastSnapshot = diff;
        // Bytes per second: e.g. 50,000,000 bytes over a 10,000 ms interval gives 50,000,000 *
        // 1000 / 10,000 = 5,000,000; a zero or negative interval yields 0 instead of dividing by
        // it.
        entry.ingestRate = (interval > 0 ? (diff * 1000) / interval : 0);

        LocalDate previousDate = DateUtil.toServerLocalDate(previousEntry.time);
        LocalDate dt = LocalDate.now();

        // A change of day of week between the previous snapshot and now restarts the daily count
        // at zero; otherwise this interval's bytes are added to the carried-over value.
        if (dt.getDayOfWeek() != previousDate.getDayOfWeek()) {
            entry.footageBytesWrittenToday = 0;
        } else {
            entry.footageBytesWrittenToday += diff;
        }

    }

    /**
     * Derives the frame delta and a playback rate from the frame total and the elapsed time since
     * the previous snapshot.
     */
    private void collectPlaybackRate(LiveStatsEntryAdto entry, LiveStatsEntryAdto previousEntry) {

        entry.mediaFramesProcessedTotal = mediaFramesProcessed.get();

        long diff = entry.mediaFramesProcessedTotal - previousEntry.mediaFramesProcessedTotal;
        long interval = entry.time.getTime() - previousEntry.time.getTime();

        if (interval > 0) {
            // The frame delta is divided by 27.5 and then by the elapsed seconds; e.g. 550 frames
            // over 10,000 ms gives (550 / 27.5) / 10.0 = 2.0.
            entry.mediaPlaybackRate = (diff / 27.5) / (interval / 1000.0);
        } else {
            entry.mediaPlaybackRate = 0;
        }

        entry.mediaFramesProcessedSinceLastSnapshot = diff;

    }

    /**
     * Resets every device bucket first, then places each non-vehicle device in exactly one bucket
     * according to its simple status.
     */
    private void collectDeviceStats(LiveStatsEntryAdto entry) {
        entry.devicesAvailableRfid = 0;
        entry.devicesAvailableManualOnly = 0;
        entry.devicesAvailableCharging = 0;
        entry.devicesAvailableNotCharging = 0;
        entry.devicesDownloading = 0;
        entry.devicesReady = 0;
        entry.devicesInUse = 0;
        entry.devicesStreamAvailable = 0;
        entry.devicesOther = 0;
        entry.devicesError = 0;
        entry.devicesAllocated = 0;
        entry.devicesServiceRequired = 0;
        entry.devicesMaintenanceRequired = 0;
        logic.deviceLogic().getAllNonVehicles().forEach(controller -> {
            SimpleWebStatus stat = controller.getStatus().getSimpleWebStatus();
            switch (stat) {
                case Unassigned:
                    // Unassigned devices are split further by charge status; charged or ready
                    // devices are counted as RFID or manual-only depending on touch assignment.
                    switch (controller.getChargeStatus().getSimpleWebStatus()) {
                        case Charged:
                        case ChargingReady:
                        case NotChargingDockedReady:
                        case OldSite:
                            if (controller.getTouchAssignEnabled()) {
                                entry.devicesAvailableRfid++;
                            } else {
                                entry.devicesAvailableManualOnly++;
                            }
                            break;
                        case ChargingNotReady:
                            entry.devicesAvailableCharging++;
                            break;
                        default:
                            entry.devicesAvailableNotCharging++;
                            break;
                    }
                    break;
                case Ready:
                    entry.devicesReady++;
                    break;
                case InUse:
                case InUseConnected:
                    // Devices in use with a stream available are counted under stream-available
                    // instead of in-use, so the two buckets do not overlap.
                    if (controller.hasStreamAvailable()) {
                        entry.devicesStreamAvailable++;
                    } else {
                        entry.devicesInUse++;
                    }
                    break;
                case Unknown:
                case Unavailable:
                case UnconfiguredDevice:
                case UpgradeComplete:
                case Busy:
                    entry.devicesOther++;
                    break;
                case Downloading:
                    entry.devicesDownloading++;
                    break;
                case Error:
                    entry.devicesError++;
                    break;
                case Allocated:
                    entry.devicesAllocated++;
                    break;
                case ServiceRequired:
                    entry.devicesServiceRequired++;
                    break;
                case MaintenanceRequired:
                    entry.devicesMaintenanceRequired++;
                    break;
            }
        });
    }

    /**
     * Counts vehicles by simple status; any status other than the four listed here adds to no
     * bucket.
     */
    private void collectVehicleStats(LiveStatsEntryAdto entry) {
        entry.vehiclesAvailable = 0;
        entry.vehiclesReady = 0;
        entry.vehiclesInUse = 0;
        entry.vehiclesOther = 0;
        logic.deviceLogic().getAllVehicles().forEach(controller -> {
            SimpleWebStatus stat = controller.getStatus().getSimpleWebStatus();
            switch (stat) {
                case Unassigned:
                    entry.vehiclesAvailable++;
                    break;
                case Ready:
                    entry.vehiclesReady++;
                    break;
                case InUse:
                    entry.vehiclesInUse++;
                    break;
                case Unknown:
                    entry.vehiclesOther++;
                    break;
            }
        });
    }

    private void collectDockControllerStats(LiveStatsEntryAdto entry) {
        entry.dockControllersConfiguredConnected = 0;
        entry.dockControllersConfiguredDisconnected = 0;
        entry.dockControllersOpenConnected = 0;
        entry.dockControllersOpenDisconnected = 0;
        entry.dockControllersOther = 0;
        // Only visible dock controllers whose deleted state is not FORGOTTEN are counted;
        // ConfigFailed counts as open-connected and the config-in-progress states count as
        // configured-connected.
        logic.dockControllerLogic().getAllDockControllers().stream().filter(dc -> dc.isVisible() && dc.getDockController().getDeleted() != DeviceDeleted.FORGOTTEN).forEach(controller -> {
            switch (controller.getStatus()) {
                case OpenConnected:
                case ConfigFailed:
                    entry.dockControllersOpenConnected++;
                    break;
                case OpenDisconnected:
                    entry.dockControllersOpenDisconnected++;
                    break;
                case ConfiguredConnected:
                case ConfigStarted:
                case ConfigComplete:
                    entry.dockControllersConfiguredConnected++;
                    break;
                case ConfiguredDisconnected:
                    entry.dockControllersConfiguredDisconnected++;
                    break;
                default:
                    entry.dockControllersOther++;
                    break;
            }
        });

    }

    /**
     * Site counts are reported only on a central manager with a web server controller; otherwise
     * both stay zero.
     */
    private void collectSitesStats(LiveStatsEntryAdto entry, PssHibernateThreadContext ctxt) {
        entry.sitesConfigured = 0;
        entry.sitesOnline = 0;
        WebServerController webServerController = logic.getWebServerController();
        if (webServerController != null && logic.getSettings().isCentralManager()) {
            entry.sitesConfigured = logic.vdsLogic().getSiteManager().getSiteCount();
            entry.sitesOnline = logic.vdsLogic().getSiteManager().getOnlineSiteCount();
        }
    }

    /**
     * Session counts come from the web server's summary of sessions active within the five-minute
     * idle limit, and stay zero when there is no web server controller.
     */
    private void collectUserSessionStats(LiveStatsEntryAdto entry) {
        entry.webUserSessions = 0;
        entry.webAnonSessions = 0;
        entry.apiSessions = 0;
        WebServerController webServerController = logic.getWebServerController();
        if (webServerController != null) {
            PssActiveWebSessionSummary summary = webServerController.getActiveWebSessionSummary(USERS_IDLE_TIMEOUT);
            entry.apiSessions += summary.apiSessionCount;
            entry.webUserSessions += summary.webUserSessionCount;
            entry.webAnonSessions += summary.anonSessionCount;
        }
    }

    /**
     * Rebuilds the file-space list and the footage totals from a fresh database summary on every
     * run.
     */
    private void collectFileSpaceStats(LiveStatsEntryAdto entry, PssHibernateThreadContext ctxt) {
        entry.fileSpaces = new ArrayList<>();
        entry.footageStoredEvidence = 0;
        entry.footageStoredWaterfall = 0;
        List<FileSpaceSummaryRow> fileSpaceSummaries = ctxt.db.fileSpaces.fetchFileSpaceSummaries();
        FileStorageLogic fsLogic = logic.fileStorageLogic();
        fileSpaceSummaries.forEach(fss -> {
            Filesystem.FileSpaceCategory category = fss.category;
            // Waterfall footage is all video and original-file use minus evidence use; e.g. 100 +
            // 20 - 30 - 5 = 85 bytes.
            long footageStoredWaterfall = fss.videoFileUse + fss.originalFileUse - fss.evidenceUse - fss.evidenceOriginalFileUse;
            // Evidence and waterfall totals include FOOTAGE spaces only, while the per-space
            // entries below cover both FOOTAGE and EXPORTS.
            if (category == Filesystem.FileSpaceCategory.FOOTAGE) {
                entry.footageStoredEvidence += fss.evidenceUse + fss.evidenceOriginalFileUse;
                entry.footageStoredWaterfall += footageStoredWaterfall;
            }
            if (category == Filesystem.FileSpaceCategory.FOOTAGE || category == Filesystem.FileSpaceCategory.EXPORTS ) {
                LiveStatsFileSpaceEntry fsEntry = new LiveStatsFileSpaceEntry();
                fsEntry.name = fss.name;
                fsEntry.id = fss.fileSpaceId;
                fsEntry.category = category;
                fsEntry.maxBytes = fss.allocated;
                fsEntry.evidenceBytes = fss.evidenceUse + fss.evidenceOriginalFileUse;
                fsEntry.waterfallBytes = footageStoredWaterfall;
                fsEntry.attachmentBytes = fss.attachedFileUse;
                fsEntry.reportJobBytes = fss.reportJobUse;
                fsEntry.exportJobBytes = fss.exportJobUse;
                fsEntry.backupBytes = fss.backupUse;
                fsEntry.otherBytes = fss.deviceAuxFileUse;
                fsEntry.path = fss.path;
                fsEntry.containerName = fss.containerName;
                fsEntry.containerType = fss.containerType;
                // State precedence: evacuating wins, then an active space is OBSOLETE if read-only
                // or ONLINE otherwise, and inactive spaces are OFFLINE.
                if (fss.evacuate) {
                    fsEntry.state = FileSpaceState.EVACUATE;
                }
                else if (fss.active) {
                    fsEntry.state = fss.readOnly ? FileSpaceState.OBSOLETE : FileSpaceState.ONLINE; 
                }
                else {
                    fsEntry.state = FileSpaceState.OFFLINE;
                }
                // Status is filled only when a validation result exists, and the detail message
                // only when that validation failed.
                FileSpaceValidationResult validation = fsLogic.getLastValidationResult(fsEntry.id);
                if (validation != null) {
                    fsEntry.status= validation.getFileSpaceStatus();
                    ValidationResult valResult = validation.getValidationResult();
                    if (valResult.isFail()) {
                        fsEntry.statusDetail = valResult.getResultMessage();
                    }
                }
                entry.fileSpaces.add(fsEntry);
            }
        });
    }

    /**
     * Fills seven daily counts with today first, plus the overall video total.
     */
    private void collectVideoFileCounts(LiveStatsEntryAdto entry, PssHibernateThreadContext ctxt) {
        entry.videosByDay = new ArrayList<>();
        int days = 7;
        Date endDate = new Date();
        // The query range reaches back 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms from now; the long
        // literal keeps the multiplication in long arithmetic.
        Date startDate = new Date(endDate.getTime() - (days * 24 * 60 * 60 * 1000L));
        Map<LocalDate, Integer> videoCounts = ctxt.db.videoFiles.countVideoFilesByDate(startDate, endDate);
        LocalDate date = LocalDate.now();
        // Index 0 is today and index 6 is six days ago; dates missing from the query result are
        // reported as 0.
        for (int d = 0; d < days; d++) {
            Integer count = videoCounts.get(date);
            entry.videosByDay.add(count == null ? 0 : count);
            date = date.minusDays(1);
        }
        entry.videos = ctxt.db.videoFiles.count(null, null, false, false);
    }

    /**
     * Groups media downloads by location and attaches a bit rate from the bytes received since the
     * previous collation.
     */
    private void collectDownloadStats(LiveStatsEntryAdto entry, LiveStatsEntryAdto previousEntry) {
        List<DownloadImpl> downloads = logic.getDownloadManager().getDownloads();
        HashMap<AuditLocation, LiveStatsDownloadEntry> entryByLocation = new HashMap<>();
        entry.totalDownloads = 0;
        for (DownloadImpl download : downloads) {
            if (download.isMedia()) {
                entry.totalDownloads++ ;
                AuditLocation location = download.getDownloadLocation();
                // Media downloads without a location still count toward totalDownloads but have no
                // per-location entry.
                if (location == null) {
                    continue;
                }
                LiveStatsDownloadEntry locationEntry = entryByLocation.computeIfAbsent(location, l -> new LiveStatsDownloadEntry(l));
                locationEntry.downloadCount++;
                locationEntry.bytesRemaining += download.getBytesRemaining();
                if (download.isActive()) {
                    locationEntry.activeDownloads++;
                }
            }
        }
        Map<AuditLocation, Long> bytesReceived = logic.getDownloadManager().getAndResetDownloadBytesReceived();
        long interval = entry.time.getTime() - previousEntry.time.getTime();
        // Received bytes are turned into rates only when time has passed; a location with bytes
        // but no current download gets an entry with a count of zero.
        if (interval > 0) {
            for (Entry<AuditLocation, Long> mapEntry : bytesReceived.entrySet()) {
                LiveStatsDownloadEntry e = entryByLocation.computeIfAbsent(mapEntry.getKey(), l -> new LiveStatsDownloadEntry(l));
                // Bits per second: e.g. 1,000,000 bytes over 10,000 ms gives 1,000,000 * 8000 /
                // 10,000 = 800,000.
                e.bitRate = (mapEntry.getValue() * 8000) / interval;
            }
            
        }
        // Sorted by download count, highest first, so entries created only for bit rates come
        // last.
        entry.downloads = entryByLocation.values().stream().sorted((e1,e2) -> Integer.compare(e2.downloadCount, e1.downloadCount)).collect(Collectors.toList());
    }

    private LiveStatsReportAdto createLiveStatsReport() {
        LiveStatsReportAdto report = new LiveStatsReportAdto();
        report.updateInterval = updateInterval;
        LiveStatsEntryAdto latest = new LiveStatsEntryAdto();
        latest.time = new Date();
        report.addSnapshot(latest);
        return report;
    }
}
