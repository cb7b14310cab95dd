/*
 * Carries one grid worker's status to the web API. createDisconnected builds it only from the
 * stored GridWorker record for a worker that is not connected. It forces the state to DISCONNECTED
 * and copies addresses and runner counts only for the roles the worker has enabled. The live
 * counters (frames processed, active downloads, exports and imports), stateMessage and the
 * hardware acceleration fields are not set on this path, so they keep their Java defaults of zero,
 * false or null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.export.HardwareAccelerationError;
import com.albenex.pss.manager.logic.grid.GridWorkerState;
import com.albenex.pss.manager.model.GridWorker;

import java.time.Instant;
import java.util.List;

public class GridWorkerStatusAdto {
    public long id;
    public String name;
    public GridWorkerState state;
    public Instant lastConnectionTime;
    public String stateMessage;
    public String mediaBaseUrl;
    public int mediaFramesProcessed;
    public String downloadBaseUrl;
    public int activeDownloadCount;
    public long downloadLimit;
    public String gridWebUrl;
    public int exportRunnerCount;
    public int activeExportCount;
    public boolean usingHwAccel;
    public HardwareAccelerationError.HardwareAccelerationErrorType errorHwAccel;
    public List<String> errorHwAccelLog;
    public int importProbeRunnerCount;
    public int activeImportProbeCount;
    public int importPipeRunnerCount;
    public int activeImportPipeCount;
    public boolean canViewConfig;
    public boolean canDelete;

    public static GridWorkerStatusAdto createDisconnected(GridWorker gridWorker, boolean canViewConfig, boolean canDelete) {

        GridWorkerStatusAdto adto = new GridWorkerStatusAdto();
        adto.id = gridWorker.getId();
        adto.name = gridWorker.getName();
        adto.state = GridWorkerState.DISCONNECTED;
        adto.lastConnectionTime = gridWorker.getLastConnectionTimestamp();
        // A disabled role yields an empty string for its URL rather than null; for counts and
        // limits it yields zero. A media-disabled worker thus shows mediaBaseUrl "" even if an
        // address is stored.
        adto.mediaBaseUrl = gridWorker.isMedia() ? gridWorker.getMediaAddress() : "";
        adto.downloadBaseUrl = gridWorker.isDownload() ? gridWorker.getDownloadAddress() : "";
        adto.downloadLimit = gridWorker.isDownload() ? gridWorker.getDownloadLimit() : 0;
        adto.gridWebUrl = gridWorker.getWebUri();
        adto.exportRunnerCount = gridWorker.isExport() ? gridWorker.getExportRunners() : 0;

        // The probe and pipe runner counts share the single isImporter flag.
        adto.importProbeRunnerCount = gridWorker.isImporter() ? gridWorker.getImportProbeRunners() : 0;
        adto.importPipeRunnerCount = gridWorker.isImporter() ? gridWorker.getImportPipeRunners() : 0;

        adto.canViewConfig = canViewConfig;
        adto.canDelete = canDelete;

        return adto;
    }
}
