/*
 * Serves the computer-analysis list API: listing jobs with a filter, creating analyses for an
 * incident's video clips, a creation template, and live feed subscriptions. Query parameters or
 * subscription bodies become a ComputerAnalysisJobFilter, which the logic layer uses to find jobs,
 * and the jobs are converted to ComputerAnalysisAdto with the caller's allowed actions.
 * Subscriptions first run the full filter query on the first createEvent, then apply listener
 * deltas that are collected under the subscription's lock. Paths with a numeric id go to
 * ComputerAnalysisResource.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.ComputerAnalysisAllowedActions;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJobFilter;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisAdto;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisTemplateAdto;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisTypeDescriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateComputerAnalysisAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@Path("/comp-analyses")
@PssPermissionRequired({ PssPermission.COMPUTER_ANALYSIS_MANAGE_ALL, PssPermission.COMPUTER_ANALYSIS_MANAGE_OWN, 
		PssPermission.COMPUTER_ANALYSIS_MANAGE_SUPERVISED })
public class ComputerAnalysesResource extends PssRootResource
{
	private static final Log LOG = Log.makeLog();

	// The path pattern only accepts digits, so id is never negative; id 0 gets no sub-resource and
	// null is returned instead.
	@Path("/{id:\\d+}")
	public ComputerAnalysisResource getIncidentResource(@PathParam("id") long id) {
		if (id != 0)
			return new ComputerAnalysisResource(getResourceContext(), id);
		return null;
	}

	@GET
	public List<ComputerAnalysisAdto> getJobs(@QueryParam("states") String states, @QueryParam("owned") boolean owned,
			@QueryParam("supervised") boolean supervised, @QueryParam("signature") String signaturePrefix) {
		ComputerAnalysisJobFilter filter = new ComputerAnalysisJobFilter();
		filter.states = parseFilterStates(states);
		// Turns the prefix into a LIKE pattern: wildcard characters in the user text are escaped
		// first, so only the appended % matches anything.
		filter.signatureLike = StringUtil.isEmpty(signaturePrefix) ? null 
				: StringUtil.escapePostgresqlWildcards(signaturePrefix) + "%";
		filter.setVisibility(true, owned, supervised, getVisit());
		List<ComputerAnalysisJob> jobs = getLogic().computerAnalysisLogic().findJobs(filter);
		return createListJson(jobs, getVisit(), false, getLogic());
	}

	// Fetches the type-name map once for the whole list instead of once per job; a job whose type
	// has no entry gets a null type text.
	private static List<ComputerAnalysisAdto> createListJson(List<ComputerAnalysisJob> jobs, PssVisit visit,
			boolean includeAnalysisData, Logic logic) {
		List<ComputerAnalysisAdto> list = new ArrayList<ComputerAnalysisAdto>(jobs.size());
		HashMap<ComputerAnalysisJob.AnalysisType, String> typeNames = logic.computerAnalysisLogic()
				.getTypeNamesForAnalysisTypes();
		for (ComputerAnalysisJob job : jobs)
			list.add(createJson(job, visit, includeAnalysisData, typeNames.get(job.getType())));
		return list;
	}

	private static ComputerAnalysisAdto createJson(ComputerAnalysisJob job, PssVisit visit, 
			boolean includeAnalysisData, String typeText) {
		return new ComputerAnalysisAdto(job, new ComputerAnalysisAllowedActions(job, visit).asString(), 
			includeAnalysisData, typeText);
	}

	// Each letter sets one bit, so order and repeats don't matter: "pr" gives 0x03, "rpr" also
	// 0x03; null or empty gives 0x1F (all five bits), and any other letter, e.g. "px", fails the
	// request with 400.
	private static int parseFilterStates(String statesString) {
		int states;
		if (StringUtil.isEmpty(statesString))
			states = 0x1F;
		else {
			states = 0;
			for (char c : statesString.toCharArray()) {
				switch (c) {
				case 'p':
					states |= 0x01;
					break;
				case 'r':
					states |= 0x02;
					break;
				case 's':
					states |= 0x04;
					break;
				case 'f':
					states |= 0x08;
					break;
				case 'e':
					states |= 0x10;
					break;
				default:
					throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
							.entity("Invalid character '" + c + "' in states").build());
				}
			}
		}
		return states;
	}

	@POST
	@Path("subscribe")
	public CreateSubscriptionResponseAdto subscribe(ComputerAnalysisSubscriptionAdto data) {
		if (data == null)
			throw noData();
		FeedController controller = getFeedController(data.feedId);
		ComputerAnalysisJobFilter filter = new ComputerAnalysisJobFilter();
		// A null type leaves analysisType null; otherwise the filter gets a one-element list.
		filter.analysisType = data.analysisType == null ? null
				: CollectionUtil.list(new ComputerAnalysisJob.AnalysisType[] { data.analysisType });
		filter.states = parseFilterStates(data.states);
		filter.signatureLike = StringUtil.isEmpty(data.signaturePrefix) ? null : 
			StringUtil.escapePostgresqlWildcards(data.signaturePrefix) + "%";
		filter.setVisibility(true, data.owned, data.supervised, getVisit());
		// List mode: not detailed and not counting, so createEvent sends job lists plus removed
		// ids.
		ComputerAnalysisJobSubscription subscription = 
				new ComputerAnalysisJobSubscription(controller, filter, getLogic(), getVisit(), false, false);
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}
	
	@POST
	@Path("readyCount/subscribe")
	public CreateSubscriptionResponseAdto subscribeToCount(CreateSubscriptionRequestAdto data) {
		if (data == null)
			throw noData();
		FeedController controller = getFeedController(data.feedId);
		ComputerAnalysisJobFilter filter = new ComputerAnalysisJobFilter();
		// Only the caller's own jobs, in the states set by 's' and 'f' (0x04 | 0x08 = 0xC).
		filter.setVisibility(true, true, false, getVisit());
		filter.states = 0xC;
		// The visit is null because in count mode createEvent only ever returns a count and never
		// builds job JSON, which is where the visit is used.
		ComputerAnalysisJobSubscription subscription = 
				new ComputerAnalysisJobSubscription(controller, filter, getLogic(), null, false, true);
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());

	}
	

	@Path("/template")
	@GET
	@HideInWadl @Hidden
	@PssPermissionRequired({ PssPermission.INCIDENT_CREATE_COMPUTER_ANALYSES })
	public ComputerAnalysisTemplateAdto getTemplate(@QueryParam("incidentId") long incidentId) {
		ComputerAnalysisTemplateAdto template = new ComputerAnalysisTemplateAdto();
		ComputerAnalysisSettings caSettings = getLogic().computerAnalysisLogic().getCompAnalysisSettings();
		template.typeDescriptions = new ArrayList<>();
		// The Vulcan entry is added first, so it becomes defaultType when enabled; person tracking
		// is always added, so get(0) below always has an element.
		if (getLogic().getInitSettings().isVulcanEnabled()) {
			template.typeDescriptions.add(new ComputerAnalysisTypeDescriptionAdto(
					ComputerAnalysisJob.AnalysisType.VULCAN_TRACKING, "Vulcan Tracking", 
					"Using the prototype Vulcan face detection mechanism"));
		}
		template.typeDescriptions.add(new ComputerAnalysisTypeDescriptionAdto(
				ComputerAnalysisJob.AnalysisType.PERSON_TRACKING, caSettings.name, caSettings.description));
		template.defaultType = template.typeDescriptions.get(0).analysisType;
		// With no incident (id 0 or less) the template is returned without any incident checks.
		if (incidentId > 0) {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				Incident incident = ctxt.db.incidents.get(incidentId);
				if (!getAllowedActionsForExistingVisibleIncident(incident).canCreateCompAnalysis())
					throw new WebApplicationException(Response.Status.FORBIDDEN);
				if (incident.getControlState() != IncidentControlState.LOCAL)
					throw badRequest("Incident is not local");
				template.incidentId = incidentId;
				// isLocal is true only when no clip holds remote files; an incident with no clips
				// counts as local.
				template.isLocal = incident.getClips().stream()
						.noneMatch(IncidentAllowedActions::clipContainsRemoteFiles); 
			}
		}
		return template;
	}

	@POST
	@Path("/create/{incidentId:\\d+}")
	@PssPermissionRequired({ PssPermission.INCIDENT_CREATE_COMPUTER_ANALYSES })
	public List<ComputerAnalysisAdto> create(@PathParam("incidentId") long incidentId,
			CreateComputerAnalysisAdto createAdto) {
		// The licence is checked before anything else, so an unlicensed caller gets 401 even with
		// an empty body.
		if (!PssOptionalFeature.hasAssistedRedaction())
			throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence",
					PssOptionalFeature.ASSISTED_REDACTION);
		// A null body or a body without an analysis type falls through to noData().
		if (createAdto != null && createAdto.analysisType != null) {
			Incident incident = null;
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				// All checks run inside the read-only context; the clips of the loaded incident
				// are then used after it closes.
				incident = ctxt.db.incidents.getWithJoins(incidentId);
				if (!getAllowedActionsForExistingVisibleIncident(incident).canCreateCompAnalysis())
					throw new WebApplicationException(Response.Status.FORBIDDEN);
				if (incident.getControlState() != IncidentControlState.LOCAL)
					throw badRequest("Incident is not local");
				if (incident.getClips().stream().noneMatch(IncidentVideoClip::isVideoMediaType))
					throw badRequest("Incident has no video clips");
			}
			// one analysis per video clip of the incident
			createAdto.incidentId = incidentId;
			// Each video clip is handed to IncidentClipResource.analyse, so the response has one
			// entry per video clip; non-video clips are skipped.
			return incident.getClips().stream().filter(c -> c.isVideoMediaType())
					.map(c -> new IncidentClipResource(getResourceContext(), incidentId, c.getId()).analyse(createAdto))
					.collect(Collectors.toList());
		}
		throw noData();
	}
	
	// Request body for list subscriptions; states uses the same letters as the states query
	// parameter, and the other fields mirror the getJobs filter options.
	public static class ComputerAnalysisSubscriptionAdto extends CreateSubscriptionRequestAdto
	{
		String states;
		boolean owned;
		boolean supervised;
		String signaturePrefix;
		ComputerAnalysisJob.AnalysisType analysisType;
	}

	// Feed subscription that merges one full filter query with incremental listener callbacks. All
	// state below is guarded by the object's lock; the query itself runs outside it so callbacks
	// are not blocked.
	static class ComputerAnalysisJobSubscription extends FeedLogicSubscription
			implements PssServerListener.ComputerAnalysisListener
	{
		private final PssVisit visit;
		private final Logic logic;
		private final ComputerAnalysisJobFilter filter;
		/**
		 * Starts true so the first createEvent runs the full query; afterwards only deltas are
		 * sent.
		 */
		private boolean requireQuery;
		/**
		 * False until the first createEvent, so callbacks before then are ignored because the
		 * query covers them.
		 */
		private boolean captureDeltas;
		/**
		 * True while the query runs, so jobs that leave the filter are recorded as removed even if
		 * not yet visible, letting createEvent drop them from the query result.
		 */
		private boolean querying;
		private final boolean detailed;
		private final boolean reportCount;
		private final HashSet<Long> visibleAnalysisJobs = new HashSet<Long>();
		private final HashSet<Long> removedAnalysisJobs = new HashSet<Long>();
		private final HashMap<Long, ComputerAnalysisJob> modifiedAnalysisJobs = 
				new HashMap<Long, ComputerAnalysisJob>();
		/**
		 * Starts at -1 so the first count, even 0, is always reported.
		 */
		private int visibleCount = -1;
		
		public ComputerAnalysisJobSubscription(FeedController feed, ComputerAnalysisJobFilter filter,
				Logic logic, PssVisit visit, boolean detailed, boolean reportCount) {
			super(feed);
			this.filter = filter;
			this.requireQuery = true;
			this.logic = logic;
			this.visit = visit;
			this.detailed = detailed;
			this.reportCount = reportCount;
		}
		
		@Override
		public FeedEventAdto createEvent() {
			LOG.trace("ComputerAnalysisJobSubscription.createEvent(); query:%s", requireQuery);
			boolean query;
			// Claims the query flag and turns on delta capture before querying, so changes that
			// happen during the query are recorded rather than lost.
			synchronized (this) {
				query = requireQuery;
				requireQuery = false;
				captureDeltas = true;
				querying = query;
			}
			List<ComputerAnalysisJob> jobs = new ArrayList<ComputerAnalysisJob>();
			List<Long> removeJobIds = new ArrayList<Long>();
			Integer readyAnalysisCount = null;
			if (query)
				jobs.addAll(logic.computerAnalysisLogic().findJobs(filter));
			synchronized (this) {
				querying = false;
				// Queried rows that were removed or stopped matching while the query ran are stale.
				jobs.removeIf(job -> removedAnalysisJobs.contains(job.getId()));
				for (ComputerAnalysisJob job : jobs) {
					visibleAnalysisJobs.add(job.getId());
					removedAnalysisJobs.remove(job.getId());
				}
				// A job that is both in the query result and modified keeps whichever has the
				// higher version; e.g. queried version 3 with modified version 4 sends version 4.
				// Either way the modified entry is consumed, so it is not added twice below.
				if (!jobs.isEmpty() && !modifiedAnalysisJobs.isEmpty()) {
					for (int i = 0; i < jobs.size(); i++) {
						ComputerAnalysisJob job = jobs.get(i);
						ComputerAnalysisJob modifiedJob = modifiedAnalysisJobs.remove(job.getId());
						if (modifiedJob != null && modifiedJob.getVersion() > job.getVersion())
							jobs.set(i, modifiedJob);
					}
				}
				// Modified jobs left over were not in the query result (or no query ran) and are
				// sent as additions.
				if (!modifiedAnalysisJobs.isEmpty()) {
					jobs.addAll(modifiedAnalysisJobs.values());
					modifiedAnalysisJobs.clear();
				}
				if (!removedAnalysisJobs.isEmpty()) {
					removeJobIds.addAll(removedAnalysisJobs);
					removedAnalysisJobs.clear();
				}
				// The count is the size of the visible set and is reported only when it differs
				// from the last reported value.
				if (reportCount) {
					int count = visibleAnalysisJobs.size();
					if (count != visibleCount) {
						visibleCount = count;
						readyAnalysisCount = count;
					}
				}
			}
			// Returning null means there is nothing to send for this event.
			if (reportCount) {
				if (readyAnalysisCount != null)
					return new FeedEventAdto.ReadyCompAnalysisCount(readyAnalysisCount);
			}
			else if (detailed) {
				if (!jobs.isEmpty()) {
					// Detailed mode is used with a single-id filter, so only the first job is
					// sent.
					ComputerAnalysisJob job = jobs.get(0);
					return new FeedEventAdto.DetailedCompAnalysis(
							ComputerAnalysesResource.createJson(job, visit, false, logic.computerAnalysisLogic()
									.getTypeNameForAnalysisType(job.getType())));
				}
			}
			else if (!jobs.isEmpty() || !removeJobIds.isEmpty()) {
				return new FeedEventAdto.CompAnalysisList(
						ComputerAnalysesResource.createListJson(jobs, visit, false, logic), removeJobIds);
			}
			return null;
		}
	
		@Override
		public void analysisJobAdded(ComputerAnalysisJob job) {
			jobUpdated(job);
		}
	
		@Override
		public void analysisJobDeleted(ComputerAnalysisJob job) {
			jobUpdated(job);
		}
	
		@Override
		public void analysisJobUpdated(ComputerAnalysisJob job) {
			jobUpdated(job);
		}
	
		/**
		 * Every listener callback, including deletion, comes here; filter.matches decides whether
		 * the job belongs in the subscription.
		 */
		private synchronized void jobUpdated(ComputerAnalysisJob job) {
			if (captureDeltas) {
				boolean currentlyVisible = visibleAnalysisJobs.contains(job.getId());
				boolean shouldBeVisible = filter.matches(job);
				if (shouldBeVisible) {
					if (!currentlyVisible)
						visibleAnalysisJobs.add(job.getId());
					modifiedAnalysisJobs.put(job.getId(), job);
					removedAnalysisJobs.remove(job.getId());
					// In count mode an update to an already visible job doesn't change the count,
					// so no event is triggered.
					if (!reportCount || !currentlyVisible)
						triggerEvent();
				}
				else if (currentlyVisible || querying) {
					modifiedAnalysisJobs.remove(job.getId());
					visibleAnalysisJobs.remove(job.getId());
					removedAnalysisJobs.add(job.getId());
					triggerEvent();
				}
			}
		}
	}
}
