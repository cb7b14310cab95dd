/*
 * Manages one stored export profile, addressed by the id given at construction: reading it,
 * updating it, hiding it, and downloading it as a file. Read, update and delete treat a missing or
 * no longer visible profile as not found, so a deleted profile stays in the database but
 * disappears from this API. Writes run in an outer context and become permanent only at
 * ctxt.commit(), which each write method reaches after its checks and audit steps. Shared steps,
 * such as applying the DTO, default handling and access lists, come from static helpers on
 * ExportProfilesResource.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileExport;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW)
public class ExportProfileResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();
	private long id;

	public ExportProfileResource(PssResourceContext ctxt, long id) {
		super(ctxt);
		this.id = id;
	}

	@GET
	public ExportProfileAdto getProfile(@QueryParam("summaryOnly") @DefaultValue("true") boolean summaryOnly) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			final ExportProfile ep = ctxt.db.exportProfiles.getById(id);
			if (ep == null || !ep.isVisible()) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			
			return ExportProfileAdto.fromProfile(ep, summaryOnly, getLogic());
		}
	}
	
	@PUT
	@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
	public ExportProfileAdto updateProfile(final ExportProfileAdto profile) {
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
			final ExportProfile ep = ctxt.db.exportProfiles.getById(id);
			if (ep == null || !ep.isVisible()) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			
			if (profile.exportTitlePageTemplate != null) {
				// Template syntax is checked before anything on the entity changes, so a bad
				// template leaves the profile untouched.
				TemplateUtil.validateTemplate("title page", profile.exportTitlePageTemplate.titlePageTemplate, "exportProfileTemplateSyntaxError");
			}
			
			final Gson gson = MetadataGsonBuilder.createAuditGson();
			// Serialising and parsing back gives a detached snapshot of the profile before the
			// update. It must be taken before populateExportProfileFromAdto changes ep, since
			// auditDifference compares the two.
			final ExportProfile epClone = gson.fromJson(gson.toJson(ep), ExportProfile.class);
			
			ExportProfilesResource.populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, profile, getLocale(), false);
			
			try {
				getLogic().auditLogic().auditDifference(epClone, ep, getAuditSession(), AuditEntry.EventType.EXPORT_PROFILE_UPDATED);
			} catch (final Throwable t) {
				LOG.error(t, "Failed to audit difference in export profile \"%s\" update", ep.getName());
			}
			
			ExportProfilesResource.updateExportProfilesDefault(getLogic(), ep, getLoggedInPssUser());
			ExportProfilesResource.updateAccessControlList(getLogic(), profile, ep, getAuditSession());
			
			// Commit follows default and access-list handling, so those changes are part of the
			// same commit.
			ctxt.commit();
			return ExportProfileAdto.fromProfile(ep, getLogic());
		}
	}
	
	@DELETE
	@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
	public void deleteProfile() {
		final Logic logic = getLogic();
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			final ExportProfile ep = ctxt.db.exportProfiles.getById(id);
			if (ep == null || !ep.isVisible()) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			
			final ExportProfile autoExportProfile = logic.getSettings().getIncidentAutoExportProfile();
			// The profile set for automatic incident export cannot be deleted.
			if (ObjectUtil.areEqual(ep, autoExportProfile)) {
				throw new PssWebApplicationException("errorDeletingExportProfileIsAutoExportProfile");
			}
			
			// Deleting only hides the profile, so later lookups by this id answer 404.
			ep.setVisible(false);
			
			// If the hidden profile was the default, the first profile from getAvailable becomes
			// the default. With an empty list, no profile becomes default.
			if (ep.isDefaultProfile()) {
				List<ExportProfile> exportProfiles = ctxt.db.exportProfiles.getAvailable(false, getLoggedInPssUser());
				if (exportProfiles.size() > 0) {
					exportProfiles.get(0).setDefaultProfile(true);
				}
			}
			
			logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.EXPORT_PROFILE_DELETED, ep.getName());
			ctxt.commit();
		}
	}
	
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Path("export")
	@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
	public Response export() {
		// A new formatter is made on each call, since SimpleDateFormat keeps mutable state. The
		// pattern puts the time first: six digits of hours, minutes and seconds, a hyphen, then
		// day, month and year as eight digits.
		final DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
		final Date date = new Date();
		
		ExportProfile profile = null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			profile = ctxt.db.exportProfiles.getById(id);
			// Here a missing id gives 400 rather than the 404 used by the other methods.
			if (profile == null) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}
			
		ExportProfileExport export = new ExportProfileExport(profile);
		final String fileName = "export-profile-" + StringUtil.toSafeFileName(profile.getName()) + "-" + dateFormat.format(date) + ".export";
		// The multipart data is turned into UTF-8 bytes and sent as a download. The audit template
		// receives the profile name and the generated file name.
		return createFileDownloadResponseWithAuditTemplateAndParams(StringUtil.toUtf8(export.buildMultipartFormData()), fileName, AuditTemplateType.EXPORT_PROFILE_EXPORTED, profile.getName(), fileName);
	}
}
