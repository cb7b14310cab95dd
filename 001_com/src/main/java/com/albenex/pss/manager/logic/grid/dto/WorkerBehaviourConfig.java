package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.GridWorkerHardwareAccelerationConfig;

/**
 * Contains extra configuration for worker that can be sent from core on every handshake and used to update worker
 * behaviour
 */
public class WorkerBehaviourConfig {
	/**
	 * Used to track worker's presence in database
	 */
	public long workerId;
	/**
	 * Name of the worker from core's perspective
	 */
	public String workerName;
	/**
	 * True if the grid worker should start a media server
	 */
	public boolean isMedia;
	/**
	 * Address for the grid worker's media server
	 */
	public String mediaAddress;
	/**
	 * True if this worker will be used for downloading footage
	 */
	public boolean isDownload;
	/**
	 * If true, this worker can run import jobs
	 */
	public boolean isImporter;
	/**
	 * If true, this worker can run export jobs
	 */
	public boolean isExport;
	/**
	 * If true, core should start CC uploads on this worker
	 */
	public boolean isCcUpload;
	/**
	 * Whether this worker is active
	 */
	public boolean active;

	/**
	 * If isExport, specifies which hardware acceleration should be used.
	 */
	public GridWorkerHardwareAccelerationConfig exportHardwareAcceleration;
	/**
	 * If isDownload, the base download address
	 */
	public String baseDownloadAddress;
	/**
	 * If isExport, how many export runners should be created
	 */
	public int exportRunners;
	/**
	 * If isImporter, how many import probe runners should be created
	 */
	public int importProbeRunners;
	/**
	 * If isImporter, how many import pipe runners should be created
	 */
	public int importPipeRunners;
	/**
	 * If isCcUpload, how many CC upload runners should be created
	 */
	public int ccUploadRunners;
	/**
	 * How many codec server instances to run
	 */
	public int codecServers;
	/**
	 * URI to use for connecting to the grid worker's web app, if enabled.
	 */
	public String workerGridWebUri;

	/**
	 * Returns a String which identifies the state, for use in loggers.
	 */
	@Override
	public String toString() {
		// The label "codecWorkers" prints the codecServers field, and isImporter, isExport,
		// isCcUpload and importer flags are not printed; search logs by these labels, not by field
		// names.
		return String.format(
				"workerId=%s, workerName=%s, isMedia=%s, mediaAddress=%s, isDownload=%s, baseDownloadAddress=%s, exportRunners=%s, exportHardwareAcceleration=%s, ccUploadRunners=%s, codecWorkers=%s, workerGridWebUri=%s, active=%s, importProbeRunners=%s, importPipeRunners=%s",
				workerId, workerName, isMedia, mediaAddress, isDownload, baseDownloadAddress, exportRunners,
				exportHardwareAcceleration,
				ccUploadRunners, codecServers, workerGridWebUri, active, importProbeRunners, importPipeRunners);
	}
}
