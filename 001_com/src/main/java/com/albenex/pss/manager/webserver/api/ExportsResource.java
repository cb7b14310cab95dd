/*
 * Serves the /exports REST root. It builds a pre-filled export template for one incident and
 * creates export jobs after checks on permissions, profile availability and DVD size. It also
 * lists export jobs by query parameters, opens live feed subscriptions and runs simulated exports
 * and title-page previews. getExports and sanitiseExportJobFilter fill an ExportJobFilter from the
 * same inputs, and addDmzFilterIfRequired then narrows it for DMZ-only callers. createExportJob is
 * shared by real, simulated and preview exports. ExportJobSubscription keeps per-subscriber sets
 * that its listener callbacks and createEvent share under its own monitor.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.export.ExportThread;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileOverrides;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateExportAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportPreviewTitlePageAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportSimulatedRunAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportTemplateAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ResourceValidator;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

/**
 * This resource corresponds to the root URI for exports, /exports
 */
@Controller
@Path("/exports")
@Tag(name = "Exports")
@PssPermissionRequired({PssPermission.EXPORT_MANAGE_ALL, PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED, PssPermission.EXPORT_DMZ_RETRIEVE})
@IncludeInOpenApi

@SecurityRequirements({
		@SecurityRequirement(name = "Api-Key-Basic"),
		@SecurityRequirement(name = "Api-Key-Digest") })
public class ExportsResource extends PssRootResource {
	// Shared with the nested ExportJobSubscription, which traces each createEvent call through it.
	private static final Log LOG = Log.makeLog();

	/**
	 * Obtain a resource which represents a single export.
	 */
	@Path("/{exportId:\\d+}")
	public ExportResource getIncidentResource(@PathParam("exportId") long exportId) {
		// The path pattern accepts digits only, so the id can never be negative; an id of 0 yields
		// null instead of a sub-resource.
		if (exportId != 0) {
			return new ExportResource(getResourceContext(), exportId);
		} else {
			return null;
		}
	}

	/**
	 * The profiles on an export
	 */
	@Path("/profiles")
	@Hidden
	public ExportProfilesResource getProfiles() {
		return new ExportProfilesResource(getResourceContext());
	}

	/**
	 * A template used to pre-populate an export on the web client.
	 */
	@Path("/template")
	@GET
	@HideInWadl
	@Hidden
	@PssPermissionRequired({
			PssPermission.INCIDENT_EXPORT_ALL,
			PssPermission.INCIDENT_EXPORT_OWNED,
			PssPermission.INCIDENT_EXPORT_SHARED,
			PssPermission.INCIDENT_EXPORT_SUPERVISED
	})
	public ExportTemplateAdto getTemplateExport(@QueryParam("incidentId") long incidentId,
			@QueryParam("mgroupId") String mgroupid) {
		// The DVD media defaults are set even when no incident is given, so a request without
		// incidentId returns a template holding only those two fields.
		SettingsController settings = getLogic().getSettings();
		CFLocale locale = getLocale();
		ExportTemplateAdto template = new ExportTemplateAdto();
		template.dvdMedia = settings.getDefaultDvdMedia();
		template.canOverrideMedia = settings.getCanOverrideDvdMedia();
		// A missing incidentId query parameter binds to the primitive default 0, which skips every
		// incident-specific step below.
		if (incidentId > 0) {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				Incident incident = ctxt.db.incidents.get(incidentId);
				// The same visibility/permission check used by createExport, so the template never
				// exposes an incident the caller could not export.
				if (!getAllowedActionsForExistingVisibleIncident(incident).canExport()) {
					throw new WebApplicationException(Response.Status.FORBIDDEN);
				}
				// getAllVideoFiles(true) is searched for any file that is no longer available; one
				// missing file blocks the whole template.
				if (incident.getAllVideoFiles(true).stream().anyMatch(videoFile -> !videoFile.isAvailable())) {
					throw new PssWebApplicationException("errorCannotExportMissingFiles");
				}
				template.description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
				// noneMatch is true for an incident with no clips, so an incident without clips
				// counts as local.
				template.isLocal = incident.getClips().stream().noneMatch(IncidentAllowedActions::clipContainsRemoteFiles);
				template.hasRestrictedClips = incident.getClips().stream().anyMatch(IncidentAllowedActions::isRestrictedClip);
				template.incidentId = incidentId;
				// Clip and recording lists are built only when there are clips and no composite
				// video config; otherwise incidentRecordings and incidentClips stay unset.
				if (incident.getClipCount() > 0 && !incident.hasCompositeVideoConfig()) {
					// The media batch is closed by try-with-resources once every clip DTO has been
					// built from it.
					try (MediaGroupBatch mediaBatch = getMediaGroup(mgroupid).createBatch(false, getResponseMediaCookieTarget())) {
						IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
						boolean groupClipsByRecording = settings.get().getGroupIncidentClipsByRecording();
						List<IncidentRecordingAdto> adtoRecordings = new ArrayList<>();
						List<IncidentVideoClipAdto> adtoClips;
						// When clips are grouped, each clip goes into a bucket keyed by its
						// recording group hash. LinkedHashMap keeps buckets in the order their
						// first clip appears, so clips A(h1), B(h2), C(h1) give [h1:[A,C],
						// h2:[B]].
						if (groupClipsByRecording) {
							LinkedHashMap<String, List<IncidentVideoClip>> groupedClips = new LinkedHashMap<>();
							List<IncidentVideoClip> clips = incident.getClips();
							for (IncidentVideoClip clip : clips) {
								String recordingGroupHash = IncidentsResource.generateClipGroupHash(clip);
								List<IncidentVideoClip> grouped = groupedClips.computeIfAbsent(recordingGroupHash, k -> new ArrayList<>());
								grouped.add(clip);
							}
							adtoRecordings.addAll(IncidentsResource.createIncidentRecordingAdtos(getLogic(), getVisit(), mediaBatch, actions, clip -> IncidentAllowedActions.ClipEditMode.EXISTING, groupedClips, locale));
							// The flat clip list is taken from the recording DTOs, so clips keep
							// their grouped order instead of the incident's order.
							adtoClips = new ArrayList<>(adtoRecordings.stream().flatMap(recordingAdto -> recordingAdto.clips.stream()).toList());
						} else {
							// Without grouping, adtoRecordings stays empty and each clip becomes a
							// DTO directly, in incident order.
							adtoClips = new ArrayList<>(incident.getClips().stream()
									.map(clip -> IncidentsResource.createIncidentVideoClipAdto(getLogic(), getVisit(), mediaBatch, clip,
											videoClip -> IncidentAllowedActions.ClipEditMode.EXISTING, actions, locale))
									.toList());
						}
						// Redaction clips are embedded first; purgeUnusedRecordings then runs on
						// the final clip list, in both the grouped and the ungrouped case.
						IncidentsResource.embedRedactionClips(adtoClips);
						IncidentsResource.purgeUnusedRecordings(adtoRecordings, adtoClips);
						template.incidentRecordings = adtoRecordings;
						template.incidentClips = adtoClips;
					}
				}
				List<ExportProfile> availableExportProfiles;
				// With the disabled-profile permission, profiles are listed without any user,
				// ignoring ACL membership; otherwise only profiles available to the logged-in user
				// are returned.
				boolean skipAclCheck = hasPermission(PssPermission.INCIDENT_EXPORT_WITH_DISABLED_PROFILE);
				if (skipAclCheck) {
					availableExportProfiles = ctxt.db.exportProfiles.getAvailable(true, null);
				} else {
					availableExportProfiles = ctxt.db.exportProfiles.getAvailable(false, getLoggedInPssUser());
				}

				template.profiles = ExportProfileAdto.fromProfiles(availableExportProfiles, false, getLogic());

				CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
				// A single evaluator bound to this incident is reused for each profile's ready
				// rule.
				ExpressionEvaluator evaluator = new ExpressionEvaluator(incident, getVisit().getClientBundle());

				for (ExportProfileAdto profile : template.profiles) {
					// Profiles without a ready rule keep readyRuleResult unset.
					if (StringUtil.isEmpty(profile.readyRuleExpression)) {
						continue;
					}
					try {
						Expression expression = ExpressionParser.parse(profile.readyRuleExpression, fieldSet,
								customField -> true, ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT, locale);
						// The parsed rule is evaluated against the incident and its text value is
						// shown to the client.
						Variant v = evaluator.evaluteAsVariant(expression);
						profile.readyRuleResult = v.getText();
					} catch (ExpressionException e) {
						UiBundle.Accessor bundle = getDefaultUiBundle();
						profile.readyRuleResult = bundle.formatString(UiBundle.Key.ExportProfileReadyExpressionError);
					}
				}
			}
		}
		return template;
	}

	@POST
	@Path("/create/{incidentId:\\d+}")
	@PssPermissionRequired({
			PssPermission.INCIDENT_EXPORT_ALL,
			PssPermission.INCIDENT_EXPORT_OWNED,
			PssPermission.INCIDENT_EXPORT_SHARED,
			PssPermission.INCIDENT_EXPORT_SUPERVISED
	})
	@Hidden
	public ExportAdto createExport(@PathParam("incidentId") long incidentId, CreateExportAdto exportAdto) {
		// Both the body and its profile reference are required before anything else is checked.
		if (exportAdto == null || exportAdto.exportProfile == null) {
			throw noData();
		}

		PssUserOrGroup owner = getDefaultObjectOwner();
		if (exportAdto.owner != null) {
			// The owner is sanitised before the API-login check, so an invalid owner fails with
			// the sanitiser's error even for web-client callers.
			PssUserOrGroup sanitisedUser = sanitizeUserFromDto(exportAdto.owner, true, "errorExportOwnerGroup");
			// Only API logins may choose an owner; web-client requests must leave owner unset and
			// get the default owner.
			if (!getVisit().isLoggedInWithApi()) {
				// only allow setting the owner if api request
				throw badRequest("You do not have permission to set the owner on a new export");
			}
			owner = sanitisedUser;
		}
		// A null owner, whether the default or the sanitised one, means the export cannot be
		// attributed, so creation is refused.
		if (owner == null) {
			throw new PssWebApplicationException("errorFakeUserCannotCreateExport");
		}

		String description = exportAdto.description;
		Incident incident;
		ExportProfile profile;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// getWithJoins loads the incident together with its associations, because
			// createExportJob walks its clips and video files after this read-only context closes.
			incident = ctxt.db.incidents.getWithJoins(incidentId);
			if (!getAllowedActionsForExistingVisibleIncident(incident).canExport()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			profile = ctxt.db.exportProfiles.getById(exportAdto.exportProfile.id);
			// A hidden profile is rejected the same way as an unknown id, so callers cannot tell
			// the two apart.
			if (profile == null || !profile.isVisible()) {
				throw badRequest("Invalid profile");
			}
			// An ACL-enabled profile with an empty member list, or one not available to the caller,
			// counts as disabled, unless the caller may export with disabled profiles.
			if (profile.isAclEnabled() && (!profile.hasAccessControlListMembers()
					|| !ctxt.db.exportProfiles.getAvailable(false, getLoggedInPssUser()).contains(profile))
					&& !hasPermission(PssPermission.INCIDENT_EXPORT_WITH_DISABLED_PROFILE)) {
				throw badRequest("Profile not enabled");
			}
			// A blank description is replaced with the default description built from the incident
			// while the context is still open.
			if (StringUtil.isEmpty(description)) {
				description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
			}
		}

		SettingsController settings = getLogic().getSettings();
		// Each user choice from the request is copied into overrides on the profile; the profile
		// decides which of them take effect.
		ExportProfileOverrides choices = new ExportProfileOverrides();
		choices.includeTitlePages = exportAdto.includeTitlePages;
		choices.includeOverlay = exportAdto.includeOverlay;
		choices.includeWatermark = exportAdto.includeWatermark;
		choices.includeOriginalFootage = exportAdto.includeFootage;
		choices.includeConfidentialMetadata = exportAdto.includeMetadata;
		choices.ntscDvd = exportAdto.ntscDvd;
		choices.includeConvertedFootage = exportAdto.includeConvertedFootage;
		choices.selectedClipIds = exportAdto.selectedClipIds;
		choices.includeGpsMetadata = exportAdto.includeGpsMetadata;
		// createExportJob may reject the request: no clips for a non-evidence profile, or tracked
		// clips already exported.
		ExportJob exportJob = createExportJob(getLogic(), incident, profile, choices, description, owner, exportAdto.maxMediaSize);
		// Priority stays at the ExportJob default unless the request sets isHighPriority to true.
		if (ObjectUtil.isTrue(exportAdto.isHighPriority)) {
			exportJob.setPriority(ExportJob.ExportJobPriority.HIGH);
		}

		if (profile.getType() == ExportProfileType.VIDEO_DVD) {
			// The limit starts from the default DVD media capacity, or null when no default media
			// is configured.
			Long maxMediaBytes = settings.getDefaultDvdMedia() == null ? null : Long.valueOf(settings.getDefaultDvdMedia().capacity);
			// maxMediaSize is given in gigabytes (10^9 bytes)
			if (exportAdto.maxMediaSize != null && settings.getCanOverrideDvdMedia()) {
				// The override applies only when the settings allow it. The cast truncates, so 4.7
				// gives 4,700,000,000 bytes.
				maxMediaBytes = (long) (exportAdto.maxMediaSize * 1e9);
			}
			// With no default media and no allowed override there is no limit, so DVD exports then
			// skip the size estimate.
			if (maxMediaBytes != null) {
				// The estimated job size is compared with the media capacity in bytes; a larger
				// estimate rejects the export before it is queued.
				if (getLogic().exportLogic().estimateExportJobSize2(exportJob) > maxMediaBytes) {
					throw new PssWebApplicationException("errorExportingIncidentFileSizeTooLarge");
				}
			}
		}

		// The job returned by addExportJob, not the local instance, is turned into the response,
		// so the response reflects what addExportJob returned.
		exportJob = getLogic().exportLogic().addExportJob(exportJob, getAuditSession());
		return createExportAdto(exportJob);
	}

	@POST
	@Path("/retryAll")
	@PssPermissionRequired(PssPermission.EXPORT_MANAGE_ALL)
	@Hidden
	public void retryAllExport() {
		// Retries every export job in a single call; the class-level permissions are narrowed here
		// to EXPORT_MANAGE_ALL.
		getLogic().exportLogic().retryAllExportJobs(getAuditSession());
	}

	@GET
	@Operation(
			summary = "Retrieves a list of incident exports",
			description = "Retrieves a list of incident exports filtered by the query parameters provided. If no filters are applied then all exports will be returned",
			responses = {
					@ApiResponse(responseCode = "200", description = "Retrieved the the list of exports",
							content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ExportAdto.class)))),
					@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
					@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions retrieve the exports")
			}
			)
	/**
	 * Provides a list of exports details according to the query parameters provided. If a user does not provide any filters then all exports
	 * are returned.
	 *
	 * @param includeOld		  if true include old exports as well
	 * @param states			  a List of the states of exports to return.  If empty, all states are included.  Use: "p" for pending,
	 *				  "r" for running, "f" for failed and "s" for succeeded.
	 * @param owned			   if true only return exports owned by the authenticated user
	 * @param supervised		  if true include exports supervised by the authenticated user
	 * @param signaturePrefix	 signature prefix to filter against
	 * @param profileType		 the type of profile to filter against
	 * @param searchAs			owner search parameter
	 * @param owner			   a String, if set filters the exports by owner
	 * @param description		 a String, if set retrieves only the exports whose description starts with this string
	 * @param profileName		 if set filters the exports by the name of their profile
	 * @param createdDateTimeFrom if set retrieves only the exports that were created from this date-time specified in milliseconds
	 * @param createdDateTimeTo   if set retrieves only the exports that were created up to this date-time specified in milliseconds
	 */
	public List<ExportAdto> getExports(
			@QueryParam("includeOld") boolean includeOld,
			@QueryParam("states") String states,
			@QueryParam("owned") boolean owned,
			@QueryParam("supervised") boolean supervised,
			@QueryParam("signature") String signaturePrefix,
			@QueryParam("profileType") ExportProfileType profileType,
			@QueryParam("searchAs") String searchAs,
			@QueryParam("owner") String owner,
			@QueryParam("description") String description,
			@QueryParam("profileName") String profileName,
			@QueryParam("createdDateTimeFrom") Long createdDateTimeFrom,
			@QueryParam("createdDateTimeTo") Long createdDateTimeTo
		) {
		// The filter is built the same way as in sanitiseExportJobFilter; changes to one should
		// normally be made to both.
		ExportJobFilter filter = new ExportJobFilter();
		// searchAs selects whose permissions govern visibility, either the visit's user or an
		// impersonated one.
		UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);
		filter.states = parseExportFilterStates(states);
		filter.includeCompletedAuto = true;
		// A single profile type becomes a one-element list; without one the field stays null.
		filter.profileTypes = profileType == null ? null : CollectionUtil.list(new ExportProfileType[]{profileType});
		// The prefix has its LIKE wildcards escaped and then gets a trailing '%', so "AB" matches
		// any signature starting with AB, and a '%' typed by the user is matched literally.
		filter.signatureLike = StringUtil.isEmpty(signaturePrefix) ? null : StringUtil.escapePostgresqlWildcards(signaturePrefix) + "%";
		filter.setVisibility(true, includeOld, owned, supervised, provider);
		if (StringUtil.isNotEmpty(profileName)) {
			filter.profileName = profileName;
		}
		if (StringUtil.isNotEmpty(owner)) {
			filter.owner = owner;
		}
		// The description uses the same escaped prefix match as the signature.
		filter.descriptionLike = StringUtil.isEmpty(description) ? null : StringUtil.escapePostgresqlWildcards(description) + "%";
		// Dates arrive as epoch milliseconds; for example 0 becomes 1970-01-01T00:00:00Z.
		if (createdDateTimeFrom != null) {
			filter.createStartDateTime = Instant.ofEpochMilli(createdDateTimeFrom);
		}
		if (createdDateTimeTo != null) {
			filter.createEndDateTime = Instant.ofEpochMilli(createdDateTimeTo);
		}
		// Checks that the from/to pair is a valid range before any query runs.
		ResourceValidator.validDateRangeOrThrow(filter.createStartDateTime, filter.createEndDateTime);
		// The DMZ restriction runs after states are parsed, because it masks the parsed state
		// bits.
		addDmzFilterIfRequired(filter);
		List<ExportJob> exports = getLogic().exportLogic().findExportJobs(filter);
		return createExportListJson(exports, getVisit(), getLogic());
	}

	// Output order follows the input job order; allowed actions are computed for each job against
	// the given visit.
	private static List<ExportAdto> createExportListJson(List<ExportJob> exports,
			PssVisit visit, Logic logic) {
		List<ExportAdto> exportAdtos = new ArrayList<>(exports.size());
		for (ExportJob exportJob : exports) {
			exportAdtos.add(createExportJson(exportJob, visit, logic));
		}
		return exportAdtos;
	}

	/**
	 * Creates a ExportAdto object from the export.
	 */
	private static ExportAdto createExportJson(ExportJob export,
			PssVisit visit, Logic logic) {
		// Static so that ExportJobSubscription can build DTOs from its stored visit and logic
		// without a resource instance.
		return new ExportAdto(export, new ExportAllowedActions(export, visit)
				.asString(), logic);
	}

	// Subscription request body whose fields mirror the getExports query parameters, plus pageSize
	// for the first query.
	public static class ExportSubscriptionAdto extends CreateSubscriptionRequestAdto {
		boolean includeOld;
		String states;
		boolean owned;
		boolean supervised;
		String signaturePrefix;
		ExportProfileType profileType;
		String searchAs;
		String owner;
		String profileName;
		String description;
		Long createdDateTimeFrom;
		Long createdDateTimeTo;
		Integer pageSize;
	}

	@POST
	@Path("subscribe")
	@Produces("application/json")
	@Hidden
	public CreateSubscriptionResponseAdto subscribe(ExportSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}
		// The feed is resolved from the client-supplied id before the filter is built.
		FeedController controller = getFeedController(data.feedId);
		// sanitise the filter parameters from the api
		ExportJobFilter filter = sanitiseExportJobFilter(data);
		// The list subscription is non-detailed; a null pageSize becomes 100 in the subscription
		// constructor.
		ExportJobSubscription subscription = new ExportJobSubscription(controller, filter, getLogic(), getVisit(), false, data.pageSize);
		// Once added, the controller drives createEvent; the first event carries the initial query
		// result.
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	// Builds the same filter as getExports from the request body, including validation of the date
	// range and the DMZ restriction.
	public ExportJobFilter sanitiseExportJobFilter(ExportSubscriptionAdto data) {
		ExportJobFilter filter = new ExportJobFilter();
		UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);
		filter.includeCompletedAuto = true;
		filter.profileTypes = data.profileType == null ? null : CollectionUtil.list(new ExportProfileType[]{data.profileType});
		filter.states = parseExportFilterStates(data.states);
		filter.signatureLike = StringUtil.isEmpty(data.signaturePrefix) ? null : StringUtil.escapePostgresqlWildcards(data.signaturePrefix) + "%";
		if (StringUtil.isNotEmpty(data.profileName)) {
			filter.profileName = data.profileName;
		}
		if (StringUtil.isNotEmpty(data.owner)) {
			filter.owner = data.owner;
		}
		filter.descriptionLike = StringUtil.isEmpty(data.description) ? null : StringUtil.escapePostgresqlWildcards(data.description) + "%";
		if (data.createdDateTimeFrom != null) {
			filter.createStartDateTime = Instant.ofEpochMilli(data.createdDateTimeFrom);
		}
		if (data.createdDateTimeTo != null) {
			filter.createEndDateTime = Instant.ofEpochMilli(data.createdDateTimeTo);
		}
		// Visibility is set after the other fields, unlike in getExports, where it comes before
		// profileName, owner and the dates.
		filter.setVisibility(true, data.includeOld, data.owned, data.supervised, provider);
		ResourceValidator.validDateRangeOrThrow(filter.createStartDateTime, filter.createEndDateTime);
		addDmzFilterIfRequired(filter);
		return filter;
	}

	// Live feed of export jobs matching a filter. Listener callbacks record deltas, and
	// createEvent later drains them into a feed event. Shared state is guarded by
	// synchronized(this).
	static class ExportJobSubscription extends FeedLogicSubscription implements PssServerListener.ExportListener {
		private final PssVisit visit;
		private final Logic logic;
		private final ExportJobFilter filter;
		/**
		 * True until the first createEvent, which runs the full query once and then clears it.
		 */
		private boolean requireQuery;
		/**
		 * False until the first createEvent, so listener calls before then are ignored; the
		 * initial query already covers them.
		 */
		private boolean captureDeltas;
		/**
		 * When true, an event carries only the first changed job as a detailed export instead of a
		 * list.
		 */
		private final boolean detailed;
		private final Integer pageSize;

		/**
		 * Ids the client has been sent and that still match the filter; jobUpdated uses it to
		 * decide whether a non-matching job must be reported as removed.
		 */
		private final HashSet<Long> visibleExportJobs = new HashSet<>();
		private final HashSet<Long> removedExportJobs = new HashSet<>();
		/**
		 * Latest matching version of each changed job, keyed by id, so several updates between two
		 * events collapse into one entry.
		 */
		private final HashMap<Long, ExportJob> modifiedExportJobs = new HashMap<>();

		public ExportJobSubscription(FeedController feed, ExportJobFilter filter, Logic logic, PssVisit visit, boolean detailed, Integer pageSize) {
			super(feed);
			this.filter = filter;
			this.requireQuery = true;
			this.logic = logic;
			this.visit = visit;
			this.detailed = detailed;
			this.pageSize = pageSize != null ? pageSize : 100;
		}

		@Override
		public FeedEventAdto createEvent() {
			LOG.trace("ExportJobSubscription.createEvent(); query:%s", requireQuery);

			boolean query;
			// The flags are flipped under the lock, but the query runs outside it so listener
			// callbacks are not blocked by the database.
			synchronized (this) {
				query = this.requireQuery;
				this.requireQuery = false;
				this.captureDeltas = true;
			}

			List<ExportJob> exportJobs = new ArrayList<>();
			List<Long> removeExportJobIds = new ArrayList<>();
			Integer totalCount = null;

			if (query) {
				// The paged query returns at most pageSize jobs plus the total count of matches,
				// which only query events carry.
				PagedSearchResults<ExportJob> result = this.logic.exportLogic().findExportJobs(this.filter, this.pageSize);
				exportJobs.addAll(result.getResults());
				totalCount = result.getTotalResultCount();
			}
			// Queried jobs are marked visible, and any pending removal for them is cancelled,
			// because they are being sent again.
			synchronized (this) {
				for (ExportJob ej : exportJobs) {
					visibleExportJobs.add(ej.getId());
					removedExportJobs.remove(ej.getId());
				}
				// Each queried job is swapped for a pending delta only when the delta's version is
				// higher. The pending entry is removed either way, so a queried v3 with a pending
				// v4 sends v4, while a pending v2 is dropped in favour of v3.
				if (!exportJobs.isEmpty() && !modifiedExportJobs.isEmpty()) {
					// try to replace export jobs that we have a more up to date version of
					//
					// this can happen if an export job is modified after we query the database
					// but before we create the event
					for (int i = 0; i < exportJobs.size(); i++) {
						ExportJob ej = exportJobs.get(i);
						ExportJob modifiedJob = modifiedExportJobs.remove(ej.getId());
						if (modifiedJob != null && modifiedJob.getVersion() > ej.getVersion()) {
							exportJobs.set(i, modifiedJob);
						}
					}
				}
				if (!modifiedExportJobs.isEmpty()) {
					// Deltas for jobs not in the query result are appended after the queried jobs.
					exportJobs.addAll(modifiedExportJobs.values());
					modifiedExportJobs.clear();
				}
				if (!removedExportJobs.isEmpty()) {
					// Removed ids are drained so each removal is reported once.
					removeExportJobIds.addAll(removedExportJobs);
					removedExportJobs.clear();
				}
			}
			// Detailed mode reports only the first job and never reports removals.
			if (detailed) {
				if (!exportJobs.isEmpty()) {
					return new FeedEventAdto.DetailedExport(createExportJson(exportJobs.get(0), this.visit, this.logic));
				}
			} else if (!exportJobs.isEmpty() || !removeExportJobIds.isEmpty()) {
				return new FeedEventAdto.ExportList(createExportListJson(
						exportJobs, this.visit, this.logic), removeExportJobIds, totalCount);
			}
			// Returning null means there is nothing to send for this call.
			return null;
		}

		@Override
		public void exportJobAdded(ExportJob job) {
			jobUpdated(job);
		}

		@Override
		public void exportJobDeleted(ExportJob job) {
			// Deletions go through the same filter test as updates; removal is reported only when
			// the job stops matching the filter while visible.
			jobUpdated(job);
		}

		@Override
		public void exportJobUpdated(ExportJob job) {
			jobUpdated(job);
		}

		@Override
		public void exportAnonymousAccessLinkUpdated(ExportJob job) {
			// Access-link changes matter only to DMZ-only subscribers, whose filter is limited to
			// DMZ exports.
			if (filter.dmzOnly) {
				jobUpdated(job);
			}
		}

		/**
		 * Synchronized with createEvent's locked sections, so deltas are never lost while a
		 * pending set is being drained.
		 */
		private synchronized void jobUpdated(ExportJob job) {
			if (captureDeltas) {
				boolean currentlyVisible = visibleExportJobs.contains(job.getId());
				boolean shouldBeVisible = filter.matches(job);

				// A matching job is recorded as modified and unmarked as removed. A job that
				// neither matches nor is visible is ignored without triggering an event.
				if (shouldBeVisible) {
					if (!currentlyVisible) {
						visibleExportJobs.add(job.getId());
					}
					modifiedExportJobs.put(job.getId(), job);
					removedExportJobs.remove(job.getId());
					triggerEvent();

				} else if (currentlyVisible) {
					// remove it from modified jobs (which we will be also sending, if it is in this list)
					modifiedExportJobs.remove(job.getId());
					// A visible job that stops matching is moved from visible to removed, so the
					// next event lists its id for removal.
					visibleExportJobs.remove(job.getId());
					removedExportJobs.add(job.getId());
					triggerEvent();
				}
			}
		}
	}

	/**
	 * Restricts the filter to DMZ exports in the succeeded state for users that may retrieve
	 * DMZ exports but may not manage all exports.
	 * @param filter to trim
	 */
	void addDmzFilterIfRequired(ExportJobFilter filter) {
		// For a caller with DMZ retrieve but without manage-all, the state mask is ANDed with 4,
		// the succeeded bit. The default 15 becomes 4, and "p" (1) becomes 0, which keeps no state
		// bit.
		if (this.hasPermission(PssPermission.EXPORT_DMZ_RETRIEVE)
				&& !this.hasPermission(PssPermission.EXPORT_MANAGE_ALL)) {
			filter.dmzOnly = true;
			// keep only the succeeded state
			filter.states = filter.states & 4;
		}
	}

	/**
	 * Creates a ExportAdto object from the export.
	 */
	private ExportAdto createExportAdto(ExportJob exportJob) {
		// Instance counterpart of createExportJson, using this resource's visit and logic.
		return new ExportAdto(exportJob, new ExportAllowedActions(exportJob,
				this.getVisit()).asString(), getLogic());
	}

	/**
	 * Creates a new ExportJob and sets its properties as specified in the request.
	 *
	 * Throws REST exceptions if any properties specified in the request are invalid.
	 */
	private static ExportJob createExportJob(Logic logic, Incident incident, ExportProfile exportProfile, ExportProfileOverrides userChoices,
			String description, PssUserOrGroup authenticatedUser
			,Double maxMediaSize
			) {
		// The owner's toString() is passed as the job's name-like field, alongside the owner
		// object itself.
		ExportJob job = new ExportJob(exportProfile, userChoices, description, authenticatedUser.toString(), null, authenticatedUser);
		job.setIncident(incident);

		// An incident with no video files can be exported only through an evidence export profile.
		if (incident.getAllVideoFiles(true).isEmpty() && exportProfile.getType() != ExportProfileType.EVIDENCE_EXPORT) {
			throw new PssWebApplicationException("errorExportingIncidentNoClipsFound");
		}

		// For evidence profiles that track clip exports, any clip already marked YES blocks a new
		// export.
		if (exportProfile.getType() == ExportProfileType.EVIDENCE_EXPORT && exportProfile.isIncidentClipExportTracking()) {
			int yesCount = 0;
			// With no selection, every clip including child clips is checked. With selected ids
			// [5, 9] where clip 9 is YES, yesCount becomes 1 and the export is rejected.
			if (userChoices.selectedClipIds == null || userChoices.selectedClipIds.length == 0) {
				yesCount = (int) incident.getClipsIncludingChildClips().stream()
						.filter(c -> c.getExportStatus() == TrackedExportStatus.YES).count();
			} else {
				for (long clipId : userChoices.selectedClipIds) {
					yesCount += (int) incident.getClipsIncludingChildClips().stream()
							.filter(c -> c.getId().longValue() == clipId)
							.filter(c -> c.getExportStatus() == TrackedExportStatus.YES).count();
				}
			}

			if (yesCount > 0) {
				throw new PssWebApplicationException("errorExportingIncidentClipsAlreadyExported");
			}
		}

		// Remaining job fields are filled in only after all validation has passed.
		logic.exportLogic().setupNewExportJobFields(job);
		return job;
	}

	/**
	 * Parses the specified character sequence and returns a filter state status integer. If the filter status is null or
	 * empty, then an integer value corresponding to all ExportJob statuses will be returned. The valid characters are:
	 * "s" (succeeded), "r" (running), "f" (failed) and "p" (pending).
	 *
	 * @param statesString the list of statuses to filter by
	 * @return an integer value
	 */
	public static int parseExportFilterStates(String statesString) {
		int states;
		// Null or empty input selects all four state bits: 1 pending, 2 running, 4 succeeded, 8
		// failed, so 15.
		if (StringUtil.isEmpty(statesString)) {
			// all states
			states = 15;
		} else {
			// Bits are ORed per character, so "ps" gives 1|4 = 5; repeated characters change
			// nothing.
			states = 0;
			for (char c : statesString.toCharArray()) {
				switch (c) {
					case 'p':
						states = states | 1;
						break;
					case 'r':
						states = states | 2;
						break;
					case 's':
						states = states | 4;
						break;
					case 'f':
						states = states | 8;
						break;
					default:
						// Any other character, including upper case or a separator such as a
						// comma, fails the whole request with 400 and names the character.
						throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
								.entity("Invalid character '" + c + "' in states")
								.build());
				}
			}
		}
		return states;
	}

	// Request body shared by the simulation and title-page endpoints: an incident signature plus
	// an unsaved profile definition.
	public static class ExportSimulationAdto {
		public String signature;
		public ExportProfileAdto profile;
	}

	@POST
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	@Path("/simulateExport")
	@Hidden
	public ExportSimulatedRunAdto exportTestRun(ExportSimulationAdto data) {
		// Every failure, including the validation errors thrown below, is turned into a single
		// error log entry instead of an HTTP error.
		try {
			if (data == null) {
				throw noData();
			}
			if (data.signature == null) {
				throw badRequest("Invalid signature");
			}
			String description = null;

			Incident incident;
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				// Only incidents on the local basestation are looked up by signature.
				incident = ctxt.db.incidents.findBySignature(Basestation.LOCAL, data.signature, true);
				if (incident != null) {
					// The basestation is loaded while the context is open, because the incident is
					// used after the context closes.
					Hibernate.initialize(incident.getBasestation());
					description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
				}
			}

			if (incident == null) {
				throw badRequest("Cannot find incident.");
			}

			IncidentAllowedActions allowedActions = getAllowedActionsForExistingVisibleIncident(incident);
			if (!allowedActions.canExport()) {
				throw badRequest("This incident cannot be exported.");
			}

			// The profile is built from the request only and not loaded from storage; the final
			// true argument is passed for both simulation endpoints.
			ExportProfile profile = new ExportProfile();
			ExportProfilesResource.populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(),
					profile, data.profile, getLocale(), true);
			profile.setVisible(true);
			ExportProfileOverrides choices = new ExportProfileOverrides();
			// do not include files in overlay or title pages on simulated exports
			choices.includeOriginalFootage = profile.getOriginalFootage() == ExportProfile.OptionalExportBool.YES
					|| profile.getOriginalFootage() == ExportProfile.OptionalExportBool.YES_EDITABLE;
			choices.includeConfidentialMetadata = profile.getConfidentialMetadata() == ExportProfile.OptionalExportBool.YES
					|| profile.getConfidentialMetadata() == ExportProfile.OptionalExportBool.YES_EDITABLE;
			choices.includeConvertedFootage = profile.getConvertedFootage() == ExportProfile.OptionalExportBool.YES
					|| profile.getConvertedFootage() == ExportProfile.OptionalExportBool.YES_EDITABLE;
			// Marks the job as simulated for the export logic.
			choices.simulatedExport = true;

			ExportJob exportJob = createExportJob(getLogic(), incident,
					profile, choices, description, getDefaultObjectOwner(), null);
			// The id -1 and a freshly generated signature give the unsaved job an identity for the
			// simulation.
			exportJob.setId(-1L);
			exportJob.assignSignature(ExportJob.generateSignature());
			ExportThread.ExportSimulatedRun testLog = getLogic().exportLogic().simulateExportJobRun(exportJob);

			ExportAdto result = createExportAdto(exportJob);
			result.log = new ExportSimulatedRunAdto(testLog);

			// Only the simulation log is returned; the wrapping ExportAdto is discarded.
			return result.log;
		} catch (Throwable e) {
			// For a WebApplicationException, the response entity is preferred over the exception
			// message: an ErrorAdto gives its error key, any other entity its toString().
			String message = e.getMessage();
			if (e instanceof WebApplicationException) {
				Object entity = ((WebApplicationException) e).getResponse().getEntity();
				if (entity != null) {
					if (entity instanceof ErrorAdto) {
						message = ((ErrorAdto) entity).errorKey;
					} else {
						message = entity.toString();
					}
				}
			}
			ExportSimulatedRunAdto logAdto = new ExportSimulatedRunAdto();
			logAdto.addLogEntry(new ExportSimulatedRunAdto.LogEntryAdto(ExportThread.SimulatedEventType.OTHER_ERROR, message, null));
			return logAdto;
		}
	}

	@POST
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	@Path("/test-title-page")
	@Hidden
	public ExportPreviewTitlePageAdto testTitlePage(ExportSimulationAdto data) {
		try {
			if (data == null) {
				throw noData();
			}
			if (data.signature == null) {
				throw badRequest("Invalid signature");
			}
			String description = null;

			Incident incident;
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				incident = ctxt.db.incidents.findBySignature(Basestation.LOCAL, data.signature, true);
				if (incident != null) {
					Hibernate.initialize(incident.getBasestation());
					description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
				}
			}

			// An unknown signature is reported in the response body rather than thrown.
			if (incident != null) {
				IncidentAllowedActions allowedActions = getAllowedActionsForExistingVisibleIncident(incident);
				if (!allowedActions.canExport()) {
					throw badRequest("This incident cannot be exported.");
				}

				// Title pages are forced on in the request's profile before it is copied, so the
				// preview has a title page to render.
				if (data.profile != null) {
					// force title pages on so the profile generates a preview
					data.profile.titlePages = ExportProfile.OptionalExportBool.YES;
				}
				ExportProfile profile = new ExportProfile();
				ExportProfilesResource.populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(),
						profile, data.profile, getLocale(), true);
				profile.setVisible(true);
				ExportProfileOverrides overrides = new ExportProfileOverrides();
				// Unlike exportTestRun, no include options are set; only the simulated flag is.
				overrides.simulatedExport = true;
				ExportJob exportJob = createExportJob(getLogic(), incident,
						profile, overrides, description, getDefaultObjectOwner(), null);
				exportJob.setId(-1L);
				exportJob.assignSignature(ExportJob.generateSignature());
				// The title page is returned in its encoded form with a null error.
				return new ExportPreviewTitlePageAdto(getLogic().exportLogic().getTestTitlePageEncoded(exportJob), null);
			}
			return new ExportPreviewTitlePageAdto(null, "Cannot find incident.");
		} catch (Throwable e) {
			String message = e.getMessage();
			if (e instanceof WebApplicationException) {
				Object entity = ((WebApplicationException) e).getResponse().getEntity();
				if (entity != null) {
					if (entity instanceof ErrorAdto) {
						message = ((ErrorAdto) entity).errorKey;
					} else {
						message = entity.toString();
					}
				}
			}
			return new ExportPreviewTitlePageAdto(null, message);
		}
	}
}
