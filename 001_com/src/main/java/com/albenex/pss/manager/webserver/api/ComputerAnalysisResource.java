/*
 * Handles one computer-analysis job addressed by id under the list resource: reading it, deleting
 * it, retrying it and subscribing to its changes. Each endpoint loads the job with joins in a
 * read-only context and checks ComputerAnalysisAllowedActions for the caller before acting, giving
 * 404 when the job is missing and 403 when the action is not allowed. Delete and retry run through
 * the logic layer with the audit session after the context is closed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ComputerAnalysisAllowedActions;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJobFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired({ PssPermission.COMPUTER_ANALYSIS_MANAGE_ALL, PssPermission.COMPUTER_ANALYSIS_MANAGE_OWN, 
		PssPermission.COMPUTER_ANALYSIS_MANAGE_SUPERVISED })
public class ComputerAnalysisResource extends PssSubResource
{
	private final long id;

	protected ComputerAnalysisResource(PssResourceContext resourceContext, long id) {
		super(resourceContext);
		this.id = id;
	}

	@GET
	public ComputerAnalysisAdto getComputerAnalysis() {
		// Unlike the list endpoint, the single job is returned with its analysis data included.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ComputerAnalysisJob job = ctxt.db.computerAnalysis.findWithJoins(id);
			ComputerAnalysisAllowedActions allowedActions = getAllowedActionsForAnalysis(job);
			if (!allowedActions.isVisible())
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			return new ComputerAnalysisAdto(job, allowedActions.asString(), true, 
					getLogic().computerAnalysisLogic().getTypeNameForAnalysisType(job.getType()));
		}
	}

	@POST
	@Path("delete")
	public void deleteAnalysis() {
		ComputerAnalysisJob job;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			job = ctxt.db.computerAnalysis.findWithJoins(id);
			// The permission check happens inside the read-only context; the delete itself runs
			// after it is closed.
			if (!getAllowedActionsForAnalysis(job).canDelete())
				throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		getLogic().computerAnalysisLogic().deleteAnalysisJob(job, getAuditSession());
	}

	@POST
	@Path("retry")
	public void retryAnalysis() {
		ComputerAnalysisJob job;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			job = ctxt.db.computerAnalysis.findWithJoins(id);
			if (!getAllowedActionsForAnalysis(job).canRetry())
				throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		getLogic().computerAnalysisLogic().retryAnalysisJob(job, getAuditSession());
	}

	// Turns a missing job into 404 so callers can use the result without null checks.
	private ComputerAnalysisAllowedActions getAllowedActionsForAnalysis(ComputerAnalysisJob job) {
		if (job == null)
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		return new ComputerAnalysisAllowedActions(job, getVisit());
	}
	
	@POST
	@Path("subscribe")
	public CreateSubscriptionResponseAdto subscribe(ComputerAnalysesResource.ComputerAnalysisSubscriptionAdto data) {
		if (data == null)
			throw noData();
		FeedController controller = getFeedController(data.feedId);
		// Visibility is checked once here at subscription time; later updates are matched only by
		// the id filter.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			ComputerAnalysisJob job = ctxt.db.computerAnalysis.findWithJoins(id);
			if (!getAllowedActionsForAnalysis(job).isVisible())
				throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		ComputerAnalysisJobFilter filter = new ComputerAnalysisJobFilter();
		filter.id = id;
		// Detailed mode: each feed event carries the single job with this id.
		ComputerAnalysesResource.ComputerAnalysisJobSubscription subscription = new ComputerAnalysesResource.ComputerAnalysisJobSubscription(
				controller, filter, getLogic(), getVisit(), true, false);
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}
}
