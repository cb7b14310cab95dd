/*
 * Serves the redaction-projects REST collection in three ways: a numeric path segment hands off to
 * a per-project sub-resource, a POST creates a project for one incident video clip, and POST
 * subscribe registers a filtered feed of projects. Creation checks in a fixed order: the request
 * is present, the redaction logic is configured, the owner resolves, the incident and clip load
 * and pass checks in a read-only context, and no deleted project with a render exists on that
 * clip. Only then does it call the redaction logic. Subscribing fills defaults into the request
 * object, builds a RedactionProjectFilter from it, optionally audits the search and registers the
 * subscription with the feed controller named by the request.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.RedactionProjectAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.RedactionProjectSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi
@Path("/redaction-projects")
@PssPermissionRequired({PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING, PssPermission.INCIDENTCLIP_REDACT_CLONED})
public class RedactionProjectsResource extends PssRootResource {
    // Bounds and default for a subscription's maxResults: the default applies only when the
    // request leaves it null, and the bounds only when it is given.
    private static final int SUBSCRIPTION_SIZE_MIN = 1;
    private static final int SUBSCRIPTION_SIZE_MAX = 1000;
    private static final int SUBSCRIPTION_SIZE_DEFAULT = 51;
    // Sub resources

    @Path("/{redactionProjectId:\\d+}")
    public RedactionProjectResource getRedactionProjectResource(@PathParam("redactionProjectId") long redactionProjectId) {
        // The path pattern accepts any digit string, so "/0" or "/000" both parse to 0, and that
        // id gets a null return instead of a sub-resource.
        if (redactionProjectId != 0) {
            return new RedactionProjectResource(getResourceContext(), redactionProjectId);
        }
        return null;
    }

    // Calls

    @POST
    @Description(value = "Creates a new redaction project")
    @Operation(summary = "Create a new redaction project.", description = "Create a new redaction project.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Created the redaction project successfully."),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions create a redaction project")
            })

    public void createProject(@Parameter(schema = @Schema(implementation = RedactionProjectAdto.class), description = "Redaction project to create") RedactionProjectAdto redactionProjectAdto) {
        // A missing request body is rejected before any logic lookup.
        if (redactionProjectAdto == null) {
            throw noData();
        }
        CalipsaRedactionLogic calipsaLogic = getLogic().calipsaRedactionLogic();
        // Configuration is checked before any database work, so an unconfigured install answers
        // errorAiRedactionNotConfigured even when the ids in the request are bad.
        if (!calipsaLogic.isConfigured()) {
            throw new PssWebApplicationException("errorAiRedactionNotConfigured");
        }
        // The owner is resolved before the incident lookup, so an invalid owner is reported ahead
        // of any incident or clip error.
        PssUserOrGroup owner = getAndCheckOwner(redactionProjectAdto);
        Pair<Incident, IncidentVideoClip> incidentAndClip = getIncidentAndClip(redactionProjectAdto);
        Incident incident = incidentAndClip.getLeft();
        IncidentVideoClip incidentVideoClip = incidentAndClip.getRight();
        blockNewProjectCreationForClipRenderedViaADeletedProject(calipsaLogic, incident, incidentVideoClip);

        // Fixed at zero for every project created through this endpoint.
        int audioStreamIndex = 0;
        RedactionProject project = calipsaLogic.createNewRedactionProject(redactionProjectAdto.projectName, incident, incidentVideoClip, owner, audioStreamIndex, getAuditSession());
        // createNewRedactionProject returns a project even when analysis fails, so an
        // ANALYSIS_ERROR status becomes errorCreatingCalipsaProject here; on success nothing is
        // returned to the client.
        if (project.getProjectStatus().equals(ProjectStatus.ANALYSIS_ERROR)) {
            throw new PssWebApplicationException("errorCreatingCalipsaProject");
        }
    }

    // Starts from the default owner and lets sanitizeUserFromDto replace it only when the request
    // names an owner; a null from either route is rejected, so callers always get a non-null
    // owner.
    private PssUserOrGroup getAndCheckOwner(RedactionProjectAdto redactionProjectAdto) {
        PssUserOrGroup owner = getDefaultObjectOwner();
        if (redactionProjectAdto.owner != null) {
            owner = sanitizeUserFromDto(redactionProjectAdto.owner, true, "errorIncidentOwnerGroup");
        }
        if (owner == null) {
            throw new PssWebApplicationException("errorFakeUserCannotCreateIncident");
        }
        return owner;
    }

    // Both lookups and all checks run inside one read-only context that closes before the pair is
    // returned. The incident must be in LOCAL control state, and the clip must be local and of
    // video media type; each failure maps to its own error key.
    private Pair<Incident, IncidentVideoClip> getIncidentAndClip(RedactionProjectAdto redactionProjectAdto) {
        // Null ids are rejected before a context is opened, so neither get call ever receives
        // null.
        verifyIdsSpecifiedInAdto(redactionProjectAdto);
        Incident incident;
        IncidentVideoClip incidentVideoClip;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            incident = ctxt.db.incidents.get(redactionProjectAdto.incidentId);
            if (incident == null) {
                throw new PssWebApplicationException("errorIncidentNotFound");
            }
            if (incident.getControlState() != IncidentControlState.LOCAL) {
                throw new PssWebApplicationException("errorIncidentNotLocal");
            }
            incidentVideoClip = ctxt.db.incidentVideoClips.get(redactionProjectAdto.originalIncidentClipId);
            if (incidentVideoClip == null) {
                throw new PssWebApplicationException("errorIncidentClipNotFound");
            }
            if (!incidentVideoClip.isLocal()) {
                throw new PssWebApplicationException("errorIncidentVideoClipNotLocal");
            }
            if (!incidentVideoClip.isVideoMediaType()) {
                throw new PssWebApplicationException("errorIncidentClipNotVideo");
            }
        }
        return Pair.of(incident, incidentVideoClip);
    }

    private void verifyIdsSpecifiedInAdto(RedactionProjectAdto redactionProjectAdto) {
        if (redactionProjectAdto.incidentId == null) {
            throw new PssWebApplicationException("errorIncidentIdRequired");
        }
        if (redactionProjectAdto.originalIncidentClipId == null) {
            throw new PssWebApplicationException("errorIncidentClipIdRequired");
        }
    }

    // Rejects creation when any project recorded for this incident and clip is DELETED yet still
    // has a latest render; a deleted project without a render, or a live project with one, does
    // not block it.
    private void blockNewProjectCreationForClipRenderedViaADeletedProject(CalipsaRedactionLogic calipsaLogic, Incident incident, IncidentVideoClip clip) {
        boolean renderExistsAndProjectDeleted = calipsaLogic.getProjectForOriginalVideoClip(incident.getId(), clip)
                .stream().anyMatch( project -> project.getProjectStatus().equals(ProjectStatus.DELETED) && Objects.nonNull(project.getLatestRender()));
        if (renderExistsAndProjectDeleted) {
            throw new PssWebApplicationException("errorCannotRedactOverRenderWithDeletedProject");
        }
    }

    // Returns only the subscription id; project data arrives later through the feed named by
    // feedId.
    @POST
    @Path("subscribe")
    @Operation(summary = "Creates a subscription request to return a list of redaction projects and all their updates via a websocket feed. The redaction projects will be filtered based on the provided.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Subscription request created.", content = { @Content(mediaType = "application/json",
                            array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))) }),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token")})
    public CreateSubscriptionResponseAdto subscribe(RedactionProjectsSubscriptionAdto data) {
        if (data == null) {
            throw noData();
        }

        // Mutates the request so the subscription below always gets a non-null maxResults: null
        // becomes 51, and any given value goes through validateRangeValue with bounds 1 and 1000.
        if (data.maxResults == null) {
            data.maxResults = SUBSCRIPTION_SIZE_DEFAULT;
        } else {
            validateRangeValue(data.maxResults, "maxResults", SUBSCRIPTION_SIZE_MIN, SUBSCRIPTION_SIZE_MAX);
        }

        FeedController controller = getFeedController(data.feedId);
        // The permission provider comes from searchAs and must exist before the filter builder,
        // which takes it as a constructor argument.
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);
        // Every filter value is passed as received, nulls and unset booleans included; owner names
        // are first resolved to users and groups.
        RedactionProjectFilter.Builder builder = new RedactionProjectFilter.Builder(provider, getLogic().getServerBundle())
                .withIncidentId(data.incidentId)
                .withRedactionProjectName(data.redactionProjectName)
                .withRedactionProjectStatuses(data.redactionProjectStatuses)
                .withProjectGroup(data.projectGroup)
                .withOwners(sanitizeUsersAndGroupsFromNames(data.ownerNames))
                .withOwned(data.owned)
                .withShared(data.shared)
                .withSupervised(data.supervised);

        // The incident label filter is added only when a label field is defined and the request
        // gives a non-empty label; idf is still passed to the subscription below, even when null.
        CustomField idf = getLogic().customFieldsLogic().getIncidentLabelField();
        if (idf != null && StringUtil.isNotEmpty(data.incidentLabel)) {
            CustomFieldSet cfSet = getCustomFieldSet();
            builder = builder.withIncidentLabel(cfSet, idf, data.incidentLabel);
        }

        // createAuditEntry is hidden from the API schema and false unless set, so the search is
        // audited only on request; the audit string is taken from the builder before build() is
        // called.
        if (data.createAuditEntry) {
            addSearchAuditEntry(builder.createAuditString());
        }
        PssVisit currentVisit = getVisit();
        // The subscription captures the current visit, the frozen flag and the built filter, and
        // it is registered with the controller before its id goes back to the caller.
        RedactionProjectSubscription subscription = new RedactionProjectSubscription(controller, getLogic(), data.frozen,
                builder.build(), idf, data.maxResults, currentVisit);
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Request body for subscribe. Boolean fields the caller leaves unset are false, and boxed
    // fields stay null; subscribe defaults only maxResults and passes the rest to the filter
    // builder unchanged.
    public static class RedactionProjectsSubscriptionAdto extends CreateSubscriptionRequestAdto {
        @Schema(description = "Do not include new redaction projects in the subscription result after we have received the first result.")
        public boolean frozen;

        @Schema(description = "Maximum number of results to return.")
        public Integer maxResults;

        @Schema(description = "Incident ID where the redaction project exists")
        public Long incidentId;
        @Schema(description = "Incident Display Field value if one is defined")
        public String incidentLabel;
        @Schema(description = "List of owners name")
        public List<String> ownerNames;
        @Schema(description = "Redaction project name filter.")
        public String redactionProjectName;
        @Schema(description = "Redaction project status filter.")
        public Set<ProjectStatus> redactionProjectStatuses;
        @Schema(description = "Cross-project identifier to group multiple projects together. For example, a case or incident identifier.")
        public String projectGroup;
        @Schema(description = "Impersonate the search as if you were this user.")
        public String searchAs;
        @Schema(description = "Include redaction projects owned by the user.")
        public boolean owned;
        @Schema(description = "Include redaction projects shared with the user.")
        public boolean shared;
        @Schema(description = "Include redaction projects supervised by the user.")
        public boolean supervised;
        @Hidden
        public boolean createAuditEntry;
    }

    // An empty criteria string logs the no-filters template; any other string is inserted into the
    // filters template.
    private void addSearchAuditEntry(String searchCriteria) {
        if (StringUtil.isEmpty(searchCriteria)) {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.REDACTION_PROJECT_SEARCH_NO_FILTERS);
        } else {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.REDACTION_PROJECT_SEARCH_FILTERS, searchCriteria);
        }
    }

    // Fetches the INCIDENT_ALL field set on every call; subscribe uses it only when it adds a
    // label filter.
    public CustomFieldSet getCustomFieldSet() {
        return getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
    }
}
