/*
 * Serves a single asset import job, identified by the id given at construction: fetch it, delete
 * it, or subscribe to feed updates for it. Each method first checks that the optional asset import
 * feature is licensed. It then loads the job in a read-only context and asks ImportAllowedActions,
 * built from the job and the current visit, whether the caller may see or delete it. A missing job
 * becomes 404 and a refused action 403. The class-level permissions admit any of four import
 * permissions, and deletion narrows that to the three manage permissions.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ImportAllowedActions;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired({
                PssPermission.ASSET_IMPORT_MANAGE_ALL,
                PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
                PssPermission.ASSET_IMPORT_MANAGE_OWN,
                PssPermission.ASSET_IMPORT
})
@SecurityRequirements(value = {
                @SecurityRequirement(name = "Api-Key-Basic"),
                @SecurityRequirement(name = "Api-Key-Digest")
})
public class AssetImportResource extends PssSubResource {
	// Job id taken from the enclosing path; every method here acts on this one job.
	private final long id;

	protected AssetImportResource(PssResourceContext resourceContext, long id) {
		super(resourceContext);
		this.id = id;
	}

	@GET
	@Operation(responses = {
			@ApiResponse(responseCode = "200", description = "An import job",
					content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = ImportAdto.class))),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
			@ApiResponse(responseCode = "404", description = "Specified import job does not exist")
	}, summary = "Returns an import job for the given id.")
	public ImportAdto getImport() {
		if (!PssOptionalFeature.hasAssetImport()) {
			throw forbidden();
		}

		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ImportJob job = ctxt.db.importJobs.findWithJoins(id);
			// The helper throws 404 for a missing job, so the visibility check only runs on a
			// loaded job.
			ImportAllowedActions allowedActions = getAllowedActionsForJob(job);
			if (!allowedActions.isVisible()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
			return new ImportAdto(job, allowedActions.asString(), true);
		}
	}

	@POST
	@Path("delete")
	@Hidden
	@PssPermissionRequired({
			PssPermission.ASSET_IMPORT_MANAGE_ALL,
			PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
			PssPermission.ASSET_IMPORT_MANAGE_OWN
	})
	public void deleteImport() {
		if (!PssOptionalFeature.hasAssetImport()) {
			throw forbidden();
		}

		ImportJob job;
		// The lookup and permission check run inside the read-only context. The delete itself is
		// made after that context is closed, using the request's audit session.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			job = ctxt.db.importJobs.findWithJoins(id);
			if (!getAllowedActionsForJob(job).canDelete()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}
		getLogic().importLogic().deleteJob(job, getAuditSession());
	}

	// Shared by all three endpoints, so an unknown id yields 404 before any permission decision is
	// made.
	private ImportAllowedActions getAllowedActionsForJob(ImportJob job) {
		if (job == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return new ImportAllowedActions(job, getVisit());
	}

	@POST
	@Path("subscribe")
	@Hidden
	public CreateSubscriptionResponseAdto subscribe(AssetImportsResource.AssetImportSubscriptionAdto data) {
		if (!PssOptionalFeature.hasAssetImport()) {
			throw forbidden();
		}
		if (data == null) {
			throw noData();
		}
		// The feed controller is resolved before the job lookup and visibility check.
		FeedController controller = getFeedController(data.feedId);

		// Visibility is checked once here. After that, the subscription itself filters by this job
		// id and the visit.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ImportJob job = ctxt.db.importJobs.findWithJoins(id);
			if (!getAllowedActionsForJob(job).isVisible()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}
		}
		ImportJobFilter filter = new ImportJobFilter();
		filter.id = id;
		filter.setVisibility(true, false, false, getVisit());
		AssetImportsResource.AssetImportJobSubscription subscription = new AssetImportsResource.AssetImportJobSubscription(controller, filter,
				getLogic(), getVisit(), true, false, data.pageSize);
		controller.addSubscription(subscription);

		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

}
