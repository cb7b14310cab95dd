/*
 * Exposes the silo collection at /silos: listing, creating, and routing numeric ids to
 * SiloResource. checkLicense is the shared gate used here and by SiloResource, and it rejects the
 * call with 401 when the silos feature is not licensed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.SiloAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.SILOS_VIEW)
@Path("/silos")
public class SilosResource extends PssRootResource {

	@Path("/{siloId:\\d+}")
	public SiloResource getSiloResource(@PathParam("siloId") long siloId) {
		// Only digit ids reach here; 0 yields null instead of a SiloResource.
		if (siloId != 0) {
			return new SiloResource(getResourceContext(), siloId);
		}
		return null;
	}

	@GET
	@PssPermissionRequired
	public List<SiloAdto> getSilos(@QueryParam("includeDeleted") boolean includeDeleted) {
		checkLicense(this);
		if (getVisit().getSilo() != null) { // Users within a silo may not list all silos
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// includeDeleted is false when the query parameter is absent, so deleted silos are listed
		// only on request.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			return ctxt.db.silos.getSilos(includeDeleted).stream().map(SiloAdto::new).collect(Collectors.toList());
		}
	}

	@POST
	@PssPermissionRequired(PssPermission.SILOS_EDIT)
	public SiloAdto createSilo(SiloAdto siloAdto) {
		checkLicense(this);
		// The new Silo passes the same name checks as a rename before it is saved, so a blank or
		// taken name fails before anything is written.
		Silo silo = SiloResource.updateFromDto(this, new Silo(), siloAdto);
		getLogic().updateSilo(silo, getAuditSession());
		return SiloResource.createAdto(silo);
	}

	public static void checkLicense(PssResource resource) {
		if (!PssOptionalFeature.hasSilos()) {
			throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.SILOS);
		}
	}
}
