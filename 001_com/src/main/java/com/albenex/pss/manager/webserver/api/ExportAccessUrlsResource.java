/*
 * Narrows the generic temporary-access-URL endpoints to the URLs of one export job. Each override
 * ties a base-class hook to that job. Listing loads the job's URLs, and new URLs must be export
 * downloads and get the job attached. Scope checks compare against the job, audits are recorded as
 * export anonymous-share events, and URL changes are reported to the export logic. Jobs meant for
 * the DMZ export server get links built on that server's configured base URL.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired({ PssPermission.EXPORT_ANON_SHARE_ALL, PssPermission.EXPORT_ANON_SHARE_OWN, PssPermission.EXPORT_ANON_SHARE_SUPERVISED, PssPermission.EXPORT_DMZ_RETRIEVE })
public class ExportAccessUrlsResource extends AccessUrlsResource {
	private ExportJob exportJob;

	public ExportAccessUrlsResource(PssResourceContext ctxt, ExportJob exportJob) {
		super(ctxt);
		this.exportJob = exportJob;
	}
	
	@Override
	protected List<TemporaryAccessUrl> getEntities() {
		// Try-with-resources closes the read-only context as soon as the list is fetched.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			return ctxt.db.temporaryAccessUrls.find(exportJob);
		}
	}
	
	@Override
	protected void setupNewAccessUrl(TemporaryAccessUrl accessUrl) {
		// Any other link type is rejected with 400 before the job is attached.
		if (!accessUrl.isExportDownload()) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot create " + accessUrl.getType() + " link for Export jobs").build());
		}
		accessUrl.setExportJob(exportJob);
	}
	
	@Override
	protected boolean isInScope(TemporaryAccessUrl accessUrl) {
		// A URL with no export job is never in scope.
		return accessUrl.getExportJob() != null && accessUrl.getExportJob().equals(exportJob);
	}
	
	@Override
	protected void audit(String message, AuditUser affectedUser) {
		final AuditEntry entry = AuditLog.exportEvent(AuditEntry.EventType.EXPORT_ANON_SHARE, getAuditSession(), exportJob, message, null);
		entry.setAffectedUser(affectedUser);
		getLogic().log(entry);
	}
	
	@Override
	protected String makeAbsoluteUrl(final String path) {
		if (exportJob.isForDmzExportServer()) {
			final String baseUrl = getLogic().getInitSettings().getDmzExportServerBaseUrl();
			// Without a configured DMZ base URL, the normal server URL is used. The base URL and
			// path are joined by plain concatenation, so any separator must come from one of them.
			if (baseUrl != null) {
				return baseUrl + path;
			}
		}
		
		return super.makeAbsoluteUrl(path);
	}
	
	@Override
	protected void urlsChanged() {
		getLogic().exportLogic().exportJobAnonymousAccessLinkUpdated(exportJob);
	}

	@Override
	protected TemporaryAccessUrl.AccessUrlType getTemplateUrlType() {
		return TemporaryAccessUrl.AccessUrlType.DOWNLOAD;
	}
}
