/*
 * Sub-resource for one site export, identified by the id from the parent path, with POST endpoints
 * to cancel or retry it. Each endpoint loads the export in a read-only context that closes before
 * the logic call, and returns 404 when no export has that id. The logic call receives the audit
 * session, and a false result becomes a 500 reply with a message.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.VDS_SITE_LIST)
public class VdsSiteExportResource extends PssSubResource {
	private long siteExportId;

	public VdsSiteExportResource(PssResourceContext ctxt, long siteExportId) {
		super(ctxt);
		this.siteExportId = siteExportId;
	}

	@POST
	@Path("cancel")
	public void cancelSiteExport() {
		VdsSiteExport export = null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			export = ctxt.db.vdsSiteExports.findById(siteExportId);
		}
		if (export == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		
		// A false return means the logic did not cancel the export.
		if (! getLogic().cancelVdsSiteExport(export, getAuditSession()))
			throw new PssWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot cancel this Site Export");
	}

	@POST
	@Path("retry")
	public void retrySiteExport() {
		VdsSiteExport export = null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			export = ctxt.db.vdsSiteExports.findById(siteExportId);
		}
		if (export == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		
		if (! getLogic().retryVdsSiteExport(export, getAuditSession()))
			throw new PssWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot retry this Site Export");
	}
}
