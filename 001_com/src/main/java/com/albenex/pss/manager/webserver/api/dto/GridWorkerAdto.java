/*
 * Copies a GridWorker's settings into an API object: enable state, connection times and the media,
 * download, export, upload, codec server and import options. Two values do not come from the
 * worker. ccUploadLicensed is read from a static licence feature check. affinity is generated from
 * all cores, the worker's cores and myCoreId.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.GridWorkerHardwareAccelerationConfig;

import java.time.Instant;
import java.util.List;

public class GridWorkerAdto {
	public String name;
	public boolean enabled;
	public String workerGridWebUri;
	public Instant firstConnectionTimestamp;
	public Instant lastConnectionTimestamp;
	public boolean media;
	public String mediaAddress;
	public boolean download;
	public String downloadAddress;
	public long downloadLimit;
	public boolean export;
	public int exportRunners;
	public GridWorkerHardwareAccelerationConfig exportHardwareAcceleration;
	public boolean ccUploadLicensed;
	public boolean ccUpload;
	public int ccUploadRunners;
	public int codecServers;
	public boolean importer;
	public int importProbeRunners;
	public int importPipeRunners;
	
	public boolean useAffinity;
	public List<GridWorkerCoreAffinityAdto> affinity;
	
	public boolean overrideWarnings;
	public ErrorAdto warning;
	
	public boolean canPromote;
	public boolean readonly;
	
	protected GridWorkerAdto() {
	}
	
	/**
	 * worker must be non-null. overrideWarnings and warning are not set here, so they stay false
	 * and null.
	 */
	public GridWorkerAdto(GridWorker worker, boolean readonly, boolean canPromote, List<GridCore> allCores, long myCoreId)
	{
		name = worker.getName();
		enabled = worker.isEnabled();
		workerGridWebUri = worker.getWebUri();
		firstConnectionTimestamp = worker.getFirstConnectionTimestamp();
		lastConnectionTimestamp = worker.getLastConnectionTimestamp();
		media = worker.isMedia();
		mediaAddress = worker.getMediaAddress();
		download = worker.isDownload();
		downloadAddress = worker.getDownloadAddress();
		downloadLimit = worker.getDownloadLimit();
		export = worker.isExport();
		exportRunners = worker.getExportRunners();
		exportHardwareAcceleration = worker.getExportHardwareAcceleration();
		// Reflects the licence rather than the worker, so it can be false while ccUpload below is
		// true.
		ccUploadLicensed = PssOptionalFeature.hasCCEvidenceRecordings();
		ccUpload = worker.getCcUpload();
		ccUploadRunners = worker.getCcUploadRunners();
		codecServers = worker.getCodecServers();
		this.useAffinity = worker.isUseAffinity();
		// Affinity entries come from GridWorkerCoreAffinityAdto.generate, which is given every
		// known core, the worker's own cores and myCoreId.
		this.affinity = GridWorkerCoreAffinityAdto.generate(allCores, worker.getCores(), myCoreId);
		this.importer = worker.isImporter();
		this.importProbeRunners = worker.getImportProbeRunners();
		this.importPipeRunners = worker.getImportPipeRunners();
		
		this.canPromote = canPromote;
		this.readonly = readonly;
	}
}
