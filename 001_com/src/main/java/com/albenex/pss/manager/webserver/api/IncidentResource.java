/*
 * Serves the REST endpoints for the single incident whose id the resource is built with: reading
 * it, saving edits, downloading attachments, deleting and reinstating it, moving control between
 * site and centre, changing ownership and sharing, committing to CCVault, recording access grants
 * and reporting its scheduled deletion date. The state-changing endpoints (saveIncident,
 * deleteIncident, seizeIncident, commitPushIncident, reinstateIncident, setSecurity,
 * ccvaultCommitIncident) hold an IncidentLock for the whole request. Inside it they load and check
 * the incident in a read-only context, then hand the loaded entity to the logic layer after that
 * context has closed. The static helpers for building clips, lifting child incidents and applying
 * an IncidentAdto to an entity are public or package-visible so other resources can reuse them. A
 * save runs DTO -> updateIncidentEntityFromDto -> Logic.updateIncident -> getIncident, so the
 * client always gets back the freshly stored state.
 */
package com.albenex.pss.manager.webserver.api;

import static com.albenex.pss.manager.auth.PssPermission.*;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic.ClipToRenderMapping;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.incidents.IncidentDeletionInfo;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileOverrides;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.FootageFetchException;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentAttachment;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto.Code;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAttachmentAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentDeleteAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentDeletionInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSecurityAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.ReasonAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * Each instance is bound to one incident id for its whole life and holds no incident data. Every
 * endpoint reads the incident again by that id, so nothing cached can go stale between requests.
 * The two security requirements only declare the API key schemes in the generated OpenAPI
 * document.
 */
@SecurityRequirements ({@SecurityRequirement(name="Api-Key-Basic"), @SecurityRequirement(name="Api-Key-Digest")})
public class IncidentResource extends PssSubResource {

    // Used only to log the redaction mappings recorded when a child incident is copied in
    // updateIncidentEntityFromDto.
    private static final Log LOG = Log.makeLog();
    // Incident id taken from the request path; the constructor never checks that it exists, so
    // each endpoint must handle a missing incident itself.
    private final long incidentId;

    // Only stores the context and id; no database work happens until an endpoint method runs.
    public IncidentResource(PssResourceContext ctxt, long incidentId) {
        super(ctxt);
        this.incidentId = incidentId;
    }
    
    // Builds the full DTO for the incident and can also preview additions without saving them. The
    // incident is evicted from the session before clips or child incidents are added, so the final
    // commit cannot write those additions to the stored incident. The client has to send the
    // returned DTO back through saveIncident to keep them. Each call writes an INCIDENT_VIEW audit
    // entry and touches the last-accessed timestamp of every redaction project that belongs to the
    // incident.
    @GET
    @PssPermissionRequired(anon=true)  // Anonymous access is allowed; visibility is checked below
    @Description("Get full details for a single incident")
    @Operation(
    		summary = "Retrieve the details of the incident",
    		description = "Retrieve the details of the incident. If you were looking to edit the incident, it is also possible to add videos, or child incidents using the query parameters.",
    		responses = {
    				@ApiResponse(responseCode = "200", description = "Incident has been retrieved", content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = IncidentAdto.class))
                    ),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions get the incident.")
            }
    )
    public IncidentAdto getIncident(@QueryParam("addVideoId") @Parameter(description = "Return the incident with an additional unsaved clip containing specified videos.  The returned data can then be saved by the client in order to add the video(s) to the incident.") List<Long> videoIds,
    		@QueryParam("addChildIncidentId") List<Long> childIncidentIds,
            @QueryParam("wholeRecording") @Parameter(description = "(only meaningful if addVideoId is set) extend the clip specific by addVideoId to cover the whole recording, not just the specified video") boolean wholeRecording,
            @QueryParam("sameOperatorFootage") @Parameter(description = "(only meaningful if addVideoId is set) include any clips recorded on different cameras by the same operator during the clip (or whole recording) time") boolean sameOperatorFootage,
            @QueryParam("mgroupid") @Parameter(description = "media group ID for clip thumbnails") String mgroupid) {
        // A writable context is used, unlike the other read endpoints, because the audit and
        // redaction timestamp steps below make changes that are committed at the end.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            Incident incident = ctxt.db.incidents.getWithJoins(incidentId);
            if (!getAllowedActionsForExistingVisibleIncident(incident).isVisible())
                throw new WebApplicationException(Status.FORBIDDEN);
            // Eviction has to come before addClipsToIncident and createNewChildIncidents; if it
            // came after, the commit could flush those preview-only changes into the stored
            // incident.
            ctxt.db.incidents.evict(incident);
            addClipsToIncident(videoIds, wholeRecording, sameOperatorFootage, ctxt, incident);
            // Passing false makes each child be checked with canAddToExistingIncident rather than
            // canAddToNewIncident.
            createNewChildIncidents(this, ctxt, incident, childIncidentIds, false);
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withAffectedIncident(incident), AuditTemplateType.INCIDENT_VIEW);
    		// Clips that are still transient were just created by addClipsToIncident and have no
    		// stored id, so they are marked NEW; every stored clip is reported as EXISTING.
    		IncidentAdto adto = IncidentsResource.createIncidentJson(this, incident, getMediaGroup(mgroupid),
        		    (c) -> c.isTransient() ? ClipEditMode.NEW : ClipEditMode.EXISTING, ClipEditMode.EXISTING);
            List<RedactionProject> redactionProjects = ctxt.db.redactionProjects.findForIncident(incidentId);
            // Runs on every view, so a project's last-accessed time reflects when the incident was
            // last read, not only when it was edited.
            redactionProjects.forEach(project -> getLogic().calipsaRedactionLogic().updateProjectLastAccessedTimestamp(project));
            // Commit happens only after the DTO has been built, so if building fails, the audit
            // entry and timestamp updates are not committed.
            ctxt.commit();
            return adto;
        }
    }

    // Does nothing for a null or empty list. Otherwise it builds clips for each distinct video id
    // and appends them to the incident ordered by start time. For example, ids [7, 3, 7] become
    // [7, 3]; if video 3's clip starts earlier, it is added before video 7's clip.
    private void addClipsToIncident(List<Long> videoIds, boolean wholeRecording, boolean sameOperatorFootage, PssHibernateThreadContext ctxt, Incident incident) {
    	if (videoIds == null || videoIds.isEmpty())
            return;
        // Duplicate ids are removed first so the same video is not turned into two identical
        // clips.
        List<Long> videoIdsNoDuplicates = videoIds.stream().distinct().toList();
        ArrayList<IncidentVideoClip> allClipsList = new ArrayList<>();
        for (long videoId : videoIdsNoDuplicates)
            allClipsList.addAll(createNewClips(this, ctxt, videoId, wholeRecording, sameOperatorFootage));
        // Sorting across all videos is needed because clips from different ids, and the
        // same-operator clips added for each one, arrive grouped by source video rather than in
        // time order.
        allClipsList.sort(Comparator.comparing(IncidentVideoClip::getStartTimeStamp));
        allClipsList.forEach(incident::addClip);
    }

    // Does nothing when the nested-incident feature is off or the id list is null or empty. Each
    // id is loaded with joins and passed to addChild; ids that match no incident are skipped
    // without error. newIncident chooses which permission check the child must pass.
    public static void createNewChildIncidents(PssResource resource, PssHibernateThreadContext ctxt, Incident parent,
                                               List<Long> childIncidentIds, boolean newIncident) {
        if(!PssOptionalFeature.hasNestedIncident())
            return;
        if (childIncidentIds == null || childIncidentIds.isEmpty())
            return;
        childIncidentIds.forEach(id -> addChild(resource.getVisit(), ctxt, parent, newIncident, ctxt.db.incidents.getWithJoins(id)));
    }

    // Lifts the child and its direct children onto the parent as siblings. For example, child C
    // with children G1 and G2 leaves the parent holding C, G1 and G2, and C with no children. Only
    // one level is lifted; any children of G1 or G2 stay attached to them. The permission check
    // runs before any list is changed, so a refused child leaves the parent untouched.
    private static void addChild(PssVisit visit, PssHibernateThreadContext ctxt, Incident parent, boolean newIncident,
                                 Incident childIncident) {
        if (childIncident == null)
            return ;
        verifyAllowedToAdd(visit, newIncident, childIncident);

        addChildToParentIncident(ctxt, parent, childIncident);
        childIncident.getChildIncidents().forEach(grandChild -> addChildToParentIncident(ctxt, parent, grandChild));
        // Clearing is needed because the grandchildren now sit directly under the parent; if they
        // stayed, they would appear both there and under the child.
        childIncident.getChildIncidents().clear();
    }

    // Any entry already on the parent that isSameChildIncident matches is removed first, so adding
    // the same child twice replaces it instead of duplicating it. The child is evicted so its
    // changes are not flushed onto its stored row, and it is flagged with markAsNewOrUpdated so a
    // later save writes it as part of the parent.
    private static void addChildToParentIncident(PssHibernateThreadContext ctxt, Incident parent, Incident childIncident) {
        parent.getChildIncidents().removeIf(ci -> ci.isSameChildIncident(childIncident));
        ctxt.db.incidents.evict(childIncident);
        childIncident.markAsNewOrUpdated();
        parent.getChildIncidents().add(childIncident);
    }

    // Permissions are worked out on the child's outer incident, so a nested child is judged by the
    // top-level incident that contains it. A refusal is reported as 403.
    private static void verifyAllowedToAdd(PssVisit pssVisit, boolean isNewIncident, Incident childIncident) {
        IncidentAllowedActions allowedActions = new IncidentAllowedActions(childIncident.getOuterIncident(), pssVisit, null, null);
        boolean allowed = isNewIncident ? allowedActions.canAddToNewIncident() : allowedActions.canAddToExistingIncident();
        if(!allowed)
            throw new WebApplicationException(Status.FORBIDDEN);
    }

    // Both optional flags are checked against their own permissions before any work is done, so a
    // caller without them gets 403 even if the video id is bad. The clips for the requested video
    // come first in the result, followed by clips from other recordings by the same operator in
    // the same time window. For those extra recordings, wholeRecording builds clips from each
    // recording's first video across the whole recording; otherwise only the matched videos are
    // used.
    public static List<IncidentVideoClip> createNewClips(PssResource resource, PssHibernateThreadContext ctxt,
                                                         long videoId,
                                                         boolean wholeRecording, boolean sameOperatorFootage) {
        if (wholeRecording && !resource.hasPermission(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE))
            throw new WebApplicationException(Status.FORBIDDEN);
        if (sameOperatorFootage && !resource.hasPermission(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE))
            throw new WebApplicationException(Status.FORBIDDEN);
        // Runs in its own read-only context, separate from the caller's ctxt.
        List<IncidentVideoClip> newClips = createNewClipsFromVideoId(resource, videoId, wholeRecording);
        if(sameOperatorFootage){
            IncidentLogic incidentLogic = resource.getLogic().incidentLogic();
            // The first clip sets the operator and time window for the search, so this step needs
            // createNewClipsFromVideoId to have returned at least one clip.
            IncidentVideoClip clip = newClips.get(0);
            findSameOperatorRecordings(resource, ctxt, clip).forEach(recording -> {
                try {
                	List<IncidentVideoClip> clips;
                	// recording.get(0) is the earliest video of that recording, because each group
                	// is non-empty and keeps the start-time order of the search.
                	if (wholeRecording)
                		clips = incidentLogic.createNewClipsFromVideo(resource.getVisit(), recording.get(0), true);
                	else
                		clips = incidentLogic.createNewClipsFromVideos(resource.getVisit(), recording);
                    newClips.addAll(clips);
                } catch (IncidentLogic.IncidentBuildError e) {
                    // IncidentBuildError is a checked exception and cannot leave the lambda, so it
                    // is turned into an unchecked WebApplicationException here.
                    throw toWebException(e);
                }
            });
        }
        return newClips;
    }

    // Returns an empty collection when the clip has no operator. Otherwise it searches for videos
    // by the same operator between the clip's start and end, limited by what the caller may see.
    // It removes videos from the clip's own recording and videos already in the clip, then groups
    // the rest by recording. A video with no recording identifier gets a random UUID as its key,
    // so it forms its own single-video group.
    public static Collection<List<VideoFile>> findSameOperatorRecordings(PssResource resource, PssHibernateThreadContext ctxt,
                                                                          IncidentVideoClip newClip) {
        PssUserOrGroup operator = newClip.getOperator();
        if (operator == null)
            return new ArrayList<>();

        VideoFileFilter filter = new VideoFileFilter();
        filter.start = newClip.getStartTimeStamp();
        filter.end = newClip.getEndTimeStamp();
        filter.operators = Collections.singletonList(operator);
        // The visibility set and the restricted and routine flags come from the caller's own
        // permissions, so the search cannot reveal videos the caller could not list directly.
        filter.visibility = resource.getPermittedVideoFileVisibility(true, false, false, false, false);
        filter.includeRestricted = resource.hasPermission(PssPermission.VIDEO_LIST_RESTRICTED);
        filter.includeRoutineRecording = resource.hasPermission(PssPermission.VIDEO_LIST_ROUTINE);

        // Taken from the clip's first video; it is used below to exclude every video of the
        // recording the clip already comes from.
        UUID originalRecordingId = newClip.getVideoFiles().get(0).getRecordingIdentifier();
        PagedSearchResults<VideoFile> videoFiles =
                ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, null);
        // A LinkedHashMap keeps groups in the order their first video was met, which is start-time
        // order. For example, results A1(r1), B1(r2), A2(r1) give the groups [A1, A2] and [B1].
        Map<UUID, List<VideoFile>> map = videoFiles.getResults().stream()
                .filter(vf -> {
                    // When the source recording has no identifier this test is skipped, and only
                    // the clip-membership test below excludes the clip's own videos.
                    if (originalRecordingId != null && ObjectUtil.areEqual(vf.getRecordingIdentifier(), originalRecordingId))
                        return false;
                    if (newClip.getVideoFiles().contains(vf))
                        return false;
                    return true;
                })
                .collect(Collectors.groupingBy(vf ->
                        vf.getRecordingIdentifier() == null ? UUID.randomUUID() : vf.getRecordingIdentifier(),
                        LinkedHashMap::new, Collectors.toList()));
        return map.values();
    }

    // An unknown video id is reported as a 400 naming the id, not a 404, because it comes from
    // request data. The context is read-only and closes before returning, so the clips handed back
    // are not tied to an open session here.
    static List<IncidentVideoClip> createNewClipsFromVideoId(PssResource resource, long videoId, boolean wholeRecording) {
        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            VideoFile vf = ctxt.db.videoFiles.get(videoId);
            if (vf == null)
                throw badRequest("Invalid videoId " + videoId);
            try {
                return resource.getLogic().incidentLogic().createNewClipsFromVideo(resource.getVisit(), vf, wholeRecording);
            } catch (IncidentLogic.IncidentBuildError e) {
                throw toWebException(e);
            }
        }
    }

    // Turns a build error into a web exception. Videos not yet downloaded and deleted videos
    // become message-keyed errors carrying the video's urn, and those are returned for the caller
    // to throw. A video that may not be added throws 403 directly, and any other code throws
    // IncompatibleClassChangeError. So every path either returns an exception or throws one.
    public static WebApplicationException toWebException(IncidentLogic.IncidentBuildError error) {
        PssWebApplicationException e;
        switch (error.errorCode) {
            case VIDEO_NOT_DOWNLOADED -> e = new PssWebApplicationException("errorVideoNotDownloaded", error.urn);
            case VIDEO_DELETED -> e = new PssWebApplicationException("errorVideoDeleted", error.urn);
            case VIDEO_CANNOT_ADD_TO_INCIDENT -> throw new WebApplicationException(Status.FORBIDDEN);
            default -> throw new IncompatibleClassChangeError();
        }
        return e;
    }

    // Holds an application lock on this incident for a try-with-resources block, so two requests
    // cannot change the same incident at once. The lock is taken in the constructor. A missing web
    // lock owner gives errorUnknownLockOwner, and an incident already locked gives an
    // ALREADY_LOCKED error before any endpoint work starts. The class is an inner class because it
    // needs the resource's incidentId and logic.
    class IncidentLock implements AutoCloseable {

		/**
		 * The same owner must be passed to tryUnlock in close, so it is kept from construction.
		 */
		private final LockOwner lockOwner;
		/**
		 * A set holding exactly one INCIDENT lockable for this resource's id.
		 */
		private final Set<Lockable> lockables;
		
		IncidentLock() {
			lockables = CollectionUtil.set(new Lockable(Lockable.Type.INCIDENT, incidentId));
			lockOwner = getWebLockOwner();
			if (lockOwner == null)
				throw new PssWebApplicationException("errorUnknownLockOwner");
			try {
				getLogic().tryLock(lockables, lockOwner, null, false, null);
			}
			catch (UnableToLockException e) {
				throw new PssWebApplicationException(Code.ALREADY_LOCKED, "errorIncidentAlreadyLocked");
			}
		}

		@Override
		public void close() {
			try {
				// A failed unlock is ignored so that close cannot hide the result or exception of
				// the guarded block.
				getLogic().tryUnlock(lockables, lockOwner, false);
			}
			catch (UnableToUnlockException e) {
				// Ignore
			}
		}
	}
    
    // Saves a full incident DTO. It rejects a missing body, a caller who cannot edit, a deleted
    // incident, an incident not under LOCAL control and a stale version, and all of these checks
    // run before anything is changed. The DTO is applied to the loaded entity in a read-only
    // context, the logic layer stores it once that context has closed, and the reply is a fresh
    // getIncident read.
    @PUT
    @PssPermissionRequired({INCIDENT_EDIT_ALL, INCIDENT_EDIT_OWNED, INCIDENT_EDIT_SHARED, INCIDENT_EDIT_SUPERVISED})
    @Description(value="Update the properties of this incident", target="method")
    @Operation(
    		summary = "Update the details of this incident including videos, child incidents and attachments.",
    		responses = {
    				@ApiResponse(responseCode = "200", description = "Incident has been updated", content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = IncidentAdto.class))
                    ),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to update the incident details")
            }
    )
    public IncidentAdto saveIncident(@Parameter(schema = @Schema(implementation = IncidentAdto.class), description = "Incident to save") IncidentAdto incidentDto) {
        if (incidentDto == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No incident data sent").build());
        
        // This contains its own transaction management, so it needs to be called outside of a transaction
        try (IncidentLock l = new IncidentLock()) {
        	Incident incident;
        	IncidentAllowedActions actions;
        	LinkedList<ClipToRenderMapping> redactionReassociations;
        	Map<IncidentVideoClip, Long> clonedFromClipMap;
            
        	try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
	        	
        		incident = ctxt.db.incidents.getWithJoins(incidentId);
        		actions = getAllowedActionsForExistingVisibleIncident(incident);
	            if (!actions.canEdit()) 
	            	throw new WebApplicationException(Status.FORBIDDEN);
	            
	            if (incident.isDeleted())
	            	throw new PssWebApplicationException("errorIncidentDeleted");
	            
	            if (!incidentIsEditableAtThisLocation(incident))
	            	throw new PssWebApplicationException("errorIncidentNotEditable");
	            
	            // Optimistic concurrency: the client must send back the version it loaded. For
	            // example, a DTO at version 4 against a stored version 5 fails as stale and the
	            // client must reload; a missing version fails the same way.
	            if (incidentDto.version == null || !incidentDto.version.equals(incident.getVersion()))
	            	throw new PssWebApplicationException(Code.OPTIMISTIC_LOCK_VIOLATION, "errorIncidentStale");
	            
	            //Now apply the modifications as detailed in the DTO
	            UpdateIncidentEntityFromDtoResult result = updateIncidentEntityFromDto(this, incident, incidentDto, getVisit(), ClipEditMode.EXISTING, false, actions);
				// Copied into variables declared outside the context so they can still be used
				// after the read-only context closes.
				redactionReassociations = new LinkedList<>(result.redactionMappings);
				clonedFromClipMap = new HashMap<>(result.clonedFromClipMap);
        	}

        	//Now update the incident via the logic layer
        	IncidentEditPermissionChecker checker = new IncidentEditPermissionChecker(this, actions, false);
        	// The checker carries the actions computed above. The clone map and the redaction
        	// reassociations are the two results of updateIncidentEntityFromDto, passed through
        	// unchanged.
        	getLogic().updateIncident(incident, null, clonedFromClipMap, getAuditSession(), checker, null, null, redactionReassociations);
            // Null clip and child lists make getIncident add nothing, so the reply shows only what
            // was stored, with its new version. This also writes a view audit entry.
            return getIncident(null, null, false, false, incidentDto.mgroupid);
        }
    }

    // The \d+ pattern means only numeric clip ids reach this locator. The sub-resource gets the
    // incident id too, so it can work within this incident.
    @Path("clips/{clipId:\\d+}")
    @Hidden
    public IncidentClipResource getClip(@PathParam("clipId") long clipId) {
        return new IncidentClipResource(getResourceContext(), incidentId, clipId);
    }

    // Streams one attachment. Missing, soft-deleted and not-yet-uploaded attachments, a file store
    // that returns no file, and a file-store lock failure are all reported as 404. A caller
    // without view rights gets 403. Both failures use the file-download error response instead of
    // a plain status. An audit entry naming the original file name is written and committed before
    // the response is built.
    @Path("attachments/{attachmentId:\\d+}/download")
    @GET
    @PssPermissionRequired({INCIDENT_VIEW_ATTACHMENT_ALL, INCIDENT_VIEW_ATTACHMENT_OWNED, INCIDENT_VIEW_ATTACHMENT_SHARED, INCIDENT_VIEW_ATTACHMENT_SUPERVISED})
    @Produces("application/octet-stream")
    @Description("Download the given incident attachment as an octet stream attachment.")
    @Operation(
    		summary = "Download the given incident attachment as an octet stream attachment.",
    		responses = {
    				@ApiResponse(responseCode = "200", description = "Attachment has been downloaded", content = @Content(
                            mediaType = "application/octet-stream")
                    ),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to download incident attachments"),
                    @ApiResponse(responseCode = "404", description = "Attachment not found")
            }
    )
    public Response downloadAttachment(@PathParam("attachmentId") long attachmentId) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            Incident incident = ctxt.db.incidents.get(incidentId);
            if (!getAllowedActionsForExistingVisibleIncident(incident).canViewAttachments())
                throw new WebApplicationException(createFailedFileDownloadResponse(Status.FORBIDDEN));
            IncidentAttachment attachment = incident.findAttachment(attachmentId);
            if (attachment == null || attachment.isDeleted() || !attachment.getAttachedFile().isUploaded())
                throw new WebApplicationException(createFailedFileDownloadResponse(Status.NOT_FOUND));

            AttachedFile af = attachment.getAttachedFile();
            // Tracks whether ownership of the locked file has passed to the response; until then
            // the finally block must release it.
            boolean success = false;
            LockedFileStoreFile file = null;
            try {
                file = getLogic().getLockedFileStoreFile(attachment.getAttachedFile());
                if (file == null)
                    throw new WebApplicationException(createFailedFileDownloadResponse(Status.NOT_FOUND));
                getLogic().log(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_ATTACHMENT_DOWNLOAD, getAuditSession(), incident,
                        "Downloaded attachment " + af.getOriginalFileName()));
                // Commit happens before the response is created, so the download audit entry is
                // stored even though the bytes are sent later.
                ctxt.commit();
                success = true;
                return createFileDownloadResponse(file, af.getOriginalFileName(), null);
            } catch (FileStoreLockException e) {
                throw new WebApplicationException(createFailedFileDownloadResponse(Status.NOT_FOUND));
            } finally {
                // The response owns the file once it has been created
                if (!success)
                    IoUtil.close(file);
            }
        }
    }

    public record UpdateIncidentEntityFromDtoResult(
    	Map<IncidentVideoClip, Long> clonedFromClipMap,  	// New clip -> id of the clip it was cloned from
    	List<ClipToRenderMapping> redactionMappings		 	// Redaction mappings copied from newly added child incidents
    ) {}
    
    /*package*/
    static UpdateIncidentEntityFromDtoResult updateIncidentEntityFromDto(PssResource resource, Incident incident, IncidentAdto incidentDto, PssVisit visit, ClipEditMode incidentEditMode, boolean cloning, IncidentAllowedActions actions) {
    	// Applies an incident DTO to a loaded incident in memory and saves nothing itself. A null
    	// DTO is a 400. Clips, attachments, custom fields, location and, when the nested feature
    	// is on, child incidents are replaced from the DTO. The result holds the new clips that
    	// were cloned from other clips and the redaction mappings copied from newly attached
    	// children, for the caller to pass on when saving. cloning keeps the original ids of newly
    	// copied children.
    	if (incidentDto == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No incident data sent").build());
    
    	// Keyed by the newly built clip entity; only clips with no id and a clonedFromId get an
    	// entry.
    	Map<IncidentVideoClip, Long> clonedFromClipMap = new HashMap<>();

        Logic logic = resource.getLogic();
        LinkedList<ClipToRenderMapping> childIncidentRedactionProjectsToClone = new LinkedList<>();

    	try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

    		// Write the clips list
            ArrayList<IncidentVideoClip> clips = new ArrayList<>();
            if (incidentDto.clips != null) {
                CustomFieldSet clipFieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_CLIP);
                IncidentsResource.unembedRedactionClips(incidentDto.clips);

                // One timestamp is taken for the whole call and passed twice to every clip built
                // below, so all clips from one save share it.
                Date now = DateUtil.getNow();
                for (IncidentVideoClipAdto clipDto : incidentDto.clips) {
                    // A clip with no video ids is dropped. Because the clip list is replaced
                    // wholesale below, that also removes the clip from the incident.
                    if (clipDto.videoIds == null || clipDto.videoIds.isEmpty())
                        continue;
                    // An unknown device id fails the whole save with 400 and is not skipped like
                    // the video cases.
                    Device device = ctxt.db.devices.find(clipDto.deviceLongId);
                    if (device == null)
                        throw badRequest("Invalid device ID " + clipDto.deviceLongId);
                    List<VideoFile> videos = new ArrayList<>();
                    // Video ids that match no file are ignored; if none match, the clip is
                    // dropped.
                    for (long videoFileId : clipDto.videoIds)
                        Optional.ofNullable(ctxt.db.videoFiles.get(videoFileId)).ifPresent(videos::add);
                    if (videos.isEmpty())
                        continue;

                    IncidentVideoClip oldIncidentClip = getClipFromAdto(clipDto, incident.getClips());
                    if (oldIncidentClip != null) {
                        // An existing clip keeps its stored notes when the DTO sends none or when
                        // the caller cannot see the clip-notes custom field. This stops a caller
                        // who cannot see notes from wiping them.
                        if (clipDto.notes == null || !actions.isVisibleCustomField(clipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_NOTES)))
                            clipDto.notes = oldIncidentClip.getNotes();
                    }

                    // The end time is worked out from the start time and requested duration
                    // against the supplied videos. The buffer is then trimmed so that start and
                    // end fall within them.
                    Date endTime = VideoFileClipBuffer.computeClipEndTimeFromDuration(videos, clipDto.startTime, clipDto.durationSeconds);
                    VideoFileClipBuffer buffer =
                            new VideoFileClipBuffer(clipDto.startTime, endTime, videos, clipDto.annotationConfig,
                                    clipDto.audioStreamIndex, clipDto.videoStreamIndex)
                            .trimStartEndTimes();
                    // A clip whose trimmed window has no positive length is dropped, for example
                    // when the requested range lies wholly outside the videos.
                    if (!(buffer.getDuration() > 0))
                        continue;

                    // Only videos that overlap the trimmed window are kept, so a supplied video
                    // outside that range does not end up in the clip.
                    List<VideoFile> videosInClip = buffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
                    IncidentVideoClip clip =
                            new IncidentVideoClip(device, buffer.getClipStart(), buffer.getClipEnd(),
                                    clipDto.notes, buffer.getAnnotationConfigString(),
                                    clipDto.bookmarks, now, now,
                                    videosInClip,
                                    clipDto.audioStreamIndex, clipDto.videoStreamIndex,
                                    clipDto.exportStatus);
                    
                    // A DTO id marks the clip as the same stored clip. clonedFromId is only
                    // recorded for clips without an id, so an existing clip is never treated as a
                    // clone.
                    if (clipDto.id != null)
                    	clip.setId(clipDto.id);
                    else
                    	if (clipDto.clonedFromId != null)
                    		clonedFromClipMap.put(clip, clipDto.clonedFromId);
                    
                    clips.add(clip);
                }
            }
            
    		// Attachments are updated first, using their own permission check built from
    		// incidentEditMode, not the actions passed in.
    		updateIncidentEntityAttachmentsFromDto(incident, incidentDto, resource, incidentEditMode);
    		CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
    		// The false argument differs from deleteIncident, which passes true to the same
    		// parser.
    		Map<CustomField, Variant> newFieldValues = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, incident, incidentDto.customFields, visit, false);
    		// Without location edit rights the stored location is kept, whatever the DTO sends.
    		GeoLocation location = actions.canEditLocation() ? GeoLocationAdto.toLocation(incidentDto.location) : incident.getLocation();

    		if (PssOptionalFeature.hasNestedIncident()) {
                //set child incidents; ones not already attached are copied from their originals
                ArrayList<Incident> childIncidents = new ArrayList<>();
                if (incidentDto.children != null && !incidentDto.children.isEmpty()) {
                    for (IncidentAdto childAdto : incidentDto.children) {
                        // Children without an id cannot be matched or loaded, so they are skipped.
                        if (childAdto.id == null)
                            continue;
                        // A child already attached to this incident is reused as it is, with no
                        // copy and no redaction mapping.
                        Incident childIncident = incident.getChildIncidents().stream()
                                .filter(ci -> ObjectUtil.areEqual(ci.getId(), childAdto.id))
                                .findFirst().orElse(null);
                        if (childIncident == null) {
                            // A child not yet attached must exist (otherwise 400) and must not be
                            // deleted (otherwise an error naming its signature).
                            Incident childOriginal = ctxt.db.incidents.get(childAdto.id);
                            if (childOriginal == null)
                                throw badRequest("Unknown child incident " + childAdto.id);
                            if (childOriginal.isDeleted())
                                throw new PssWebApplicationException("errorChildIncidentDeleted", childOriginal.getSignature());

                            List<ClipToRenderMapping> redactions = logic.calipsaRedactionLogic().mapClipToClipRelationship(childOriginal);
                            // Makes an editable copy owned by this incident's owner. The original
                            // stays where it is, and the copy comes with the redaction mappings
                            // worked out for the original.
                            Pair<Incident, List<ClipToRenderMapping>> result = childOriginal.copyToEdit(incident.getOwner(), redactions);
                            childIncident = result.getLeft();
                            if (cloning) {
                            	// During clone: preserve the child incident ID
                            	childIncident.setId(childOriginal.getId());
                            }
                            childIncident.setParentIncident(incident);
                            LOG.info("(cloning> %s) Add mapping for child incident %s::%s -> %s", cloning, 
                            		result.getLeft().getId(), result.getLeft().getSignature(), redactions);
                            // The mappings from each copy are collected so the caller can pass
                            // them to the logic layer along with the save.
                            childIncidentRedactionProjectsToClone.addAll(result.getRight());
                        }
                        childIncidents.add(childIncident);
                    }
                }
                // The child list is replaced, not merged, so children missing from the DTO are
                // removed; a null or empty children list removes all of them.
                incident.setChildIncidents(childIncidents);
            }
            
    		// Update incident
            incident.update(location, null, newFieldValues, incidentDto.compositeVideo);
            // Clips are replaced as a whole, in the order the DTO listed them.
            incident.getClips().clear();
            incident.getClips().addAll(clips);
            // Clearing the session detaches everything loaded or built here, so closing this
            // read-only context flushes none of the changes; the caller hands the modified entity
            // to the logic layer.
            ctxt.getSession(false).clear();
    	}
    	
    	return new UpdateIncidentEntityFromDtoResult(clonedFromClipMap, childIncidentRedactionProjectsToClone);
    }

    // Returns null when there are no clips to search or the DTO clip has no id, which marks it as
    // new; otherwise it matches on stored clip id.
    private static IncidentVideoClip getClipFromAdto(IncidentVideoClipAdto clipAdto, List<IncidentVideoClip> clips) {
        if (clips == null || clips.isEmpty() || clipAdto.id == null)
            return null;
        return clips.stream().filter(clip -> clip.getId().equals(clipAdto.id)).findFirst().orElse(null);
    }

    // A null attachment list leaves attachments untouched; an attachment not listed is also left
    // as it is. The first pass, gated by canAddAttachment, attaches new uploads and clears the
    // deletion time of listed non-deleted attachments. The second pass, gated by
    // canDeleteAttachment, soft-deletes entries marked deleted. For example, entry {id 5, not
    // deleted} with no matching attachment attaches uploaded file 5, and {id 6, deleted} stamps
    // attachment 6 with a deletion time.
    private static void updateIncidentEntityAttachmentsFromDto(Incident incident, IncidentAdto incidentDto, PssResource resource,
															   ClipEditMode incidentEditMode) {
    	if (incidentDto.attachments == null) 
    		return;
    
    	IncidentAllowedActions actions = new IncidentAllowedActions(incident, resource.getVisit(), incidentEditMode, null);
		// Add new attachments, and un-delete ones that were previously deleted
        if (actions.canAddAttachment()) {
            for (IncidentAttachmentAdto afDto : incidentDto.attachments) {
                if (afDto.isDeleted())
                	continue;	// Nothing to un-delete
                // In this pass a missing id is a 400, while the delete pass below just skips such
                // entries.
                if (afDto.id == null)
                	throw badRequest("Attachment has no ID");
                IncidentAttachment attachment = incident.findAttachment(afDto.id);
                
                if (attachment == null) { 
                    // When no attachment has this id, the same id is taken to be an uploaded file
                    // and attached.
                    AttachedFile af = resource.attachUploadedFile(afDto.id);
                    attachment = new IncidentAttachment();
                    attachment.setAttachedFile(af);
                    incident.getAttachments().add(attachment);
                }
                else {
                    if (attachment.isDeleted())
                        attachment.setDeletionTimeStamp(null);
                }
            }
        }
        if (actions.canDeleteAttachment()) {
	        for (IncidentAttachmentAdto afDto : incidentDto.attachments) {
	            if (!afDto.isDeleted())
	            	continue;		// Nothing to delete
	            if (afDto.id == null)
	            	continue;	// Can't identify the file without an id
	            IncidentAttachment attachment = incident.findAttachment(afDto.id);
	            if (attachment != null)
	            	attachment.setDeletionTimeStamp(new Date());
	        }
        }
    }
    
    // Edits are allowed only while this installation holds LOCAL control of the incident.
    private boolean incidentIsEditableAtThisLocation(Incident incident) {
    	return incident.getControlState() == IncidentControlState.LOCAL;
    }
    
    // Delete and reinstate follow the same rule as editing.
    private boolean incidentCanBeDeletedOrReinstatedAtThisLocation(Incident incident) {
    	return incidentIsEditableAtThisLocation(incident);
    }
    
    // Pushing needs the connect-to-server setting, and either LOCAL control or control still held
    // at a SITE.
    private boolean incidentIsPushableAtThisLocation(Incident incident) {
    	return getLogic().getSettings().getVdsConnectToServer()
    		&& (incident.getControlState() == IncidentControlState.LOCAL
    			|| incident.getControlState() == IncidentControlState.SITE);
    }
    
    
    // Requests downloads for every non-local video of the incident. Checking all videos first
    // means a permission failure on any one video stops the request before a single download is
    // started. A missing or deleted incident is a 404.
    @POST
    @Path("fetch")
    @PssPermissionRequired
    @HideInWadl
    @Hidden
    public void fetch() {
    	List<VideoFile> videoFiles;

    	// First pass: check that all videos can be downloaded
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        	
        	Incident incident = ctxt.db.incidents.getWithJoins(incidentId);
            if (incident == null || incident.isDeleted())
                throw new WebApplicationException(Status.NOT_FOUND);

            // The list is kept after the read-only context closes, and the second pass only calls
            // isLocal on it.
            videoFiles = incident.getAllVideoFiles(true);
            
            for (VideoFile vf : videoFiles) {
            	if (!vf.isLocal() && !VideoFileResource.getAllowedActionsForVisibleVideo(vf, getVisit(), getLogic()).canInitiateUpload())
                    throw new WebApplicationException(Status.FORBIDDEN);
            }
        }

        // Second pass: start each download
        try {
            for (VideoFile vf : videoFiles) {
                if (!vf.isLocal())
                    getLogic().findOrCreateVdsFootageExport(getAuditSession(), vf, true, null);
            }
        } catch (FootageFetchException e) {
            // If one export request fails, exports already started for earlier videos stay in
            // place; the error carries the exception's message.
            throw new PssWebApplicationException("incidentVideoFetchError", e.getMessage());
        }
    }

    // Deletes the incident, optionally with custom field values recorded for the deletion. A
    // missing incident is a 404. An already-deleted incident returns success with no checks, so
    // repeated calls do nothing. Otherwise the caller needs delete rights and the incident must be
    // under LOCAL control.
    @POST
    @Path("delete")
    @PssPermissionRequired({INCIDENT_DELETE_ALL, INCIDENT_DELETE_OWNED, INCIDENT_DELETE_SHARED, INCIDENT_DELETE_SUPERVISED})
    @Description("Delete an incident")
    @Operation(
    		summary = "Delete an incident",
    		responses = {
                    @ApiResponse(responseCode = "200", description = "The incident has been deleted"),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to delete an incident")
            }
    )
    public void deleteIncident(@Parameter(schema = @Schema(implementation = IncidentDeleteAdto.class)) IncidentDeleteAdto incidentDeleteAdto) {
        // This contains its own transaction management, so it mustn't be called within one
        try (IncidentLock l = new IncidentLock()) {
        	
        	// Read the current incident state
        	Incident incident;
        	Map<CustomField, Variant> newFieldValues;
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

            	incident = ctxt.db.incidents.get(incidentId);
                if (incident == null)
                    throw notFound();
                if (incident.isDeleted())
                    return;	//already deleted
                if (!getAllowedActionsForExistingVisibleIncident(incident).canDelete())
                    throw new WebApplicationException(Status.FORBIDDEN);
                if (!incidentCanBeDeletedOrReinstatedAtThisLocation(incident))
                	throw new PssWebApplicationException("errorIncidentNotEditable");
                
                List<CustomFieldAdto> deleteFieldValues = null;
                // The body is optional; without it, null field values go to the parser.
                if(incidentDeleteAdto !=null)
                    deleteFieldValues = incidentDeleteAdto.deleteFieldValues;
                CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
                newFieldValues = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, incident, deleteFieldValues, getVisit(), true);
            }
            
            // Delete the incident in a new transaction
            getLogic().incidentLogic().deleteIncidents(Collections.singletonList(incident.getId()), newFieldValues, getAuditSession(), null);            
    	}
    }
    
    // Takes control of an incident from its site. An incident already LOCAL returns at once, and
    // one at CENTRE or GONE cannot be pulled. A deleted incident, or a caller without pull rights,
    // gets an error. The pull rights depend on whether this installation is the central manager.
    @POST
    @Path("commitPull")
    @PssPermissionRequired({INCIDENT_PULL_ALL, INCIDENT_PULL_OWNED, INCIDENT_PULL_SHARED, INCIDENT_PULL_SUPERVISED})
    @HideInWadl
    @Hidden
    public void seizeIncident() {
        try (IncidentLock l = new IncidentLock()) {
        	Incident incident;
	        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

	            incident = ctxt.db.incidents.getWithJoins(incidentId);

	            // Computed before the state checks but only used at the final permission check.
	            IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
	            
	            if (incident.getControlState() == IncidentControlState.LOCAL)
	        	    return;		// Already done previously

	            if (incident.getControlState() == IncidentControlState.CENTRE 
	        		|| incident.getControlState() == IncidentControlState.GONE)
	        	    throw new PssWebApplicationException("errorIncidentCannotSeize");		// No longer at site, so can't pull

	            if (incident.isDeleted())
	        	    throw new PssWebApplicationException("errorIncidentDeleted");
	        
	            if (!actions.canPullIncidentFromSite(getLogic().getSettings().isCentralManager()))
		            throw new PssWebApplicationException("errorIncidentNoPullPermission");
            }
            
            //Now the incident object is built up with all the information we need, attempt to seize the incident
            if (incident.getControlState() == IncidentControlState.SITE)
            	getLogic().vdsIncidentLogic().pullControlFromSite(incident, getAuditSession());
        }
    }
    
    // Hands control of the incident to the centre. An incident already at CENTRE or GONE returns
    // at once. Otherwise it must be pushable here, not deleted, and the caller must have push
    // rights. The entity is saved only when pushControlToCentre returns true, and a site-held
    // incident also gets a request for the site to give up control.
    @POST
    @Path("commitPush")
    @PssPermissionRequired({INCIDENT_PUSH_ALL, INCIDENT_PUSH_OWNED, INCIDENT_PUSH_SHARED, INCIDENT_PUSH_SUPERVISED})
    @HideInWadl
    @Hidden
    public void commitPushIncident() {
        // This contains its own transaction management, so it needs to be called outside of a transaction
        try (IncidentLock l = new IncidentLock()) {
        	Incident incident;
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                
            	incident = ctxt.db.incidents.getWithJoins(incidentId);
                IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
                
                if (incident.getControlState() == IncidentControlState.CENTRE 
                	|| incident.getControlState() == IncidentControlState.GONE)
                    return;	// Already done previously

                if (!incidentIsPushableAtThisLocation(incident))
                	throw new PssWebApplicationException("errorIncidentNotCommittable");

                if (incident.isDeleted())
                	throw new PssWebApplicationException("errorIncidentDeleted");

            	if (!actions.canPushIncidentToCentre(getLogic().getSettings().getVdsConnectToServer()))
                    throw new PssWebApplicationException("errorIncidentNoPushPermission");
            }
            
            //Now push the incident to centre
            IncidentControlState state = incident.getControlState();
            // The control state was read before this call, so the SITE test below uses the state
            // the incident had when the request arrived.
            if (getLogic().vdsIncidentLogic().pushControlToCentre(incident, getAuditSession()))
            	getLogic().updateIncident(incident, null, getAuditSession(), null, null, null);
            // Only site-held incidents need the extra request; a LOCAL incident is already under
            // this installation's control.
            if (state == IncidentControlState.SITE) {		// Ask the site to hand control to the centre
            	getLogic().vdsIncidentLogic().requestControlChangeAtSite(incident, IncidentControlState.CENTRE, getAuditSession());
            }
        }
    }
    
    // Restores a soft-deleted incident. A missing incident is a 404, and one that is not deleted
    // returns success with nothing done. The control-location check runs before the permission
    // check, so a non-LOCAL incident fails with errorIncidentNotEditable even for callers without
    // reinstate rights.
    @POST
    @Path("reinstate")
    @PssPermissionRequired({INCIDENT_REINSTATE_ALL, INCIDENT_REINSTATE_OWNED, INCIDENT_REINSTATE_SHARED, INCIDENT_REINSTATE_SUPERVISED})
    @Description("Restore a deleted incident to live status")
    @Operation(
    		summary = "Restore a deleted incident to live status",
    		responses = {
                    @ApiResponse(responseCode = "200", description = "The incident has been reinstated"),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to reinstate an incident")
            }
    )
    public void reinstateIncident() {
        // This contains its own transaction management, so it needs to be called outside of transaction
        try (IncidentLock l = new IncidentLock()) {
        	Incident incident;
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

            	incident = ctxt.db.incidents.get(incidentId);
                if (incident == null)
                    throw notFound();
                if (!incident.isDeleted())
                    return;
                if (!incidentCanBeDeletedOrReinstatedAtThisLocation(incident))
                	throw new PssWebApplicationException("errorIncidentNotEditable");
                if (!getAllowedActionsForExistingVisibleIncident(incident).canUndelete())
                    throw new WebApplicationException(Status.FORBIDDEN);
            }
            //Now perform the reinstate
            getLogic().incidentLogic().reinstateIncidents(Collections.singletonList(incident.getId()), getAuditSession());
        }
    }

    // Read-only view of ownership, restriction and sharing; it needs only visibility of the
    // incident, not edit rights.
    @GET
    @Path("security")
    @PssPermissionRequired
    @Description("Return the security information associated with this incident")
    @Operation(
    		summary = "Retrieves the security information associated with this incident",
    		responses = {
            		@ApiResponse(responseCode = "200", description = "Incident Security", content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = IncidentSecurityAdto.class))
                    ),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to retrieve the incident security information")
            }
    )
    public IncidentSecurityAdto getSecurity() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        	Incident incident = ctxt.db.incidents.get(incidentId);
            if (!getAllowedActionsForExistingVisibleIncident(incident).isVisible())
                throw new WebApplicationException(Status.FORBIDDEN);
            return new IncidentSecurityAdto(incident);
        }
    }

    // Changes the restriction, owner and shares in a writable context that commits at the end. A
    // null body returns without changes. Every field is optional. isRestricted set to true needs
    // canRestrict, set to false needs canDerestrict, and null leaves it unchanged. sharedWith
    // replaces the share list; addSharedWith and removeSharedWith change it step by step and are
    // used only when sharedWith is absent.
    @POST
    @Path("security")
    @PssPermissionRequired
    @Description("Set the security information associated with this incident")
    @Operation(
    		summary = "Set the security information associated with this incident",
    		responses = {
                    @ApiResponse(responseCode = "200", description = "Set the incident security information"),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to set the security information of this incident")
            }
    )
    public void setSecurity(@Parameter(schema = @Schema(implementation = IncidentSecurityAdto.class), description = "Where in the video should the thumbnail image be taken (in seconds)") IncidentSecurityAdto security) {
        // This contains its own transaction management, so it needs to be called outside of a transaction
        try (IncidentLock e = new IncidentLock()) {
            if (security == null)
                return;
            try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            	Incident incident = ctxt.db.incidents.get(incidentId);
            	IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);

            	if (!actions.isVisible())
                    throw new WebApplicationException(Status.FORBIDDEN);

                if (incident.isDeleted())
                	throw new PssWebApplicationException("errorIncidentDeleted");

                if (!incidentIsEditableAtThisLocation(incident))
                	throw new PssWebApplicationException("errorIncidentNotEditable");

                PssUserOrGroup newOwner = null;
                Collection<PssUserOrGroup> addShares = null;
                Collection<PssUserOrGroup> removeShares = null;

                Boolean newRestricted = security.isRestricted;
                if (newRestricted != null && newRestricted && !actions.canRestrict())
                	throw new WebApplicationException(Status.FORBIDDEN);
                if (newRestricted != null && !newRestricted && !actions.canDerestrict())
                	throw new WebApplicationException(Status.FORBIDDEN);
                
                if (security.owner != null) {
                	if (!actions.canChangeOwner())
                		throw new WebApplicationException(Status.FORBIDDEN);
                    newOwner = sanitizeUserOrGroupFromDto(security.owner, false);
                }
                
                if (security.sharedWith != null) {
                	if (!actions.canShare())
                		throw new WebApplicationException(Status.FORBIDDEN);
                    List<PssUserOrGroup> newList = sanitizeUsersOrGroupsFromDtos(security.sharedWith);
                	// The full list becomes two differences. For example, current shares {A, B}
                	// and new list {B, C} give additions {C} and removals {A}.
                	addShares = CollectionUtil.subtract(newList, incident.getShares().keySet());
                	removeShares = CollectionUtil.subtract(incident.getShares().keySet(), newList);
                }
                else if (security.addSharedWith != null || security.removeSharedWith != null) {
                	// Either incremental list may be given alone; the other stays null and is
                	// passed to the logic layer that way.
                	if (!actions.canShare())
                		throw new WebApplicationException(Status.FORBIDDEN);
                	if (security.addSharedWith != null)
                		addShares = sanitizeUsersOrGroupsFromDtos(security.addSharedWith);
                	if (security.removeSharedWith != null)
                		removeShares = sanitizeUsersOrGroupsFromDtos(security.removeSharedWith);
                }
                
                //This throws an error if an object being added is deleted while this function is being called
                if (addShares != null)
                	testCollectionForDeletedUsersOrGroups(addShares);
                
                // Owner, additions and removals left null mean those parts are not changed; the
                // share reasons are passed through from the DTO.
                getLogic().editIncidentSecurity(incident, newRestricted, newOwner, addShares, removeShares, getAuditSession(), security.addShareReasons);
                ctxt.commit();
            }
        }
    }
    
    // Sub-resource locator for anonymous share URLs. The checks run in a read-only context that
    // closes before the sub-resource is used, so the sub-resource works with a detached incident.
    // Whether custom shares may be created is decided here and passed in as a flag.
    @Path("accessUrls")
    @HideInWadl
    @Hidden
    public AccessUrlsResource getAccessUrls() {
    	try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident incident = ctxt.db.incidents.get(incidentId);
            IncidentAllowedActions allowedActions = getAllowedActionsForExistingVisibleIncident(incident);
            if (!allowedActions.canAccessAnonymousShares())
                throw new WebApplicationException(Status.FORBIDDEN);
            return new IncidentAccessUrlsResource(getResourceContext(), incident, allowedActions.canCreateCustomAnonymousShares());
        }
    }
    
    // Sends the incident to the central CCVault system. An incident already at CENTRE or GONE
    // returns with no export job. The incident must not be deleted and the caller needs upload
    // rights. Control then moves to the centre, as in commitPushIncident. After that, an export
    // job is queued if a CC_VAULT_INCIDENT export profile exists.
    @POST
    @Path("ccvaultCommit")
    @PssPermissionRequired({INCIDENT_CCVAULT_COMMIT_ALL, INCIDENT_CCVAULT_COMMIT_OWNED, INCIDENT_CCVAULT_COMMIT_SHARED, INCIDENT_CCVAULT_COMMIT_SUPERVISED})
    @HideInWadl
    @Hidden
    //Attempts to store this incident on the central CCVAULT system
    public void ccvaultCommitIncident() {
        // This contains its own transaction management, so it needs to be called outside of a transaction
        try (IncidentLock e = new IncidentLock()) {
        	Incident incident;
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                incident = ctxt.db.incidents.getWithJoins(incidentId);
                
                if (incident.getControlState() == IncidentControlState.CENTRE
                		|| incident.getControlState() == IncidentControlState.GONE)
                    return;

                if (incident.isDeleted())
                	throw new PssWebApplicationException("errorIncidentDeleted");

                if (!getAllowedActionsForExistingVisibleIncident(incident).canUploadToCCVault())
                    throw new WebApplicationException(Status.FORBIDDEN);
                
                // The sync state is set on the loaded entity before the push, so it is part of the
                // entity the following calls receive.
                incident.setSyncState(IncidentSyncState.COMMIT_UNSYNCED);
            }
            
	        // Read before pushing, so the SITE check below uses the state at request time.
	        IncidentControlState state = incident.getControlState();
            if (getLogic().vdsIncidentLogic().pushControlToCentre(incident, getAuditSession()))
            	getLogic().updateIncident(incident, null, getAuditSession(), null, null, null);
            if (state == IncidentControlState.SITE)
            	getLogic().vdsIncidentLogic().requestControlChangeAtSite(incident, IncidentControlState.CENTRE, getAuditSession());

            // Spawn a job to export the incident to CCVault
            ExportProfile profile;
            // With no profile of this type, control still moves but no export job is queued, and
            // no error is reported.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            	profile = ctxt.db.exportProfiles.getForType(ExportProfileType.CC_VAULT_INCIDENT);
            }
            if (profile != null) {
	            ExportProfileOverrides choices = new ExportProfileOverrides();
	            // The job exports the original footage and leaves out converted footage.
	            choices.includeOriginalFootage = true;
	            choices.includeConvertedFootage = false;
	            ExportJob job = new ExportJob(profile, choices, "", getAuditUser().toString(), null, getDefaultObjectOwner());
	            job.setIncident(incident);
	            getLogic().exportLogic().addExportJob(job, getAuditSession());
            }
        }
    }
    
    // Anonymous callers may reach this endpoint. It loads the incident only to confirm it exists
    // (404 otherwise) and to pass it on. The reason text is built from the DTO using the caller's
    // locale, and then the grant is recorded through the logic layer after the read-only context
    // has closed.
    @POST
    @Path("grantAccess")
    @PssPermissionRequired(anon=true)
    @Hidden
    //Records that access to the incident was granted, with the given reason
    public void grantAccess(ReasonAdto data) {
    	Incident incident;
    	try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            incident = ctxt.db.incidents.get(incidentId);
            if (incident == null)
                throw notFound();
        }
        String reason = getLogic().customFieldsLogic().buildReasonString(data, CustomFieldFamily.ACCESS_REASON, getLocale(), getVisit());
        getLogic().incidentLogic().accessGranted(incident, reason, getAuditSession());
    }
    
    // Reports when the incident is due to be deleted under the configured deletion policy. The
    // incident is first found through a summary search filtered to this id; if nothing is found,
    // the method returns null, which JAX-RS sends as an empty response. The incident with its
    // joins is loaded only when the policy uses the advanced retention configuration; otherwise
    // the details get a null incident and rely on the summary alone.
    @GET
    @Path("scheduled-deletion-date")
    @PssPermissionRequired
    @Operation(
            summary = "Get the scheduled deletion date of an incident",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Scheduled deletion information", content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = IncidentDeletionInfoAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "408", description = "Scheduled deletion date took longer than max allowed time.")
            }
    )
    public IncidentDeletionInfoAdto getScheduledDeletionDate() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            DeletionPolicy deletionPolicy = getLogic().settingsLogic().getSettings().getDeletionPolicy();
            IncidentFilter filter = new IncidentFilter();
            filter.id = incidentId;
            // A summary search is used instead of a direct get, so this request runs through the
            // incident search filter rather than a plain load.
            List<IncidentSummary> results = ctxt.db.incidents.find(filter,null , 1, null);
            if(!results.isEmpty()){
                Incident incident = null;
                if(deletionPolicy.getIncidentRetentionConfigurationType() == IncidentDeletionPolicy.ConfigurationType.advanced_config) {
                    incident = ctxt.db.incidents.getWithJoins(incidentId);
                }
                IncidentDeletionInfo.IncidentDetails incidentDetails = new IncidentDeletionInfo.IncidentDetails(incident, results.get(0), getClientBundle());
                return new IncidentDeletionInfoAdto(IncidentDeletionInfo.create(incidentDetails, deletionPolicy,
                        getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL)), getClientBundle());
            }
            return  null;
        }
    }
}
