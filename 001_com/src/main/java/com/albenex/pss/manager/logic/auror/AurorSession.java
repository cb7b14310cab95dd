/*
 * Holds the state of one export run against the remote service. That state is the service and
 * token service it uses, the event, site and event type chosen for the run, an app URL, and the
 * file references queued for upload, keyed by a caller-chosen reference. Values are filled in
 * through setters as the export proceeds. close() shuts down both the token service and the
 * service. A random sessionId and the creation time serve only to tell sessions apart in toString.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AurorSession {
	private static final Log LOG = Log.makeLog();
	private final TokenService tokenService;
	private final ExportJob exportJob;
	private final AurorService service;
	private final ExportProfileAurorConfig config;
	private final String sessionId;
	private final Instant creationTimestamp;
	private String eventId;
	private String siteId;
	private String eventType;
	private String appUrl;
	/**
	 * Keyed by reference, so adding the same reference twice keeps only the later file.
	 */
	private final Map<String, FileReferenceDto> filesForUpload = new HashMap<>();

	public AurorSession(TokenService tokenService, ExportJob exportJob, AurorService service, ExportProfileAurorConfig config) {
		this.tokenService = tokenService;
		this.exportJob = exportJob;
		this.service = service;
		this.config = config;
		this.sessionId = UUID.randomUUID().toString();
		this.creationTimestamp = Instant.now();
	}

	public AurorService getService() {
		return service;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	public ExportJob getExportJob() {
		return exportJob;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void close() {
		LOG.info("Closing Auror session %s", this);
		tokenService.shutdown();
		service.shutdown();
	}

	public ExportProfileAurorConfig getConfig() {
		return config;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void addFileForUpload(String ref, FileReferenceDto fileRef) {
		filesForUpload.put(ref, fileRef);
	}

	public Collection<FileReferenceDto> getFilesForUpload() {
		// Returns a live view of the map's values, not a snapshot, so later additions show up in
		// it.
		return filesForUpload.values();
	}

	public FileReferenceDto getFileRef(String ref) {
		return filesForUpload.get(ref);
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	@Override
	public String toString() {
		// exportJob may be null here and is then shown as n/a; only its signature is printed.
		return "AurorSession{" +
				"sessionId='" + sessionId + '\'' +
				", creationTimestamp=" + creationTimestamp +
				", eventId='" + eventId + '\'' +
				", siteId='" + siteId + '\'' +
				", exportJob=" + (exportJob != null ? exportJob.getSignature() : "n/a") +
				'}';
	}
}
