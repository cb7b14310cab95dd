/*
 * Serves the /incidents REST endpoints: searching incidents, building unsaved incident templates,
 * creating incidents, producing a single recording clip, and importing or exporting WebVTT
 * captions, plus sub-resource locators for saved searches, single incidents and several custom
 * field families. Request filters and DTOs are checked against the caller's permissions, then
 * turned into an IncidentFilter or an Incident entity inside read-only Hibernate contexts, and the
 * results are turned back into ADTOs. The static helpers build an IncidentAdto from an Incident:
 * they group clips by a recording hash, build clip ADTOs with thumbnails and AI redaction data,
 * fold redaction clips into their original clips, refresh the clip count field and drop recordings
 * left with no clips. Several helpers are public or package-level so that other resources can
 * reuse the same conversion.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import static com.albenex.pss.manager.auth.PssPermission.*;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.vtt.WebVttGenerator;
import com.albenex.pss.manager.export.vtt.WebVttParser;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.ClipBufferCustomFieldAdapter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.CaptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.vtt.WebVttParseException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.persistence.Transient;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * Root resource for /incidents; the class-level permission list names the incident access
 * permissions (live and deleted, for all, owned, shared and supervised incidents), and methods
 * that carry their own annotation name the create, edit or attachment permissions they need
 * instead.
 */
@Controller
@Path("/incidents")
@Tag(name = "Incidents")
@IncludeInWadl
@IncludeInOpenApi
@PssPermissionRequired({INCIDENT_ACCESS_ALL, INCIDENT_ACCESS_OWNED, INCIDENT_ACCESS_SHARED, INCIDENT_ACCESS_SUPERVISED,
                        INCIDENT_ACCESS_DELETED_ALL, INCIDENT_ACCESS_DELETED_OWNED, INCIDENT_ACCESS_DELETED_SHARED, INCIDENT_ACCESS_DELETED_SUPERVISED})
@SecurityRequirements({ @SecurityRequirement(name = "Api-Key-Basic"),
                        @SecurityRequirement(name = "Api-Key-Digest") })
public class IncidentsResource extends PssRootResource {
    // Shared logger, used for the dangling redaction clip warning and for caption parse failures.
    private static final Log LOG = Log.makeLog();

    // Sub-resource locator; requests under /incidents/savedSearch are handled by a new
    // IncidentSavedSearchResource built on this request's resource context.
    @Path("/savedSearch")
    @Hidden
    public IncidentSavedSearchResource savedSearch() {
        // getSavedSearch on this same resource type is also used by getIncidents when a
        // savedSearchId is given.
        return new IncidentSavedSearchResource(getResourceContext());
    }

    // The path regex accepts digits only, so non-numeric ids never reach this locator.
    @Path("/{incidentId:\\d+}")
    public IncidentResource getIncidentResource(@PathParam("incidentId") long incidentId) {
        // Id 0 gets no IncidentResource; the null return leaves no sub-resource for the rest of
        // the path.
        if (incidentId != 0) {
            return new IncidentResource(getResourceContext(), incidentId);
        }

        return null;
    }

    // Exposes the incident custom field definitions of the INCIDENT_ALL family; the next locator
    // returns the family that also includes clip fields.
    @Path("/customFields")
    @Hidden
    public CustomFieldsResource getCustomFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.INCIDENT_ALL);
    }

    @Path("/customFieldsWithClipFields")
    @Hidden
    public CustomFieldsResource getCustomFieldsWithClipFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS);
    }

    // Incident search endpoint; query parameters build an IncidentFilter, or a saved search
    // supplies most of them, and the matching summaries come back as IncidentAdtos.
    @GET
    @Description("Retrieves every incident, filtered by users and optionally by query parameters.")
    @Operation(summary= "Retrieves every incident, filtered by permissions and optionally by query parameters.",
            responses= { @ApiResponse(responseCode="200", description="Incidents have been retrieved", content = @Content(mediaType = "application/json", array = @ArraySchema(schema=@Schema(implementation = IncidentAdto.class)))),
                         @ApiResponse(responseCode="400", description="The data provided was invalid"),
                         @ApiResponse(responseCode="401", description="Unable to authenticate request. Session may have expired."),
                         @ApiResponse(responseCode="403", description="The authentication credentials provided has insufficient permissions retrieve the incidents")})
    public List<IncidentAdto> getIncidents(
            @QueryParam("savedSearchId") Long savedSearchId,
            @Parameter(description = "Earliest date") @QueryParam("start") Long start,
            @Parameter(description = "Latest date") @QueryParam("end") Long end,
            @Parameter(description = "List of owners") @QueryParam("owner") List<String> ownerNames,
            @Parameter(description = "List of device operators") @QueryParam("operator") List<String> operatorNames,
            @Parameter(description = "List of device names") @QueryParam("device") List<String> deviceNames,
            @Parameter(description = "Text match") @QueryParam("text") String text,
            @Parameter(description = "Include incidents owned by me") @QueryParam("owned")boolean owned,
            @Parameter(description = "Include incidents shared with me") @QueryParam("shared")boolean shared,
            @Parameter(description = "Include incidents supervised by me") @QueryParam("supervised")boolean supervised,
            @Parameter(description = "Max number of incidents") @QueryParam("limit") Integer limit,
            @Parameter(description = "Include non deleted incidents") @QueryParam("includeLive") @DefaultValue("true") boolean includeLive,
            @Parameter(description = "Include deleted incidents") @QueryParam("includeDeleted") boolean includeDeleted,
            @Parameter(description = "Include incidents from sites") @QueryParam("siteIncidents") @DefaultValue("true") boolean includeSiteIncidents,
            @Parameter(description = "Show current incidents") @QueryParam("recentlyEdited") boolean recentlyEdited,
            @Parameter(description = "Only show shared incidents") @QueryParam("onlySharedIncidents")boolean onlySharedIncidents,
            @Parameter(description = "Only show external links") @QueryParam("onlyExternalLinks")boolean onlyExternalLink,
            @Parameter(description = "Only show active external links") @QueryParam("onlyActiveExternalLinks")boolean onlyActiveExternalLink,
            @Parameter(description = "Advanced filter text match") @QueryParam("advancedFilter") String advancedFilter,
            @Parameter(description = "Search as") @QueryParam("searchAs") String searchAs,
            @Parameter(description = "Search incidents recently shared with the logged in user.") @QueryParam("newlyShared") boolean newlyShared,
            @Parameter(description = "Search incidents recently owned by the logged in user.") @QueryParam("newlyOwned") boolean newlyOwned) {
        // The same INCIDENT_ALL field set is used to sanitise custom field values, parse the
        // advanced filter, interpret start, end and free text, and choose the result columns.
        CustomFieldSet fieldSet = getCustomFieldSet();

        HashMap<CustomField, Variant.Pair> customFields;
        // A saved search replaces start, end, text, the flags, limit and the advanced filter
        // outright, even with null or false values. Owner, operator and device replace the query
        // values only when the saved value is non-empty, and searchAs, siteIncidents, newlyShared
        // and newlyOwned always come from the query.
        if (savedSearchId != null) {
            final IncidentSavedSearchAdto savedSearch = new IncidentSavedSearchResource(getResourceContext()).getSavedSearch(savedSearchId);
            start = savedSearch.filter.start;
            end = savedSearch.filter.end;
            if (!StringUtil.isEmpty(savedSearch.filter.owner)) {
                ownerNames = Collections.singletonList(savedSearch.filter.owner);
            }
            if (!StringUtil.isEmpty(savedSearch.filter.operator)) {
                operatorNames = Collections.singletonList(savedSearch.filter.operator);
            }
            if (!StringUtil.isEmpty(savedSearch.filter.device)) {
                deviceNames = Collections.singletonList(savedSearch.filter.device);
            }
            text = savedSearch.filter.text;
            owned = savedSearch.filter.owned;
            shared = savedSearch.filter.shared;
            supervised = savedSearch.filter.supervised;
            limit = savedSearch.filter.limit;
            includeLive = savedSearch.filter.includeLive;
            includeDeleted = savedSearch.filter.includeDeleted;
            recentlyEdited = savedSearch.filter.recentlyEdited;
            onlySharedIncidents = savedSearch.filter.onlySharedIncidents;
            onlyExternalLink = savedSearch.filter.onlyExternalLinks;
            onlyActiveExternalLink = savedSearch.filter.onlyActiveExternalLinks;
            advancedFilter = savedSearch.filter.advancedFilter;
            // Saved custom values pass through the same sanitising step as query values, so both
            // paths give the builder the same kind of map.
            customFields = CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), fieldSet, savedSearch.filter.customValues);
        } else {
            // Without a saved search, custom field criteria are read from the request's query
            // parameters through CustomFieldResourceUtil.
            customFields = CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), fieldSet, CustomFieldResourceUtil.getCustomFieldQueryParams(this));
        }

        //if the user uses the advanced expression the filter gets set, if not it will stay null
        Expression expression = null;
        // Blank or whitespace-only text leaves expression null, so the builder gets no parsed
        // filter, though the raw string is still passed on below.
        if (StringUtil.isNotEmpty(StringUtil.trimToEmpty(advancedFilter))) {
            try {
                // The predicate limits the expression to fields the caller may read; a parse error
                // becomes a PssWebApplicationException that carries the error message and the
                // annotated source text for the client.
                expression = ExpressionParser.parse(advancedFilter, fieldSet, canReadFieldPredicate(), ExpressionParser.ProcessType.INCIDENT_SEARCH, getLocale());
            } catch (ExpressionException e) {
                //Expression incorrectly formed, throwing exception with the error
                throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
            }
        }

        //if its the sysadmin api searching on behalf of the user it must be the provider of the user specificed in the searchAs
        //or else it must be the logged in user
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);

        // Every filter criterion is resolved through this provider, so an impersonated searchAs
        // user sees their own visible incidents. Owner, operator and device names are turned into
        // entities first, and the restricted-all flag depends on the provider's
        // INCIDENT_LIST_RESTRICTED_ALL permission.
        IncidentFilter.Builder builder = new IncidentFilter.Builder(provider, getLogic().getServerBundle())
            .setOwners(sanitizeUsersAndGroupsFromNames(ownerNames))
            .setOperators(sanitizeUsersAndGroupsFromNames(operatorNames))
            .setDevices(sanitizeDevices(deviceNames, true))
            .setCustomFields(customFields)
            .setStart(dateTimeFromLong(start), fieldSet)
            .setEnd(dateTimeFromLong(end), fieldSet)
            .setFreeText(text, fieldSet)
            .setIncludeLive(includeLive)
            .setIncludeDeleted(includeDeleted)
            .setOwned(owned)
            .setShared(shared)
            .setSupervised(supervised)
            .setIncludeAllRestricted(hasPermission(INCIDENT_LIST_RESTRICTED_ALL, provider))
            .setRecentlyEdited(recentlyEdited)
            .setOnlySharedIncidents(onlySharedIncidents)
            .setOnlyExternalLink(onlyExternalLink)
            .setOnlyActiveExternalLink(onlyActiveExternalLink)
            .setIncludePushed(includeDeleted)
            .setIncludeSiteIncidents(includeSiteIncidents)
            .setAdvancedFilter(expression)
            .setRawAdvancedFilter(advancedFilter)
            .setNewlyShared(newlyShared)
            .setNewlyOwned(newlyOwned);

        //set the local current user stats
        if(newlyShared || newlyOwned) {
            // User stats are loaded only when a newly shared or newly owned search needs them, for
            // the user the provider is logged in as.
            builder.setPssUserStats(getLoggedInUserStats(provider.getLoggedInUser().getPssUser()));
        }

        // Pushed incidents are included exactly when deleted ones are, and for deleted searches a
        // recently-deleted cutoff is also set.
        if (includeDeleted) {
            // Despite the variable name, this value is a count of seconds and is subtracted as
            // seconds below.
            final int daysProtectedAfterIncidentDeletion = getLogic().getSettings().getDeletionPolicy().getKeepForSecsAfterRemovedFromIncident();
            final Calendar c = Calendar.getInstance();
            // Example: a setting of 86400 moves the calendar back one day, so the cutoff becomes
            // this moment yesterday.
            c.add(Calendar.SECOND, -daysProtectedAfterIncidentDeletion);
            builder.setRecentlyDeletedLimit(c.getTime());
        }

        // The audit entry is written from the builder before the query runs; an empty audit string
        // selects the no-filters template.
        IncidentFilter filter = builder.build();
        addSearchAuditEntry(builder.createAuditString());

        // The read-only context is closed by try-with-resources once the summaries have been
        // converted to ADTOs.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            IncidentDao.IncidentOrder order = IncidentDao.IncidentOrder.MOST_RECENTLY_UPDATED;
            List<CustomField> fields = fieldSet.getVisibleFields(getVisit());
            // Only visible fields marked for table display are fetched and returned, so each
            // result row carries those columns alone.
            List<CustomField> resultFields = fields.stream().filter(CustomField::showInTables).toList();
            // Results are ordered by most recent update; a null limit is passed through unchanged
            // to the DAO.
            List<IncidentSummary> incidents = ctxt.db.incidents.find(filter, resultFields, limit, order);

            // Search results are always presented in EXISTING edit mode because they are stored
            // incidents.
            return createIncidentJson(getLogic(), incidents, resultFields, getVisit(), ClipEditMode.EXISTING, getLocale());
        }
    }

    // Looks up the INCIDENT_ALL field set on every call rather than keeping it in a field.
    private CustomFieldSet getCustomFieldSet() {
        return getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);

    }

    // Builds an unsaved incident for the client to edit before it posts it to create. Only one
    // source is used, in this order: a cloned incident, then video ids, then child incident ids,
    // otherwise an empty incident; each source checks its own permission.
    @PssPermissionRequired({INCIDENT_CREATE_EMPTY, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_CREATE_FROM_INCIDENT, INCIDENT_CLONE_ALL, INCIDENT_CLONE_OWNED, INCIDENT_CLONE_SUPERVISED, INCIDENT_CLONE_SHARED})
    @Path("template")
    @GET
    @Operation(summary= "Retrieves a template on an incident",
            description = "Retrieves a template of an incident. It is possible to duplicate an incident, " +
                    "turn it into a nested incident or add videos to the incident using the query parameters.",
            responses= { @ApiResponse(responseCode="200", description="Incident template has been created", content = @Content(mediaType = "application/json", schema=@Schema(implementation = IncidentAdto.class))),
                    @ApiResponse(responseCode="400", description="The data provided was invalid"),
                    @ApiResponse(responseCode="401", description="Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode="403", description="The authentication credentials provided has insufficient permissions create the incident template")})
    @HideInWadl
    public IncidentAdto getTemplateIncident(@QueryParam("videoId") List<Long> videoIds,
                                            @QueryParam("incidentId") long incidentId,
                                            @QueryParam("childIncidentId") List<Long> childIncidentIds,
                                            @QueryParam("wholeRecording") boolean wholeRecording,
                                            @QueryParam("sameOperatorFootage") boolean sameOperatorFootage,
                                            @QueryParam("mgroupid") String mgroupid) {

        // Records the edit mode of each clip added to the template; createIncidentJson looks modes
        // up through cem::get.
        final HashMap<IncidentVideoClip, ClipEditMode> cem = new HashMap<>();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The template starts with an empty name and the caller's default owner, and is never
            // saved by this endpoint.
            final Incident templateIncident = new Incident("", getDefaultObjectOwner(), null);

            VideoFile vf = null;
            List<CustomField> customFields = null;

            final ClipEditMode incidentEditMode;

            // Cloning takes precedence: a positive incidentId ignores videoIds and
            // childIncidentIds.
            if (incidentId > 0) {
                //verify incident exists and you have permission to duplicate it
                final Incident duplicateFrom = ctxt.db.incidents.get(incidentId);
                if (duplicateFrom == null) {
                    throw badRequest("Incident " + incidentId + " does not exist");
                }
                // A missing incident gives a 400; an existing one that is visible but not clonable
                // gives a permission error instead.
                if (!getAllowedActionsForExistingVisibleIncident(duplicateFrom).canClone()) {
                    throw new PssWebApplicationException("errorNoPermissionDuplicatePermission");
                }

                incidentEditMode = ClipEditMode.CLONED;

                // AI redacted clips are not copied to the duplicate
                for (IncidentVideoClip srcClip : duplicateFrom.getClips()) {
                    final boolean isRedactedClip = srcClip.getVideoFiles().stream().anyMatch(VideoFile::isAiRedacted);
                    if (!isRedactedClip) {
                        // Each kept clip is a new IncidentVideoClip built from the source clip and
                        // marked CLONED.
                        final IncidentVideoClip clip = new IncidentVideoClip(srcClip);
                        templateIncident.addClip(clip);
                        cem.put(clip, ClipEditMode.CLONED);
                    }
                }

                // Child incidents are linked to the template only when the nested incident feature
                // is licensed.
                if (PssOptionalFeature.hasNestedIncident()) {
                    for (Incident child : duplicateFrom.getChildIncidents()) {
                        templateIncident.getChildIncidents().add(child);
                    }
                }

                // Each property value is wrapped in a new Variant rather than putting the source's
                // Variant object into the template map.
                HashMap<CustomField, Variant> properties = new HashMap<>();
                for (Map.Entry<CustomField, Variant> e : duplicateFrom.getProperties().entrySet()) {
                    properties.put(e.getKey(), new Variant(e.getValue()));
                }
                // The copy takes the source's location, properties and composite video config; the
                // second argument is passed as null.
                templateIncident.update(duplicateFrom.getLocation(), null, properties, duplicateFrom.getCompositeVideoConfig());
            } else if (!CollectionUtil.isEmpty(videoIds)) {

                // The class-level access permissions do not cover this; creating from evidence
                // needs INCIDENT_CREATE_FROM_EVIDENCE, else 403.
                if (!hasPermission(INCIDENT_CREATE_FROM_EVIDENCE)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                incidentEditMode = ClipEditMode.NEW;

                // These fields are reused below when filling defaults, so the same query does not
                // run twice.
                customFields = ctxt.db.customFields.find(false, true, CustomFieldFamily.INCIDENT_ALL);

                //two lists here...selected video used for custom fields, and all clips as the user needs to be able to see discarded clips from the same video
                final List<IncidentVideoClip> selectedVideoPropertiesClips = new ArrayList<>();
                final List<IncidentVideoClip> allClipsList = new ArrayList<>();
                for (long videoId : videoIds) {
                    // Each video may yield several clips; only clips containing the requested
                    // video feed the custom field mapping, but every clip goes into the template.
                    IncidentResource.createNewClips(this, ctxt, videoId, wholeRecording, sameOperatorFootage).forEach(clip -> {
                        //create set of selected video clip properties for custom fields and then add the selected video to the list of all clips
                        if (clip.getVideoFiles().stream().anyMatch(cvf -> cvf.getId() == videoId)) {
                            selectedVideoPropertiesClips.add(clip);
                        }
                        allClipsList.add(clip);
                    });
                }

                //add the clips in order of their start time
                allClipsList.sort(Comparator.comparing(IncidentVideoClip::getStartTimeStamp));
                // After the sort by start time, clips are added in chronological order and all are
                // marked NEW.
                allClipsList.forEach(clip -> {
                    templateIncident.addClip(clip);
                    cem.put(clip, ClipEditMode.NEW);
                });

                // Custom field values are derived from the selected videos' clip properties for
                // the caller's locale; location and composite config are left null.
                Map<CustomField, Variant> properties = IncidentLogic.mapVideoPropertiesToIncident(customFields, selectedVideoPropertiesClips, getLocale());
                templateIncident.update((GeoLocation)null, null, properties, null);
            } else if (!CollectionUtil.isEmpty(childIncidentIds)) {

                if (!hasPermission(INCIDENT_CREATE_FROM_INCIDENT)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                incidentEditMode = ClipEditMode.NEW;

                // Adds the given incidents as children of the template; the trailing true is
                // passed as is to IncidentResource.
                IncidentResource.createNewChildIncidents(this, ctxt, templateIncident, childIncidentIds, true);

            } else {

                // The fallback empty template still needs INCIDENT_CREATE_EMPTY, else 403.
                if (!hasPermission(INCIDENT_CREATE_EMPTY)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                incidentEditMode = ClipEditMode.NEW;
            }

            // Defaults are filled only for non-cloned templates, because a clone already carries
            // the source's property values.
            if (incidentId <= 0) {
                //add any custom field defaults that are not set as defaults and were not transferred from the cloned incident
                Map<CustomField, Variant> properties = templateIncident.getProperties();
                // Only the video branch has loaded customFields so far; the child and empty
                // branches query them here.
                if (customFields == null) {
                    customFields = ctxt.db.customFields.find(false, true, CustomFieldFamily.INCIDENT_ALL);
                }
                for (CustomField customField : customFields) {
                    // Fields already set by the video mapping keep their values; unset ones get
                    // the field's default, which may be null.
                    if (!properties.containsKey(customField)) {
                        Variant defaultValue = customField.getDefaultValue();
                        // The incident time fallback needs vf, a video file with a start time;
                        // when the field has no default and that holds, the time comes from that
                        // file.
                        if (defaultValue == null && CustomFields.isIncidentTimeField(customField) && vf != null && vf.getStartTimeStamp() != null && incidentId == 0) {
                            defaultValue = Variant.timestamp(vf.getStartTimeStamp());
                        }
                        properties.put(customField, defaultValue);
                    }
                }

            }

            // The media group chosen by mgroupid supplies thumbnails; clip modes come from cem and
            // the incident mode from the branch taken above.
            IncidentAdto adto = createIncidentJson(this, templateIncident, getMediaGroup(mgroupid), cem::get, incidentEditMode);
            if (incidentId > 0) {
                // clonedFromId tells the client, and later createIncident, which incident this
                // template was cloned from.
                adto.clonedFromId = incidentId;
            }
            return adto;
        }
    }

    // Creates only the attachment record; the file bytes are uploaded separately to the returned
    // id.
    @POST
    @Path("attachments")
    @PssPermissionRequired({INCIDENT_ADD_ATTACHMENT_ALL, INCIDENT_ADD_ATTACHMENT_OWNED, INCIDENT_ADD_ATTACHMENT_SHARED, INCIDENT_ADD_ATTACHMENT_SUPERVISED})
    @Description("Create a new attachment definition and returns the details.  The file can then be posted to /api-upload/attachment/[ID] where [ID] is the id returned in the response.  " +
                 "Note that the Content-Length http header must be sent in the file upload.")
    @Operation(summary= "Uploads the 'metadata' for an incident attachment and provides an ID to upload the file to.",
            description = "Uploads the 'metadata' for an incident attachment and provides an ID to upload the file to. " +
                    "The file can be posted to /api-upload/attachment/[ID] (separate from this API) where [ID] is the id returned in the response. " +
                    "Note that the Content-Length http header must be sent in the file upload.",
            responses= { @ApiResponse(responseCode="200", description="Attachment 'metadata' has been created and ready to accept the file", content = @Content(mediaType = "application/json", schema=@Schema(implementation = AttachedFileUploadMetadataAdto.class))),
                         @ApiResponse(responseCode="400", description="The data provided was invalid"),
                         @ApiResponse(responseCode="401", description="Unable to authenticate request. Session may have expired."),
                         @ApiResponse(responseCode="403", description="The authentication credentials provided has insufficient permissions create an incident attachment")})
    public AttachedFileUploadMetadataAdto createAttachment(AttachedFileUploadMetadataAdto data) {
        // Delegates to the shared attached-file helper with the ATTACHMENT type.
        return createAttachedFile(data, AttachedFile.AttachmentType.ATTACHMENT);
    }

    // Creates and saves an incident from a DTO in three steps: build the entity inside a read-only
    // context, save it through the logic layer outside that context, then reload it in a new
    // context to build the response.
    @PssPermissionRequired({INCIDENT_CREATE_EMPTY, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_CREATE_FROM_INCIDENT, INCIDENT_CLONE_ALL, INCIDENT_CLONE_OWNED, INCIDENT_CLONE_SUPERVISED, INCIDENT_CLONE_SHARED})
    @POST
    @Description("Creates a new incident")
    @Operation(summary= "Create a new incident and returns the details.",
            description = "Create a new incident and returns the details. It is advised to first build a template of the incident using '/incidents/template' and make further edits before creating the incident.",
            responses= { @ApiResponse(responseCode="200", description="Created the incident", content = @Content(mediaType = "application/json", schema=@Schema(implementation = IncidentAdto.class))),
                    @ApiResponse(responseCode="400", description="The data provided was invalid"),
                    @ApiResponse(responseCode="401", description="Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode="403", description="The authentication credentials provided has insufficient permissions create an incident")})
    public IncidentAdto createIncident(@Parameter(schema = @Schema(implementation = IncidentAdto.class), description = "Incident to create") IncidentAdto incidentDto) {
        if (incidentDto == null) {
            // A missing body is rejected before any owner or permission lookup.
            throw noData();
        }

        // The owner is resolved before the entity exists, so a forbidden owner change fails before
        // any clip or field work.
        final PssUserOrGroup owner = getOwnerForCreateIncident(Optional.ofNullable(incidentDto.owner));
        Incident incident = new Incident(null, owner, null);

        Incident clonedFrom = null;
        ClipEditMode incidentEditMode;
        LinkedList<CalipsaRedactionLogic.ClipToRenderMapping> redactionReassociations;
        HashMap<IncidentVideoClip, Long> clonedFromClipMap;

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            //fetch it to identify as cloned and for the actual asset list
            if (incidentDto.clonedFromId != null) {
                // getWithJoins loads the source with its associations, which are needed to copy
                // clips and properties.
                clonedFrom = ctxt.db.incidents.getWithJoins(incidentDto.clonedFromId);
                if (clonedFrom == null) {
                    throw badRequest("Invalid clonedFromId");
                }
                if (!getAllowedActionsForExistingVisibleIncident(clonedFrom).canClone()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                incidentEditMode = ClipEditMode.CLONED;
            } else {
                // Without a clone source the permission depends on content: clips need
                // CREATE_FROM_EVIDENCE, children need CREATE_FROM_INCIDENT, and a body with
                // neither needs CREATE_EMPTY. A body with both clips and children must pass both
                // checks.
                if (!CollectionUtil.isEmpty(incidentDto.clips) && !hasPermission(INCIDENT_CREATE_FROM_EVIDENCE)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                if (!CollectionUtil.isEmpty(incidentDto.children) && !hasPermission(INCIDENT_CREATE_FROM_INCIDENT)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                if (CollectionUtil.isEmpty(incidentDto.clips) && CollectionUtil.isEmpty(incidentDto.children)
                                && !hasPermission(INCIDENT_CREATE_EMPTY)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                incidentEditMode = ClipEditMode.NEW;
            }

            // update the fields
            final IncidentAllowedActions actions = getAllowedActionsForVisibleIncident(incident, incidentEditMode);
            final IncidentResource.UpdateIncidentEntityFromDtoResult result = IncidentResource.updateIncidentEntityFromDto(this, incident, incidentDto,
                    getVisit(), incidentEditMode, clonedFrom != null, actions);

            // Both results are copied into new collections inside the context so they can be used
            // after it closes.
            redactionReassociations = new LinkedList<>(result.redactionMappings());
            clonedFromClipMap = new HashMap<>(result.clonedFromClipMap());
        }

        // now persist it
        final IncidentEditPermissionChecker checker = new IncidentEditPermissionChecker(this,
                IncidentAllowedActions.getForCreate(getVisit(), incidentEditMode, null), true);
        final PssLoggedInUser thisUser = getAuthenticatedUser();
        // Passes the clone source and clip mapping, the audit session, the checker, the logged-in
        // user's incident shares (null when no user is authenticated) and the redaction
        // re-associations gathered above.
        getLogic().updateIncident(incident, clonedFrom, clonedFromClipMap, getAuditSession(), checker, null, thisUser != null ? thisUser.getIncidentShares() : null, redactionReassociations);

        // get incident fresh incident copy
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Reloading by the new id gives the stored state as saved, rather than the in-memory
            // entity built from the DTO.
            incident = ctxt.db.incidents.get(incident.getId());
            // Every clip of the saved incident is reported as EXISTING.
            return createIncidentJson(this, incident, getMediaGroup(incidentDto.mgroupid), c -> ClipEditMode.EXISTING, ClipEditMode.EXISTING);
        }
    }

    // Returns the caller's default owner unless the DTO names one. Naming a different owner needs
    // INCIDENT_CHANGE_OWNER_ALL or INCIDENT_CHANGE_OWNER_OWNED, otherwise 400; naming the default
    // owner needs neither. A null result, such as no default owner for the caller, raises
    // errorFakeUserCannotCreateIncident.
    private PssUserOrGroup getOwnerForCreateIncident(Optional<UserNameAdto> nameAdto) {
        PssUserOrGroup owner = getDefaultObjectOwner();
        if (nameAdto.isPresent()) {
            PssUserOrGroup sanitisedUser = sanitizeUserFromDto(nameAdto.get(), true, "errorIncidentOwnerGroup");
            if (!hasPermission(INCIDENT_CHANGE_OWNER_ALL) && !hasPermission(INCIDENT_CHANGE_OWNER_OWNED) && !ObjectUtil.areEqual(sanitisedUser, owner)) {
                throw badRequest("You do not have permission to set the owner on a new incident");
            }
            owner = sanitisedUser;
        }

        if (owner == null) {
            throw new PssWebApplicationException("errorFakeUserCannotCreateIncident");
        }
        return owner;
    }

    // Opens a media batch for the response's media cookie target and closes it as soon as the ADTO
    // is built, so thumbnail work for all clips shares one batch.
    static IncidentAdto createIncidentJson(PssResource resource, Incident incident, MediaGroup mediaSource, Function<IncidentVideoClip, ClipEditMode> getClipMode, ClipEditMode incidentEditMode) {
        try (MediaGroupBatch mediaBatch = mediaSource.createBatch(false, resource.getResponseMediaCookieTarget())) {
            return createIncidentAdto(incident, getClipMode, incidentEditMode, resource.getLogic(), resource.getVisit(), resource.getLocale(), mediaBatch);
        }
    }

    private static IncidentAdto createIncidentAdto(Incident incident, Function<IncidentVideoClip, ClipEditMode> getClipMode, ClipEditMode incidentEditMode, Logic logic, PssVisit visit, CFLocale locale, MediaGroupBatch mediaBatch) {
        // Settings are read once here and passed down, so the parent and all children are rendered
        // against the same values.
        SettingsController settings = logic.getSettings();
        final boolean hasCentre = settings.getVdsConnectToServer();
        final boolean isCvm = settings.isCentralManager();
        final Instant playbackReasonRequiredThreshold = settings.getPlaybackReasonRequiredRecordingTimeThreshold();
        // Unsaved incidents, such as templates, get creation-time actions; stored ones get actions
        // worked out from the incident itself, and both use the playback reason threshold.
        final IncidentAllowedActions actions = incident.isTransient()
                ? IncidentAllowedActions.getForCreate(visit, incidentEditMode, playbackReasonRequiredThreshold)
                : new IncidentAllowedActions(incident, visit, incidentEditMode, playbackReasonRequiredThreshold);

        CustomFieldSet cfSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
        ArrayList<CustomFieldAdto> adtoFields = CustomFieldResourceUtil.createAdtos(incident, cfSet, actions, visit.getClientBundle(), locale);

        ArrayList<IncidentVideoClipAdto> adtoClips = new ArrayList<>();
        ArrayList<IncidentRecordingAdto> adtoRecordings = new ArrayList<>();

        // In grouped mode clips are bucketed by generateClipGroupHash; LinkedHashMap keeps groups
        // in order of the first clip seen. Example: clips A, B, C where A and C share a recording
        // give groups [A, C] then [B].
        final boolean groupClipsByRecording = settings.get().getGroupIncidentClipsByRecording();
        if (groupClipsByRecording) {
            LinkedHashMap<String, List<IncidentVideoClip>> groupedClips = new LinkedHashMap<>();
            List<IncidentVideoClip> clips = incident.getClips();
            for (IncidentVideoClip clip : clips) {
                final List<IncidentVideoClip> grouped = groupedClips.computeIfAbsent(generateClipGroupHash(clip), k -> new ArrayList<>());
                grouped.add(clip);
            }

            adtoRecordings.addAll(createIncidentRecordingAdtos(logic, visit, mediaBatch, actions, getClipMode, groupedClips, locale));

            // Recording ADTOs come back with their clips filled; the clips are moved into the flat
            // clip list and each recording's own list is emptied, so every clip is sent once.
            adtoRecordings.forEach(recording -> {
                adtoClips.addAll(recording.clips);
                recording.clips.clear();
            });
        } else {
            adtoClips.addAll(incident.getClips().stream().map(clip -> createIncidentVideoClipAdto(logic, visit, mediaBatch, clip, getClipMode, actions, locale)).toList());
        }

        // The order matters: redaction clips are folded in first, so the clip count and the
        // recording purge only see the clips that stay at top level.
        embedRedactionClips(adtoClips);

        updateClipCountCustomFieldForClipAdtos(adtoFields, adtoClips);

        purgeUnusedRecordings(adtoRecordings, adtoClips);

        // The parent ADTO's share, attachment and empty-field flags come from the computed
        // actions.
        IncidentAdto adto = new IncidentAdto(incident, false, adtoFields, adtoClips, adtoRecordings, actions.canSeeShares(), actions.canViewAttachments(), actions.canViewEmptyCustomFields(), actions, hasCentre, isCvm);

        // Children are rendered only with the nested incident feature and at least one child; each
        // child uses the parent's actions and media batch.
        if (PssOptionalFeature.hasNestedIncident() && !incident.getChildIncidents().isEmpty()) {
            adto.children = new ArrayList<>();
            for (final Incident childIncident : incident.getChildIncidents()) {
                ArrayList<CustomFieldAdto> adtoChildFields = CustomFieldResourceUtil.createAdtos(childIncident, cfSet, actions, visit.getClientBundle(), locale);
                ArrayList<IncidentVideoClipAdto> adtoChildClips = new ArrayList<>();
                ArrayList<IncidentRecordingAdto> adtoChildRecordings = new ArrayList<>();

                if (groupClipsByRecording) {
                    LinkedHashMap<String, List<IncidentVideoClip>> groupedClips = new LinkedHashMap<>();
                    final List<IncidentVideoClip> childClips = childIncident.getClips();
                    for (IncidentVideoClip childClip : childClips) {
                        final String recordingGroupHash = generateClipGroupHash(childClip);
                        final List<IncidentVideoClip> grouped = groupedClips.computeIfAbsent(recordingGroupHash, k -> new ArrayList<>());
                        grouped.add(childClip);
                    }

                    // Child clips are always shown in CHILD mode, whatever mode the parent was
                    // opened in.
                    adtoChildRecordings.addAll(createIncidentRecordingAdtos(logic, visit, mediaBatch, actions, incidentVideoClip -> ClipEditMode.CHILD,groupedClips, locale));

                    // Unlike the parent path, the child recordings keep their clip lists while the
                    // clips are also copied into the flat list.
                    adtoChildRecordings.stream().flatMap(recordingAdto -> recordingAdto.clips.stream()).forEach(adtoChildClips::add);
                } else {
                    childIncident.getClips().stream().map(clip -> createIncidentVideoClipAdto(logic, visit, mediaBatch, clip, incidentVideoClip -> ClipEditMode.CHILD, actions, locale)).forEach(adtoChildClips::add);
                }

                embedRedactionClips(adtoChildClips);

                updateClipCountCustomFieldForClipAdtos(adtoChildFields, adtoChildClips);
                purgeUnusedRecordings(adtoChildRecordings, adtoChildClips);

                // Children are marked as nested and get false for the share, attachment and
                // empty-field flags, but reuse the parent's actions.
                adto.children.add(new IncidentAdto(childIncident, true, adtoChildFields, adtoChildClips, adtoChildRecordings, false, false, false, actions, hasCentre, isCvm));
            }
        }

        return adto;
    }

    // Moves AI redaction clips out of the list and attaches them to the original clips they were
    // made from. Originals are indexed by id among clips that have an id and are not redaction
    // clips; Collectors.toMap throws IllegalStateException if two such clips share an id. Every
    // redaction clip is removed, whether or not it was attached.
    public static void embedRedactionClips(List<IncidentVideoClipAdto> clipAdtos) {
        final Map<Long, IncidentVideoClipAdto> originals = clipAdtos.stream()
                .filter(c -> c.id != null)
                .filter(c -> !c.isAiRedactionClip())
                .collect(Collectors.toMap(c -> c.id, c -> c));

        clipAdtos.removeIf(clip -> {
            final boolean isRedaction = clip.isAiRedactionClip();
            if (isRedaction) {
                // The lookup uses the redaction project's original clip id, so a redaction clip is
                // attached only when its source clip is in this same list.
                final IncidentVideoClipAdto original = originals.get(clip.redactionProject.originalIncidentClipId);
                if (original == null) {
                    LOG.warn("Redaction Clip %s refers to original clip %s but that doesn't exist in this Incident.", clip.id, clip.redactionProject.originalIncidentClipId);
                } else if (ObjectUtil.areEqual(clip.id, clip.redactionProject.latestRedactedClipId)) {
                    if (original.durationSeconds != clip.durationSeconds) {
                        clip.isClipped = true;
                    }
                    original.redactedClip = clip;
                    return true;
                } else if (ObjectUtil.areEqual(clip.id, clip.redactionProject.composedClipId)) {
                    original.composedClip = clip;
                    return true;
                }

                return true; // always remove these clips
            }

            return isRedaction;
        });
    }

    // Overwrites the text of every CLIP_COUNT field with the number of clips after redaction
    // folding. Example: three clips give "3"; an empty list gives "None".
    static void updateClipCountCustomFieldForClipAdtos(ArrayList<CustomFieldAdto> adtoFields, List<IncidentVideoClipAdto> clips) {
        final String count = !clips.isEmpty() ? Integer.toString(clips.size()) : "None";
        adtoFields.stream().filter(f -> CustomField.CustomFieldFieldType.CLIP_COUNT.equals(f.fieldType)).forEach(cc -> {
            cc.value.text = count;
        });
    }

    // Partly undoes embedRedactionClips: redacted and composed clips attached to originals are
    // appended to the end of the list, and redactedClip is cleared on each clip.
    public static void unembedRedactionClips(List<IncidentVideoClipAdto> clipAdtos) {
        final List<IncidentVideoClipAdto> redactionClips = clipAdtos.stream()
                .flatMap(clip ->
                        Stream.of(clip.redactedClip, clip.composedClip)
                )
                .filter(Objects::nonNull)
                .toList();

        clipAdtos.forEach(clip -> {
            clip.redactedClip = null;
        });

        clipAdtos.addAll(redactionClips);
    }

    // Keeps only recordings whose group id is used by at least one remaining clip. Example: a
    // recording whose only clips were redaction renders disappears once embedding has removed
    // those clips.
    public static void purgeUnusedRecordings(final List<IncidentRecordingAdto> recordings, final List<IncidentVideoClipAdto> clips) {
        final Set<String> activeRecordings = clips.stream().map(c -> c.recordingGroupId).collect(Collectors.toSet());
        recordings.removeIf(r -> !activeRecordings.contains(r.recordingGroupId));
    }

    // Thin wrapper that keeps recording ADTO creation reachable through this class.
    static List<IncidentRecordingAdto> createIncidentRecordingAdtos(final Logic logic,
                                                                     final PssVisit visit,
                                                                     final MediaGroupBatch mediaBatch,
                                                                     final IncidentAllowedActions actions,
                                                                     final Function<IncidentVideoClip, ClipEditMode> getClipMode,
                                                                     final Map<String, List<IncidentVideoClip>> groupedClips,
                                                                     final CFLocale locale) {
        return CreateIncidentRecordingsAdto.createIncidentRecordingAdtos(logic, visit, mediaBatch, actions, getClipMode, groupedClips, locale);
    }

    // Builds one clip ADTO inside its own read-only context, which keeps the geo fix and redaction
    // lookups working when the caller has no open context.
    public static IncidentVideoClipAdto createIncidentVideoClipAdto(Logic logic, PssVisit visit, MediaGroupBatch mediaBatch, IncidentVideoClip clip, Function<IncidentVideoClip, ClipEditMode> getClipMode, IncidentAllowedActions actions, CFLocale locale) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            final boolean includeLocations = logic.getSettings().hasMapSupport();
            final ClipEditMode clipEditMode = getClipMode.apply(clip);
            ThumbnailAdto thumbnail = null;
            // A thumbnail is fetched only when the actions allow it for this clip and mode and the
            // clip has at least one video file.
            if (actions.canShowClipThumbnailNow(clip, clipEditMode) && !clip.getVideoFiles().isEmpty()) {
                thumbnail = getThumbnailForVideoFile(clip, mediaBatch, logic, visit);
            }
            ArrayList<CustomFieldAdto> clipFieldsAdto = new ArrayList<>();
            // Media custom fields are added only when the media properties feature is licensed.
            if (PssOptionalFeature.hasMediaProps()) {
                CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
                clipFieldsAdto.addAll(CustomFieldResourceUtil.createAdtos(clip, fields, actions, visit.getClientBundle(), true, locale));
            }
            // Geo fixes are loaded only when map support is on, otherwise the ADTO gets null;
            // 30_000L is passed as is to the DAO lookup.
            List<GeoFixEntry> locationEntries = includeLocations ? ctxt.db.geoFixEntries.find(clip, 30_000L) : null;
            // The clip carries the same group hash as its recording ADTO, which
            // purgeUnusedRecordings compares against.
            final String recordingGroupId = generateClipGroupHash(clip);

            PlayRecordingAdto.PlayAssetInfo playAssetInfo = null;
            // Stream selection info comes from the first local video file whose asset info parses
            // to a non-null result; remote files are skipped.
            if (actions.canSelectClipStreams(clipEditMode)) {
                for (VideoFile vf : clip.getVideoFiles()) {
                    if (vf.isLocal()) {
                        playAssetInfo = MediaGroupBatchImpl.buildPlayAssetInfo(vf.getParsedAssetInfo());
                        if (playAssetInfo != null) {
                            break;
                        }
                    }
                }
            }
            final IncidentVideoClipAdto clipAdto = new IncidentVideoClipAdto(clip, thumbnail, actions, clipEditMode, locationEntries,
                            clipFieldsAdto, recordingGroupId, isClipped(logic, clip), logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_CLIP), playAssetInfo, clip.getAudioStreamIndex(), clip.getVideoStreamIndex());

            // Redaction info is added only when the redaction service is configured, the clip is
            // stored and the clip is not being cloned.
            if (logic.calipsaRedactionLogic().isConfigured() && !clip.isTransient() && clipEditMode != ClipEditMode.CLONED) {
                insertAiRedactionInfo(logic, clip, clipAdto);
            }

            return clipAdto;
        }
    }

    // Fills in the redaction time estimate, then links the clip to a redaction project, either as
    // that project's original clip or, if none is found, as the redacted output of its latest
    // render.
    private static void insertAiRedactionInfo(Logic logic, IncidentVideoClip clip, IncidentVideoClipAdto clipAdto) {
        clipAdto.estimatedAiRedactionTimeMs = logic.calipsaRedactionLogic().estimateRedactionTimeInMsFor(clip);

        final Long clipId = clip.getId();
        try (PssHibernateThreadContext context = logic.getReadOnlyContext()) {
            final RedactionProject redactionProject = context.db.redactionProjects.findForClip(clipId);
            if (redactionProject == null) {
                // A clip with no project of its own may be a rendered output; the latest render
                // that produced it supplies the project, and if there is none the ADTO is left
                // unlinked.
                Optional.ofNullable(context.db.redactionProjectRenders.findLatestRenderedByRedactedClipId(clipId))
                        .ifPresent(rpr -> clipAdto.associateWithAssistedRedaction(rpr.getRedactionProject()));
            } else {
                clipAdto.associateWithAssistedRedaction(redactionProject);
            }
        }
    }

    // Produces the MD5 hex id that groups clips from the same recording. Clips with a recording
    // UUID and VIDEO or AUDIO media are keyed on UUID, recording start millis and the device's
    // long id; other clips are keyed on their sorted video file ids joined by StringUtil.cList.
    public static String generateClipGroupHash(IncidentVideoClip clip) {
        final String recordingGroupId;
        final UUID uuid = clip.getRecordingIdentifier();
        if (uuid == null
                || !(clip.getMediaType() == VideoFileMediaType.VIDEO || clip.getMediaType() == VideoFileMediaType.AUDIO)) {
            final List<VideoFile> videoFiles = clip.getVideoFiles();

            // Sorting makes the hash independent of file order: files with ids 7 and 3 hash the
            // same as 3 and 7.
            List<Long> orderedVideos = videoFiles.stream().map(SerializableReplicatableHibernateEntity::getId).sorted().toList();
            final String idString = StringUtil.cList(orderedVideos);

            recordingGroupId = DigestUtils.md5Hex(idString);
        } else {

            //include the recording start time and device in the hash
            final String recordingStartTime = clip.getRecordingStartTimeStamp() == null ? "" : "" + clip.getRecordingStartTimeStamp().getTime();
            final String longId = clip.getDevice().getLongId();

            recordingGroupId = DigestUtils.md5Hex(uuid + recordingStartTime + longId);
        }
        return recordingGroupId;
    }

    // Returns null when the clip buffer has no start video. A file with video whose buffer is
    // available gets a single frame from the media batch at offset 0.0; otherwise the thumbnail is
    // built from the media type's thumbnail expression.
    static ThumbnailAdto getThumbnailForVideoFile(IncidentVideoClip clip, MediaGroupBatch mediaBatch, Logic logic, PssVisit visit) {

        final VideoFileClipBuffer clipBuffer = new VideoFileClipBuffer(clip);
        final VideoFile vf = clipBuffer.getClipStartVideo();

        if (vf == null) {
            return null;
        }

        final ThumbnailAdto thumbnail;
        if (vf.hasVideo() && clipBuffer.isAvailable()) {
            thumbnail = mediaBatch.getThumbnail(clipBuffer, ThumbnailMode.SINGLE, 0.0, null);
        } else {
            thumbnail = getThumbnailForNonVideoFile(clipBuffer, logic, visit);
        }
        return thumbnail;
    }

    // Evaluates the thumbnail expression configured for the buffer's media type against its media
    // custom fields, reading values through a ClipBufferCustomFieldAdapter.
    static ThumbnailAdto getThumbnailForNonVideoFile(final VideoFileClipBuffer clipBuffer, final Logic logic, final PssVisit visit) {
        if (clipBuffer.getClipStartVideo() == null) {
            return null;
        }

        final Expression expr = logic.customFieldsLogic().getThumbnailExpression(clipBuffer.getMediaType());
        return VideoFilesResource.buildThumbnailAdtoFromExpression(new ClipBufferCustomFieldAdapter(clipBuffer), expr, logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA), visit);
    }

    // Builds list ADTOs from incident summaries, working out allowed actions for each summary in
    // the given edit mode; the centre and CVM flags are read once for the whole list.
    static List<IncidentAdto> createIncidentJson(Logic logic, List<IncidentSummary> incidents, List<CustomField> liveCustomFields, PssVisit visit, ClipEditMode incidentEditMode, CFLocale locale) {
        List<IncidentAdto> results = new ArrayList<>();
        boolean hasCentre = logic.getSettings().getVdsConnectToServer();
        boolean isCvm = logic.getSettings().isCentralManager();

        for (IncidentSummary incident : incidents) {
            IncidentAllowedActions actions = new IncidentAllowedActions(incident, visit, incidentEditMode);
            results.add(new IncidentAdto(incident, liveCustomFields, actions, visit, hasCentre, isCvm, locale));
        }
        return results;
    }

    // Picks the audit template by whether the builder's criteria string is empty, so an unfiltered
    // search is logged without criteria text.
    private void addSearchAuditEntry(String searchCriteria) {
        if (StringUtil.isEmpty(searchCriteria)) {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.INCIDENT_SEARCH_NO_FILTERS);
        } else {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.INCIDENT_SEARCH_FILTERS, searchCriteria);
        }
    }

    // Builds an unsaved clip ADTO for a recording so it can be previewed or added to an incident,
    // optionally judged against an existing incident's permissions.
    @GET
    @Path("recordingClip/{videoId:\\d+}")
    @PssPermissionRequired(INCIDENT_ADD_RECORDING_CLIP)
    public IncidentVideoClipAdto recordingClip(@PathParam("videoId") long videoId, @QueryParam("incidentId") long incidentId, @QueryParam("mgroupid") String mgroupid) {

        final MediaGroup mediaSource = getMediaGroup(mgroupid);
        try {
            // The read context and media batch are both closed by try-with-resources; the outer
            // try only converts IncidentBuildError into a web error.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext();
                 MediaGroupBatch mediaBatch = mediaSource.createBatch(false, getResponseMediaCookieTarget())) {

                final VideoFile vf = getLogic().videoLogic().getVideoFile(videoId);
                // An unknown video id gives 404 before any incident lookup.
                if (vf == null) {
                    throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
                }

                Incident incident = null;
                if (incidentId > 0) {
                    incident = ctxt.db.incidents.get(incidentId);
                    // With an incident id, the caller must be able to see that incident, otherwise
                    // 403.
                    if (!getAllowedActionsForExistingVisibleIncident(incident).isVisible()) {
                        throw new WebApplicationException(Response.Status.FORBIDDEN);
                    }
                    // The incident is detached from the read-only session once loaded; it is then
                    // only used to work out allowed actions.
                    ctxt.db.incidents.evict(incident);
                }

                final SettingsController settings = getLogic().getSettings();
                final Instant playbackReasonRequiredThreshold = settings.getPlaybackReasonRequiredRecordingTimeThreshold();
                // Actions are always in CLONED mode, from creation-time rules when there is no
                // incident or from the incident otherwise.
                final IncidentAllowedActions actions = incident == null
                        ? IncidentAllowedActions.getForCreate(getVisit(), ClipEditMode.CLONED, playbackReasonRequiredThreshold)
                        : new IncidentAllowedActions(incident, getVisit(), ClipEditMode.CLONED, playbackReasonRequiredThreshold);

                // Only the first clip built from the video is returned, also in CLONED mode.
                final List<IncidentVideoClip> clips = getLogic().incidentLogic().createNewClipsFromVideo(getVisit(), vf, true);
                return createIncidentVideoClipAdto(getLogic(), getVisit(), mediaBatch, clips.get(0), incidentVideoClip -> ClipEditMode.CLONED, actions, getLocale());
            }
        } catch (IncidentLogic.IncidentBuildError error) {
            throw IncidentResource.toWebException(error);
        }
    }

    /**
     * Clipped means that there is video associated with the (edge) device that was recorded before or after the clip but isn't included in the clip.
     */
    @Transient
    public static boolean isClipped(final Logic logic, final IncidentVideoClip clip) {
        // A clip with no video files counts as clipped.
        final List<VideoFile> videoFiles = clip.getVideoFiles();
        if (videoFiles.isEmpty()) {
            return true;
        }

        final VideoFile firstVideo = clip.getVideoFiles().get(0);
        // A timed first file that starts at a different time than the clip, or a last file whose
        // end differs from the clip end by more than 1 ms, means footage is cut. Example: file end
        // 10000 ms and clip end 10001 ms differ by 1, so this test passes.
        if (!firstVideo.isTimeless()
            && (!DateUtil.areEqual(firstVideo.getStartTimeStamp(), clip.getStartTimeStamp()) || Math.abs(videoFiles.get(videoFiles.size() - 1).getEndTimeStamp().getTime() - clip.getEndTimeStamp().getTime()) > 1)) {
            return true;
        }

        // A first file at index 0 marked end of recording is taken to mean the clip covers the
        // whole recording, so the database lookup is skipped.
        if (firstVideo.getIndex() == 0 && firstVideo.isEndOfRecording() != null && firstVideo.isEndOfRecording()) {
            // we already know the entire recording is included
            return false;
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Otherwise every file of the recording is loaded, and the clip is unclipped only if
            // it starts exactly at the recording start and ends within 1 ms of the recording end,
            // or the recording has no known end.
            final List<VideoFile> wholeRecording = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(firstVideo, null, false);
            final VideoFileClipBuffer clipBuffer = VideoFileClipBuffer.of(wholeRecording);
            if (DateUtil.areEqual(clipBuffer.getClipStart(), clip.getStartTimeStamp())
                    && (clipBuffer.getClipEnd() == null || Math.abs(clipBuffer.getClipEnd().getTime() - clip.getEndTimeStamp().getTime()) <= 1)) {

                // No clipping at the end and no padding before the clip at the start
                return false;
            }

            return true;
        }
    }

    // Parses an uploaded WebVTT body into captions for the client; nothing is saved here.
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("import-captions")
    @PssPermissionRequired({INCIDENT_EDIT_ALL, INCIDENT_EDIT_OWNED, INCIDENT_EDIT_SHARED, INCIDENT_EDIT_SUPERVISED})
    public CaptionsAdto importCaptions(final InputStream webVttFile) {
        try {
            final WebVttParser vttParser = new WebVttParser(webVttFile);
            return new CaptionsAdto(vttParser.parse());
        } catch (WebVttParseException e) {
            LOG.error(e, "Failed to parse Web VTT file");
            // The parser's message reaches the client only when the exception allows it; otherwise
            // a generic invalid-file error is returned.
            if (e.isSendMessageToClient()) {
                throw new PssWebApplicationException("errorParsingVttFile", e.getMessage());
            } else {
                throw new PssWebApplicationException("errorParsingVttFileInvalid");
            }
        } catch (IOException e) {
            LOG.error(e, "Failure while parsing Web VTT file");
            throw new PssWebApplicationException("errorParsingVttFileUnknown");
        }
    }

    // Generates a WebVTT file from the posted annotation config and clip length and returns it as
    // a download.
    @POST
    @Path("export-captions")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired({INCIDENT_EDIT_ALL, INCIDENT_EDIT_OWNED, INCIDENT_EDIT_SHARED, INCIDENT_EDIT_SUPERVISED})
    public Response exportCaptions(@FormParam("incident") final Long incidentId,
                                   @FormParam("clip") final Long clipId,
                                   @FormParam("annotationConfig") final String annotationConfigString,
                                   @FormParam("clipLength") final double clipLength) {
        // The annotation config is parsed before any permission check.
        final AnnotationConfig annotationConfig = AnnotationConfig.parse(annotationConfigString);
        final String filename;
        AuditEntryBuilder builder = null;
        // With an incident id the caller must be able to edit that incident, otherwise 403. The
        // file name is built from the incident name and either the clip name or new-clip. Example:
        // incident Case 12 and clip Door give Case 12-Door.vtt.
        if(incidentId != null) {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                final Incident incident = ctxt.db.incidents.get(incidentId);
                IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
                if (!actions.canEdit()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                if(clipId != null) {
                    final IncidentVideoClip clip = ctxt.db.incidentVideoClips.get(clipId);
                    filename = String.format("%s-%s.vtt", incident.getDisplayName(), clip.getName());
                    // An audit entry is prepared only when both incident and clip ids are present;
                    // exports for new clips are not audited.
                    builder = AuditEntryBuilder.create(getAuditSession()).withAffectedIncident(incident);
                } else {
                    filename = String.format("%s-new-clip.vtt", incident.getDisplayName());
                }
            }
        } else {
            // Without an incident the file is simply named new-clip.vtt.
            filename = "new-clip.vtt";
        }

        if(builder != null) {
            getLogic().auditLogic().logAudit(builder, AuditTemplateType.CLIP_CAPTIONS_EXPORTED, filename);
        }
        // The VTT text is generated only when the response body is written, using the annotations
        // and clip length given; the writer encodes it as UTF-8 and closing it also closes the
        // response stream.
        return createFileDownloadResponse((StreamingOutput) output -> {
            final WebVttGenerator generator = new WebVttGenerator(annotationConfig.annotations, clipLength);
            final String exportContent = generator.generate();
            try (OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                writer.write(exportContent);
            }
        }, filename, null);
    }

    // Exposes the custom field definitions of the SHARE_REASON family.
    @Path("/shareReasonFields")
    @Hidden
    public CustomFieldsResource getShareReasonFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.SHARE_REASON);
    }

    // Exposes the custom field definitions of the ACCESS_REASON family.
    @Path("/accessReasonFields")
    @Hidden
    public CustomFieldsResource getAccessReasonFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.ACCESS_REASON);
    }
}
