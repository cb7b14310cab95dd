/*
 * Handles one silo by id: reading it, renaming it, and soft-deleting it, each after the silo
 * licence check in getSiloEntity. updateFromDto and createAdto are static so the collection
 * resource can reuse the same name validation and conversion when it creates a silo.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.SiloAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired(PssPermission.SILOS_VIEW)
public class SiloResource extends PssSubResource {

	private final long siloId;

	public SiloResource(PssResourceContext ctxt, long siloId) {
		super(ctxt);
		this.siloId = siloId;
	}

	@GET
	public SiloAdto getSilo() {
		return new SiloAdto(getSiloEntity());
	}

	@PUT
	@PssPermissionRequired(PssPermission.SILOS_EDIT)
	public SiloAdto updateSilo(SiloAdto siloAdto) {
		Silo silo = getSiloEntity();
		updateFromDto(this, silo, siloAdto);
		getLogic().updateSilo(silo, getAuditSession());
		return createAdto(silo);
	}

	@DELETE
	@PssPermissionRequired(PssPermission.SILOS_EDIT)
	public void deleteSilo() {
		Silo silo = getSiloEntity();
		// Deletion only sets a flag and saves it through updateSilo; an already-deleted silo makes
		// this a silent no-op.
		if (!silo.isDeleted()) {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				List<PssUserOrGroup> siloUsers = ctxt.db.pssUsers.findInSilo(silo, false, 1);
				// Any user returned for the silo blocks deletion, and the first one's username
				// goes into the error.
				if (!siloUsers.isEmpty()) {
					throw new PssWebApplicationException("errorSiloNotEmpty", siloUsers.get(0).getUsername());
				}
			}
			silo.setDeleted();
			getLogic().updateSilo(silo, getAuditSession());
		}
	}

	private Silo getSiloEntity() {
		SilosResource.checkLicense(this);
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			Silo silo = ctxt.db.silos.get(siloId, false);
			// A missing id gives 404; the licence check runs first, so an unlicensed install gets
			// its licence error instead.
			if (silo == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			return silo;
		}
	}

	public static SiloAdto createAdto(Silo silo) {
		return new SiloAdto(silo);
	}

	public static Silo updateFromDto(PssResource resource, Silo silo, SiloAdto adto) {
		// Name
		if (StringUtil.isEmpty(adto.name)) {
			throw badRequest("Missing name field");
		}
		try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
			Silo existingSilo = ctxt.db.silos.find(adto.name);
			// The equals test lets a silo keep its own name on update; for a new Silo, any
			// existing silo with that name is a clash.
			if (existingSilo != null && !existingSilo.equals(silo)) {
				throw new PssWebApplicationException("errorSiloNameAlreadyTaken", adto.name);
			}
		}
		return silo.update(adto.name, null);
	}
}
