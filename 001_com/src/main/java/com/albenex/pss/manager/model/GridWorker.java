/*
 * Persists one grid worker node: its name, enabled flag and web URI, the roles it takes on (media,
 * download, export, cc upload, import) with their addresses, limits and runner counts, and the set
 * of cores it has affinity with. The full constructor fills the media, download and export
 * settings and stamps both connection times. ccUpload, importer, the import runner counts,
 * useAffinity and cores stay at Java defaults until set. getImportRunners selects a runner count
 * by import task category.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class GridWorker extends SerializableHibernateEntity {

	private static final long serialVersionUID = 3382753024652261953L;

	@AuditIdentifier
	private String name;
	private boolean enabled;
	private Instant firstConnectionTimestamp;
	private Instant lastConnectionTimestamp;
	private String webUri;
	private boolean media;
	private String mediaAddress;
	private boolean download;
	private String downloadAddress;
	private long downloadLimit;
	private boolean export;
	private int exportRunners;
	private GridWorkerHardwareAccelerationConfig exportHardwareAcceleration;
	private boolean ccUpload;
	private int ccUploadRunners;
	private int codecServers;
	private boolean importer;
	private int importProbeRunners;
	private int importPipeRunners;
	private boolean useAffinity;
	private Set<GridCore> cores;

	public GridWorker() {
	}

	public GridWorker(
			String name,
			boolean enabled,
			String webUri,
			boolean media, String mediaAddress, int codecServers,
			boolean download, String downloadAddress, long downloadLimit,
			boolean export, int exportRunners,
			GridWorkerHardwareAccelerationConfig exportHardwareAcceleration,
			int ccUploadRunners
			) {
		this.name = name;
		this.enabled = enabled;
		this.webUri = webUri;
		this.media = media;
		this.mediaAddress = mediaAddress;
		this.codecServers = codecServers;
		this.download = download;
		this.downloadAddress = downloadAddress;
		this.downloadLimit = downloadLimit;
		this.export = export;
		this.exportRunners = exportRunners;
		this.exportHardwareAcceleration = exportHardwareAcceleration;
		// Only the cc upload runner count is set here; the ccUpload flag itself stays false.
		this.ccUploadRunners = ccUploadRunners;
		// Each timestamp is taken from its own DateUtil.getInstantMs call at construction.
		this.firstConnectionTimestamp = DateUtil.getInstantMs();
		this.lastConnectionTimestamp = DateUtil.getInstantMs();
	}

	/**
	 * CLOB with a bean-validation NotNull, like the web URI and both address getters; constructors
	 * do not check these, so nulls surface only when validation runs.
	 */
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@NotNull
	public Instant getFirstConnectionTimestamp() {
		return this.firstConnectionTimestamp;
	}

	public void setFirstConnectionTimestamp(Instant firstConnectionTimestamp) {
		this.firstConnectionTimestamp = firstConnectionTimestamp;
	}

	@NotNull
	public Instant getLastConnectionTimestamp() {
		return this.lastConnectionTimestamp;
	}

	public void setLastConnectionTimestamp(Instant lastConnectionTimestamp) {
		this.lastConnectionTimestamp = lastConnectionTimestamp;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getWebUri() {
		return this.webUri;
	}

	public void setWebUri(String webUri) {
		this.webUri = webUri;
	}

	public boolean isMedia() {
		return this.media;
	}

	public void setMedia(boolean media) {
		this.media = media;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getMediaAddress() {
		return this.mediaAddress;
	}

	public void setMediaAddress(String mediaAddress) {
		this.mediaAddress = mediaAddress;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getDownloadAddress() {
		return downloadAddress;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	public long getDownloadLimit() {
		return downloadLimit;
	}

	public void setDownloadLimit(long downloadLimit) {
		this.downloadLimit = downloadLimit;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public int getExportRunners() {
		return exportRunners;
	}

	public void setExportRunners(int exportRunners) {
		this.exportRunners = exportRunners;
	}

	/**
	 * Uses a get prefix rather than is, yet still defines the ccUpload boolean property that JPA
	 * maps.
	 */
	public boolean getCcUpload() {
		return ccUpload;
	}

	public void setCcUpload(boolean ccUpload) {
		this.ccUpload = ccUpload;
	}

	public int getCcUploadRunners() {
		return ccUploadRunners;
	}

	public void setCcUploadRunners(int ccUploadRunners) {
		this.ccUploadRunners = ccUploadRunners;
	}

	@NotNull
	public GridWorkerHardwareAccelerationConfig getExportHardwareAcceleration() {
		return exportHardwareAcceleration;
	}

	public void setExportHardwareAcceleration(GridWorkerHardwareAccelerationConfig exportHardwareAcceleration) {
		this.exportHardwareAcceleration = exportHardwareAcceleration;
	}

	public int getCodecServers() {
		return codecServers;
	}

	public void setCodecServers(int codecServers) {
		this.codecServers = codecServers;
	}

	public boolean isUseAffinity() {
		return useAffinity;
	}

	public void setUseAffinity(boolean useAffinity) {
		this.useAffinity = useAffinity;
	}

	/**
	 * Links to GridCore through grid_worker_master_affinity, where grid_worker_id points at this
	 * worker and grid_master_id at a core, matching GridCore's GridMaster table; loaded lazily, so
	 * reading it needs an open session.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(
			name = "grid_worker_master_affinity",
			joinColumns = @JoinColumn(name = "grid_worker_id"),
			inverseJoinColumns = @JoinColumn(name = "grid_master_id")
	)
	public Set<GridCore> getCores() {
		return cores;
	}

	public void setCores(Set<GridCore> cores) {
		this.cores = cores;
	}

	public int getImportPipeRunners() {
		return importPipeRunners;
	}

	public void setImportPipeRunners(int importPipeRunners) {
		this.importPipeRunners = importPipeRunners;
	}

	public int getImportProbeRunners() {
		return importProbeRunners;
	}

	public void setImportProbeRunners(int importProbeRunners) {
		this.importProbeRunners = importProbeRunners;
	}

	public boolean isImporter() {
		return importer;
	}

	public void setImporter(boolean importer) {
		this.importer = importer;
	}

	@Transient
	public int getImportRunners(ImportTaskCategory category) {
		switch (category) {
			case PROBE:
				return getImportProbeRunners();
			case PIPE:
				return getImportPipeRunners();

			default:
				throw new IllegalArgumentException("Unkown category : " + category);
		}
	}

}
