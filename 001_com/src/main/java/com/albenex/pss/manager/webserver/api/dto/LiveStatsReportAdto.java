/*
 * Holds live server statistics as a rolling series of snapshots. addSnapshot appends an entry,
 * keeps at most 120 of them and makes the newest the latest. The copy constructors produce
 * per-request views: the report copy keeps only history after a given time, and the entry copy
 * duplicates dates, per-day counts and file space rows.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveStatsReportAdto {

    /**
     * One location's download figures within a snapshot; the counters start at zero and are filled
     * in by the caller.
     */
    public static class LiveStatsDownloadEntry {
        public SimpleLocationAdto location;
        public int downloadCount;
        public int activeDownloads;
        public long bytesRemaining;
        public long bitRate;

        /**
         * The audit location is converted to its simple API form on construction.
         */
        public LiveStatsDownloadEntry(AuditLocation location) {
            this.location = SimpleLocationAdto.fromAuditLocation(location);
        }


    }

    public static class LiveStatsFileSpaceEntry {

        public long id;
        public String name;
        public Filesystem.FileSpaceCategory category;
        public String path;
        public String containerName;
        public FileContainer.FileContainerType containerType;
        public long maxBytes;
        public long evidenceBytes;
        public long waterfallBytes;
        public long exportJobBytes;
        public long reportJobBytes;
        public long backupBytes;
        public long attachmentBytes;
        public long otherBytes;
        public FileSpaceAdto.FileSpaceState state;
        public FileSpaceStatus status;
        public String statusDetail;

        public LiveStatsFileSpaceEntry() {
        }

        /**
         * This is a field-by-field copy, so any field added to this class must be added here too
         * or copies will silently miss it.
         */
        public LiveStatsFileSpaceEntry(LiveStatsFileSpaceEntry src) {
            id = src.id;
            name = src.name;
            category = src.category;
            path = src.path;
            containerName = src.containerName;
            containerType = src.containerType;
            maxBytes = src.maxBytes;
            evidenceBytes = src.evidenceBytes;
            waterfallBytes = src.waterfallBytes;
            reportJobBytes = src.reportJobBytes;
            exportJobBytes = src.exportJobBytes;
            backupBytes = src.backupBytes;
            attachmentBytes = src.attachmentBytes;
            otherBytes = src.otherBytes;
            state = src.state;
            status = src.status;
            statusDetail = src.statusDetail;
        }
    }

    public static class LiveStatsEntryAdto {
        public Date time;

        public int devicesAvailableRfid;
        public int devicesAvailableManualOnly;
        public int devicesAvailableCharging;
        public int devicesAvailableNotCharging;
        public int devicesDownloading;
        public int devicesReady;
        public int devicesInUse;
        public int devicesStreamAvailable;
        public int devicesError;
        public int devicesOther;
        public int devicesAllocated;
        public int devicesServiceRequired;
        public int devicesMaintenanceRequired;
        public long footageBytesWrittenTotal;
        public long footageBytesWrittenToday;
        public long footageBytesWrittenSinceLastSnapshot;
        public long ingestRate;
        public int dockControllersOpenConnected;
        public int dockControllersOpenDisconnected;
        public int dockControllersConfiguredConnected;
        public int dockControllersConfiguredDisconnected;
        public int dockControllersOther;
        public int sitesOnline;
        public int sitesConfigured;
        public int webUserSessions;
        public int webAnonSessions;
        public int apiSessions;
        public long mediaFramesProcessedTotal;
        public long mediaFramesProcessedSinceLastSnapshot;
        public double mediaPlaybackRate;
        public int videos;
        public List<Integer> videosByDay;
        public List<LiveStatsDownloadEntry> downloads;
        public int totalDownloads;
        public long footageStoredEvidence;
        public long footageStoredWaterfall;
        public int vehiclesAvailable;
        public int vehiclesReady;
        public int vehiclesInUse;
        public int vehiclesOther;

        /**
         * It is initialised at declaration so both constructors start with an empty, non-null list
         * that the copy constructor appends to.
         */
        public List<LiveStatsFileSpaceEntry> fileSpaces = new ArrayList<>();

        public LiveStatsEntryAdto() {
            videosByDay = new ArrayList<>();
        }

        /**
         * With a null source, the entry keeps zero counters, a null time and a null videosByDay,
         * because only the no-argument constructor creates that list.
         */
        public LiveStatsEntryAdto(LiveStatsEntryAdto src) {
            if (src != null) {
                if (src.time != null) {
                    // Date is mutable, so it is copied rather than shared.
                    time = new Date(src.time.getTime());
                }

                devicesAvailableRfid = src.devicesAvailableRfid;
                devicesAvailableManualOnly = src.devicesAvailableManualOnly;
                devicesAvailableCharging = src.devicesAvailableCharging;
                devicesAvailableNotCharging = src.devicesAvailableNotCharging;
                devicesDownloading = src.devicesDownloading;
                devicesReady = src.devicesReady;
                devicesInUse = src.devicesInUse;
                devicesStreamAvailable = src.devicesStreamAvailable;
                devicesError = src.devicesError;
                devicesOther = src.devicesOther;
                devicesAllocated = src.devicesAllocated;
                devicesServiceRequired = src.devicesServiceRequired;
                devicesMaintenanceRequired = src.devicesMaintenanceRequired;
                footageBytesWrittenTotal = src.footageBytesWrittenTotal;
                footageBytesWrittenToday = src.footageBytesWrittenToday;
                footageBytesWrittenSinceLastSnapshot = src.footageBytesWrittenSinceLastSnapshot;
                ingestRate = src.ingestRate;
                dockControllersOpenConnected = src.dockControllersOpenConnected;
                dockControllersOpenDisconnected = src.dockControllersOpenDisconnected;
                dockControllersConfiguredConnected = src.dockControllersConfiguredConnected;
                dockControllersConfiguredDisconnected = src.dockControllersConfiguredDisconnected;
                dockControllersOther = src.dockControllersOther;
                sitesOnline = src.sitesOnline;
                sitesConfigured = src.sitesConfigured;
                webUserSessions = src.webUserSessions;
                webAnonSessions = src.webAnonSessions;
                apiSessions = src.apiSessions;
                mediaFramesProcessedTotal = src.mediaFramesProcessedTotal;
                mediaFramesProcessedSinceLastSnapshot = src.mediaFramesProcessedSinceLastSnapshot;
                mediaPlaybackRate = src.mediaPlaybackRate;
                videos = src.videos;
                // The per-day list is copied, which requires the source's list to be non-null,
                // while downloads on the next line is shared with the source.
                videosByDay = new ArrayList<>(src.videosByDay);
                downloads = src.downloads;
                totalDownloads = src.totalDownloads;
                footageStoredEvidence = src.footageStoredEvidence;
                footageStoredWaterfall = src.footageStoredWaterfall;
                vehiclesAvailable = src.vehiclesAvailable;
                vehiclesReady = src.vehiclesReady;
                vehiclesInUse = src.vehiclesInUse;
                vehiclesOther = src.vehiclesOther;
                // Each file space row is copied into its own new entry.
                src.fileSpaces.forEach(f -> fileSpaces.add(new LiveStatsFileSpaceEntry(f)));
            }
        }

    }

    public Date updateTime;
    public long updateInterval;
    public LiveStatsEntryAdto latest;
    /**
     * Snapshots are kept oldest first, since addSnapshot appends at the end and drops from index
     * 0.
     */
    public List<LiveStatsEntryAdto> history = new ArrayList<>();


    public LiveStatsReportAdto() {
    }

    public void addSnapshot(LiveStatsEntryAdto entry) {
        // Once 120 entries are held, the oldest is removed first, so the size stays at 120. For
        // example, adding a 121st snapshot drops entry 0 and appends the new one last.
        if (history.size() == 120) {
            history.remove(0);
        }
        history.add(entry);
        latest = entry;
    }

    /**
     * latest and the kept history entries are shared with the source, not copied. A null
     * historySince gives an empty history, and a null source gives an empty report.
     */
    public LiveStatsReportAdto(LiveStatsReportAdto src, Date historySince) {
        if (src != null) {
            if (src.updateTime != null) {
                updateTime = new Date(src.updateTime.getTime());
            }
            updateInterval = src.updateInterval;
            latest = src.latest;
            if (historySince != null) {
                src.history.forEach(e -> {
                    // The comparison is strict, so an entry stamped exactly at historySince is
                    // left out. Every source entry needs a time here.
                    if (e.time.after(historySince)) {
                        history.add(e);
                    }
                });
            }
        }
    }
}
