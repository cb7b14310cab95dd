/*
 * Serves the REST sub-resource for one video file, fixed at construction by its id and by whether
 * prerecord files may be shown. It covers metadata, scheduled deletion, feed subscriptions,
 * playback and snapshot clips, incidents, deletion, expunge and reinstate, transform, security,
 * location, properties, preparation settings, digests, raw and signature downloads, and recording
 * summaries. Nearly every endpoint opens a database context, loads the file by id and passes it to
 * getAllowedActions. That call turns a missing, expunged, bad-content or hidden-prerecord file
 * into 404 and otherwise returns a VideoFileAllowedActions whose checks decide between 403 and
 * going ahead. Write endpoints change data through the video logic and persist only at the closing
 * commit. Delete, expunge, reinstate and property edits use getVideoWithPrerecordings so that
 * adjoining prerecords change along with the chosen file.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.export.PreparationConfig;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.logic.videos.SecurityZipGenerator;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.lock.SystemLockOwner;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileDeletionInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFilePropertiesAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileSecurityAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileTransformAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoRecordingInfoAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.DefaultValue;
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

import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;

import static com.albenex.pss.manager.auth.PssPermission.*;

/**
 * The class-level list names the live and deleted video access permissions for every endpoint
 * here; several endpoints add their own permission lists for specific operations on top of it.
 */
@PssPermissionRequired({VIDEO_ACCESS_ALL, VIDEO_ACCESS_OWNED, VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED,
   VIDEO_ACCESS_DELETED_ALL, VIDEO_ACCESS_DELETED_OWNED,
   VIDEO_ACCESS_DELETED_SHARED, VIDEO_ACCESS_DELETED_SUPERVISED
})
@SecurityRequirements({
   // Documents the two API-key authentication schemes in the generated OpenAPI description; it
   // does not itself check anything.
   @SecurityRequirement(name="Api-Key-Basic"),
   @SecurityRequirement(name="Api-Key-Digest")
})
public class VideoFileResource extends PlayableResource {

   //---------------------------------------------------------------------

   private long videoFileId;
   // When false, a prerecord file counts as not found in getAllowedActionsSafe, and
   // getVideoWithPrerecordings pulls in the preceding prerecords for bulk changes; when true, only
   // the addressed file is ever affected.
   private final boolean showPrerecord;

   //---------------------------------------------------------------------

   public VideoFileResource(PssResourceContext ctxt, long videoFileId, boolean showPrerecord) {
      super(ctxt);
      // The id is not checked here; each endpoint looks it up itself and relies on
      // getAllowedActions to report an unknown id as 404.
      this.videoFileId = videoFileId;
      this.showPrerecord = showPrerecord;
   }

   //---------------------------------------------------------------------

   @Path("preparation/{prepIndex:\\d+}")
   @Hidden
   public VideoFilePreparationResource getPreparation(@PathParam("prepIndex") int preparationIndex) {
      // The path pattern admits digits only, so the index is never negative here, which leaves -1
      // free for getOriginal. This resource is handed to the child together with the index.
      return new VideoFilePreparationResource(getResourceContext(), this, preparationIndex);
   }

   // Uses the same sub-resource class as getPreparation, but with an index the path pattern above
   // can never produce.
   @Path("original")
   @Hidden
   public VideoFilePreparationResource getOriginal() {
      //-1 indicates the original video.
      return new VideoFilePreparationResource(getResourceContext(), this, -1);
   }

   //---------------------------------------------------------------------

   @GET
   @Operation(summary = "Generate info for specified video file", responses = {
            @ApiResponse(responseCode = "200", description = "Video file",
                  content = @Content(mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(implementation = VideoFileAdto.class))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Video File took longer than max allowed time.")})
   public VideoFileAdto get(@Parameter(description="Where in the video should the thumbnail image be taken (in seconds)")
                            @QueryParam("thumbnailOffset") Double thumbnailOffset,
                            @QueryParam("thumbnailMode") @DefaultValue("SINGLE") ThumbnailMode thumbnailMode,
                            @QueryParam("mgroupid") String mgroupid) {
      // The DTO is built completely inside this try block, so all lazily loaded data is read while
      // the context is still open.
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         // For an unknown id this yields no file, and getVideo then throws 404 through
         // getAllowedActionsSafe.
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);
         // This resource is passed as the source of logic, visit, media group, locale and cookie
         // target for the conversion.
         return getVideo(file, mgroupid, thumbnailOffset, thumbnailMode, showPrerecord, ctxt, this);
      }
   }

   @GET
   @Hidden
   @Path("media-path")
   public VideoFileAdto getMediaPath() {
      // Returns the usual DTO without thumbnails or media group, plus a storage path for the file.
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);
         // Visibility and metadata permission are checked inside getVideo, so a missing or hidden
         // file has already thrown before file is dereferenced below.
         VideoFileAdto videoFileAdto = getVideo(file, null, null, ThumbnailMode.NONE, showPrerecord, ctxt, this);

         String path = null;
         // A standard file system gets a path joined from the file space root and the file path,
         // e.g. root /data/space and file cam/a.mp4 give /data/space/cam/a.mp4; every other
         // container type gets the container::path form.
         if (file.getFileSpace().getFileContainer().getType() == FileContainer.FileContainerType.STANDARD_FILE_SYSTEM) {
            path = Paths.get(file.getFileSpace().getPath(), file.getPath()).toString();
         }
         else {
            path = VideoFileResource.buildCloudFilestorePath(file.getFileSpace(), file.getPath());
         }
         videoFileAdto.path = path;

         return videoFileAdto;
      }
   }

   // Produces "container::path", e.g. container bucket1, file space path videos and file path
   // /cam/a.mp4 give bucket1::videos/cam/a.mp4; with an empty file space path the same file gives
   // bucket1::cam/a.mp4. Both paths and the container are dereferenced, so they must be non-null.
   public static String buildCloudFilestorePath(FileSpace fileSpace, String filePath) {
      // for cloud storage files we have the bucket name as container name
      // and for the rest as path from the FileSpace
      String pathInContainer = fileSpace.getPath();
      // An empty prefix stays empty, so no leading slash is created. A non-empty prefix gets
      // exactly one trailing slash when it lacks one.
      if (pathInContainer.length() > 0 && !pathInContainer.endsWith("/")) {
         pathInContainer += "/";
      }
      // Only one leading slash is dropped from the file path, which keeps a double separator from
      // forming after the prefix.
      if (filePath.startsWith("/")) {
         pathInContainer += filePath.substring(1);
      }
      else {
         pathInContainer += filePath;
      }
      // The double colon separates the container name from the path inside that container.
      return fileSpace.getFileContainer().getName() + "::" + pathInContainer;
   }

   // Builds the full DTO for one file in steps: a visibility check (404), a metadata permission
   // check (403), an incident-count refresh, signature reverification, optional geo fixes, and
   // finally conversion through VideoFilesResource.createVideoJson on a one-element list.
   public static VideoFileAdto getVideo(VideoFile file, String mgroupid, Double thumbnailOffset, ThumbnailMode thumbnailMode,
                                        boolean showPrerecord, PssHibernateThreadContext ctxt, PssResource resource) {
      // No location entries are passed, so the location flags inside the allowed actions stay null
      // for this check.
      VideoFileAllowedActions allowedActions = getAllowedActionsSafe(file, null, showPrerecord, resource);
      if (allowedActions == null) {
         throw new WebApplicationException(Response.Status.NOT_FOUND);
      }

      if (!allowedActions.canViewMetadata()) {
         throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      // Counts are refreshed on the entity just before conversion, so the DTO carries the counts
      // computed at this moment.
      ctxt.db.videoFiles.updateIncidentCounts(CollectionUtil.list(file));

      CustomFieldSet fields = resource.getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);

      // The signature is verified again on each call, and this fresh result is what the DTO
      // builder receives.
      SignatureVerificationResult currentVerificationResult = resource.getLogic().videoLogic().reverifyVideoSignature(file);

      //If geo support is disabled, don't bother looking up geo fixes:
      List<GeoFixEntry> locations = fetchLocationsIfEnabled(file, resource.getLogic());
      // The converter works on lists and can leave out files the visit may not see. With one input
      // file the result therefore holds zero or one elements. The media group lookup receives
      // mgroupid as given, which may be null.
      List<VideoFileAdto> videosJson = VideoFilesResource.createVideoJson(Arrays.asList(file),
         resource.getMediaGroup(mgroupid), fields, resource.getVisit(), true, currentVerificationResult, locations,
         thumbnailMode, thumbnailOffset, showPrerecord, resource.getLogic(), resource.getResponseMediaCookieTarget(),
         resource.getLocale());

      if (videosJson.size() == 0) {
         //The permissions must have changed since we checked earlier.
         throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      // The list was built from exactly this one file, so its first element is the answer.
      return videosJson.get(0);
   }

   private static List<GeoFixEntry> fetchLocationsIfEnabled(VideoFile vf, Logic logic) {
      // When map support is off the method returns null rather than an empty list, and skips the
      // database entirely. When it is on, a separate read-only context is opened, independent of
      // any context the caller holds.
      if (logic.getSettings().hasMapSupport()) {
         try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Use a max time span of 30 seconds since we are fetching all
            // entries and not only the closest ones.
            return ctxt.db.geoFixEntries.find(vf, GPS_ENTRIES_MARGIN);
         }
      }
      else {
         return null;
      }
   }

   // Like fetchLocationsIfEnabled, but it also needs the visit to hold VIDEO_MAP_VIEW and returns
   // only the fix at the start of the video. It returns null when either map support or that
   // permission is missing.
   static GeoFixEntry fetchStartLocationsIfPossible(VideoFile vf, Logic logic, PssVisit visit) {
      if (logic.getSettings().hasMapSupport() && visit.hasPermission(VIDEO_MAP_VIEW)) {
         try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.geoFixEntries.getAtStartOfVideo(vf);
         }
      }
      else {
         return null;
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("scheduled-deletion-date")
   @PssPermissionRequired({VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL, VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED,
      VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED, VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED
   })
   @Operation(summary = "Get the scheduled deletion date of a single Video file", responses = {
      @ApiResponse(responseCode = "200", description = "Scheduled deletion information",
         content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = VideoFileDeletionInfoAdto.class))),
      @ApiResponse(responseCode = "400", description = "Incomplete request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "408", description = "Scheduled deletion date took longer than max allowed time.")})
   public VideoFileDeletionInfoAdto getScheduledDeletionDate() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         // A missing or invisible file is reported as 404 by getAllowedActions.
         if (!getAllowedActions(ctxt.db.videoFiles.get(videoFileId)).canViewScheduledDeletionDate()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }
         // The system-wide deletion policy is passed into the query, which computes the deletion
         // info for the file.
         DeletionPolicy deletionPolicy = getLogic().settingsLogic().getSettings().getDeletionPolicy();
         // The query is keyed by this file's id, and only its first result is used.
         List<VideoFile> vfs = ctxt.db.videoFiles.findVideoFilesWithDeletionInfo(videoFileId, 1, deletionPolicy, null,
            null);
         if (!vfs.isEmpty()) {
            // The client bundle is passed so the DTO can be built for the caller's client.
            return new VideoFileDeletionInfoAdto(vfs.get(0).getDeletionInfo(), getClientBundle());
         }
         else {
            // JAX-RS answers a null return with 204 No Content, which happens when the query finds
            // no row for this file.
            return null;
         }
      }
   }

   //---------------------------------------------------------------------

   @POST
   @Path("subscribe")
   @HideInWadl
   @Hidden
   public CreateSubscriptionResponseAdto subscribe(VideoFilesResource.VideoFilesSubscriptionAdto data) {

      // A missing body is rejected before the feed is resolved or the database touched.
      if (data == null) {
         throw noData();
      }

      // The feed is resolved before the permission check, so any failure of getFeedController
      // comes before file access is tested.
      FeedController controller = getFeedController(data.feedId);

      //Validate that the video file exists and that the user has permission to watch it.
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);

         // The check runs in a short read-only context that is closed before the subscription is
         // built, so the subscription holds no part of this transaction.
         if (!getAllowedActions(file).canViewMetadata()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }
      }

      // The filter pins the subscription to this single file while still applying the visit's
      // visibility rights.
      VideoFileFilter filter = new VideoFileFilter();
      filter.videoFileId = videoFileId;
      // includeLive defaults to true when the body omits it, e.g. a body with only a feedId still
      // covers live footage. The deleted, owned, shared and supervised flags are passed through as
      // sent.
      filter.visibility = getPermittedVideoFileVisibility(data.includeLive == null || data.includeLive, data.includeDeleted,
         data.owned, data.shared, data.supervised);
      // Restricted and routine recordings are included only when the visit holds the matching list
      // permissions.
      filter.includeRestricted = hasPermission(VIDEO_LIST_RESTRICTED);
      filter.includeRoutineRecording = hasPermission(VIDEO_LIST_ROUTINE);

      // Results are sorted newest start time first. The current logic, visit, media group and
      // locale are captured into the subscription object when it is created.
      VideoFileSubscription subscription = new VideoFileSubscription(controller, filter,
         VideoFileSortOrder.STARTTIME_DESC, 100, false, data.thumbnail, data.thumbnailOffset, true,
         showPrerecord, getLogic(), getVisit(), getMediaGroup(data.mgroupid), getLocale());

      // The subscription is registered before its id is returned, so the id the client receives
      // already refers to a registered subscription.
      controller.addSubscription(subscription);

      return new CreateSubscriptionResponseAdto(subscription.getId());
   }

   //----------------------------------------------------------------------

   @Override
   protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
      // The inherited hook has no preparation index, so null is passed on to the overload, which
      // accepts an explicit index.
      return getPlaybackClipInfo(action, null, unredact, audioStreamIndex, videoStreamIndex);
   }

   // Checks the permission that fits the requested action, then builds a clip buffer over this
   // file with the given preparation, redaction and stream choices.
   protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, Integer preparationIndex, boolean unredact, Integer audioStreamIndex,
                                                  Integer videoStreamIndex) {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);

         //Check permissions.
         VideoFileAllowedActions allowedActions = getAllowedActions(file);

         // Each listed action has its own check. Any action not listed, such as FETCH, needs only
         // that the file is visible.
         switch (action) {
            case PLAY:
               if (!allowedActions.canPlayNow()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;
            
            case THUMBNAIL:
               if (!allowedActions.canShowThumbnailNow()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;
            
            case GET_LOCATIONS:
               if (!allowedActions.canViewLocation()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;
               
            case COMPUTER_ANALYSIS:
               // Computer analysis is gated by canPlayMaybeWithReason rather than by canPlayNow,
               // the check PLAY uses.
               if (!allowedActions.canPlayMaybeWithReason()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;

            case DOWNLOAD:
               // Download passes either with raw-download rights, or with playback rights when the
               // media type allows downloads in the player. E.g. a user who can play but lacks raw
               // download gets 403 when the media type disallows player downloads.
               if (!allowedActions.canRawDownloadNow() && (!allowedActions.canPlayNow() || !file.getMediaType().allowDownloadInPlayer())) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;

            case VIEW:
               // Viewing needs both view-file rights and a media type that allows downloads in the
               // player; either one missing gives 403.
               if (!allowedActions.canViewFileNow() || !file.getMediaType().allowDownloadInPlayer()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;

            default:
               if (!allowedActions.isVisible()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
               }
               break;
         }

         PlaybackClipInfo ci = new PlaybackClipInfo();

         // Only PLAY and FETCH set the prerecord extend mode; all other actions leave the field at
         // its default.
         if (action == PlayAction.PLAY || action == PlayAction.FETCH) {
            ci.extendMode = ExtendMode.PRERECORD;
         }

         // The stream changes below return new buffers rather than changing this one, which is why
         // each result is assigned back to savedClip.
         ci.savedClip = new VideoFileClipBuffer(file, preparationIndex, unredact);
         // The watermark becomes optional only for an unredacted clip, and only when the visit may
         // also create redacted incident clips.
         ci.watermarkOptional = unredact && hasPermission(INCIDENTCLIP_REDACT_NEW);

         // A null index keeps the buffer's default audio or video stream.
         if (audioStreamIndex != null) {
            ci.savedClip = ci.savedClip.changeAudioStream(audioStreamIndex);
         }

         if (videoStreamIndex != null) {
            ci.savedClip = ci.savedClip.changeVideoStream(videoStreamIndex);
         }

         return ci;
      }
   }

   //---------------------------------------------------------------------

   @Override
   protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
      //Note: We allow snapshots of prerecords, even if the user didn't ask to see them.  Is this the right thing to do?

      if (!getAllowedActions(vf).canPlayNow()) {
         // Playback rights are required for any snapshot. A missing or hidden file has already
         // produced 404 inside getAllowedActions.
         throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      // A non-extended snapshot must come from the file named in the URL path. Extended snapshots
      // skip this match and may name another file.
      if (!extended && videoFileId != vf.getId()) {
         //Video file ID didn't match path - possible invalid request:
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Video file ID didn't match path").build());
      }

      // Once every check passes, the returned flag is simply the caller's own unredacted request.
      return unredacted;
   }

   @Path("newClip")
   @HideInWadl
   @Hidden
   public EditedClipResource newIncidentClip() {
      // The three trailing constructor arguments are all null for a new clip started from this
      // video.
      return new EditedClipResource(this, null, null, null);
   }

   @GET
   @Path("incidents")
   @PssPermissionRequired({INCIDENT_ACCESS_ALL, INCIDENT_ACCESS_OWNED, INCIDENT_ACCESS_SHARED, INCIDENT_ACCESS_SUPERVISED})
   @Description("Return a list of the incidents that include this video file.")
   @Operation(summary = "Return a list of the incidents that include this video file.", responses = {
      @ApiResponse(responseCode = "200", description = "Containing Incidents",
            content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = IncidentAdto.class)))),
      @ApiResponse(responseCode = "400", description = "Incomplete request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
      @ApiResponse(responseCode = "408", description = "Getting containing incidents took longer than max allowed time.")})
   public List<IncidentAdto> getContainingIncidents() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);

         // Beyond the incident access permissions in the annotation, the file itself must allow
         // listing its incidents.
         if (!getAllowedActions(videoFile).canRequestIncidentList()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         IncidentFilter filter = new IncidentFilter();
         // Restricts the search to incidents that reference this one file.
         filter.videoFileIds = Arrays.asList(videoFileId);
         filter.visibility = getPermittedIncidentVisibility(true, false, false, false, false);
         // All restricted incidents are included only with the list-restricted-all permission,
         // while pushed incidents are always included.
         filter.includeAllRestricted = hasPermission(INCIDENT_LIST_RESTRICTED_ALL);
         filter.includePushed = true;

         // Only custom fields the visit may see and that are marked for tables are used, so the
         // query and the JSON output share the same field list.
         List<CustomField> fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL).getVisibleFields(getVisit());
         List<CustomField> resultFields = fields.stream().filter(f -> f.showInTables()).collect(Collectors.toList());

         // Incidents come back ordered by most recent update.
         List<IncidentSummary> incidents = ctxt.db.incidents.find(filter, resultFields, null, IncidentDao.IncidentOrder.MOST_RECENTLY_UPDATED);
         // Every incident in the list is rendered with the EXISTING clip edit mode.
         return IncidentsResource.createIncidentJson(getLogic(), incidents, resultFields, getVisit(),
            IncidentAllowedActions.ClipEditMode.EXISTING, getLocale());
      }
   }

   //---------------------------------------------------------------------

   @POST
   @Path("delete")
   @PssPermissionRequired({VIDEO_DELETE_ALL, VIDEO_DELETE_OWNED, VIDEO_DELETE_SHARED, VIDEO_DELETE_SUPERVISED})
   @Operation(summary = "Mark this video file as deleted. To completely purge the video, see the expunge method.", responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Video File took longer than max allowed time to delete.")})
   public void deleteVideoFile() {
      VideoFile videoFile = getLogic().videoLogic().getVideoFile(videoFileId);        // allow for null, in case file is already deleted

      //If the file is already deleted, or already pending deletion, don't change it:
      if (videoFile != null && (videoFile.getDeletionTimeStamp() != null || videoFile.isDeletionRequested())) {
         // Returning quietly makes repeated delete calls harmless. It also avoids the 404 that
         // getAllowedActionsSafe would give for a file that already has a deletion timestamp.
         return;
      }

      // An unknown id reaches this point with a null file, and getAllowedActions turns it into
      // 404.
      if (!getAllowedActions(videoFile).canDelete()) {
         throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      // Any file returned by filterAssociatedVideos blocks the deletion with the error key below.
      List<VideoFile> associatedVideos = getLogic().videoLogic().filterAssociatedVideos(Collections.singletonList(videoFile));

      if (!associatedVideos.isEmpty()) {
         throw new PssWebApplicationException("errorCannotDeleteVideoWithinIncident");
      }

      // When prerecords are hidden, the adjoining prerecords before this file are marked for
      // deletion along with it.
      List<VideoFile> deleteVideoFiles = getVideoWithPrerecordings(videoFile);

      // This only requests deletion. The file keeps no deletion timestamp yet, which lets expunge
      // and reinstate tell it apart from an expunged file.
      getLogic().videoLogic().requestVideoFileDeletion(deleteVideoFiles, getAuditSession());
   }

   //---------------------------------------------------------------------

   @POST
   @Path("expunge")
   @PssPermissionRequired({VIDEO_EXPUNGE_ALL, VIDEO_EXPUNGE_OWNED, VIDEO_EXPUNGE_SHARED, VIDEO_EXPUNGE_SUPERVISED})
   @Operation(summary = "Completely purge a video file from the system, along with all its media files.", responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Video File took longer than max allowed time to expunge.")})
   public void expungeVideoFile() {
      VideoFile videoFile = getLogic().videoLogic().getVideoFile(videoFileId);        // allow for null, in case file is already deleted

      //If the file is already fully deleted, then don't bother trying to delete it again:
      if (videoFile != null && videoFile.getDeletionTimeStamp() != null) {
         // This is checked before the permission test because getAllowedActionsSafe treats a file
         // with a deletion timestamp as not found, which would turn a repeat call into 404.
         return;
      }

      if (!getAllowedActions(videoFile).canExpunge()) {
         throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      // Expunging needs a prior delete request, so a live file must first go through the delete
      // endpoint.
      if (!videoFile.isDeletionRequested()) {
         throw new PssWebApplicationException("errorCannotExpungeUndeletedVideo");
      }

      // The same incident check as in delete applies, so a file still referenced by an incident
      // cannot be expunged.
      List<VideoFile> associatedVideos = getLogic().videoLogic().filterAssociatedVideos(Collections.singletonList(videoFile));

      if (!associatedVideos.isEmpty()) {
         throw new PssWebApplicationException("errorCannotDeleteVideoWithinIncident");
      }

      List<VideoFile> expungeVideoFiles = getVideoWithPrerecordings(videoFile);

      // Unlike delete, this calls deleteVideos, holding the system lock owner, on the file and its
      // gathered prerecords.
      getLogic().videoLogic().deleteVideos(expungeVideoFiles, null, getAuditSession(), SystemLockOwner.getInstance());
   }

   //---------------------------------------------------------------------

   @POST
   @Path("reinstate")
   @PssPermissionRequired({VIDEO_REINSTATE_ALL, VIDEO_REINSTATE_OWNED, VIDEO_REINSTATE_SHARED, VIDEO_REINSTATE_SUPERVISED})
   @Description("Reinstate a deleted video back into 'live' status.  To completely purge a video from the system, see the expunge method.")
   @Operation(summary = "Reinstate a deleted video back into 'live' status.  To completely purge a video from the system, see the expunge method.",
                      responses = {@ApiResponse(responseCode = "200", description = "OK request"),
                                   @ApiResponse(responseCode = "400", description = "Incomplete request"),
                                   @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                                   @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
                                   @ApiResponse(responseCode = "408", description = "Reinstating Video File took longer than max allowed time to expunge.")})
   public void reinstateVideoFile() {
      VideoFile videoFile =  getLogic().videoLogic().getVideoFile(videoFileId);  // allow for null, in case file is already deleted

      //If the file is already live, don't bother trying to reinstate it:
      if (videoFile != null && !videoFile.isDeletionRequested() && videoFile.getDeletionTimeStamp() == null) {
         // Nothing to do when the file has neither a deletion request nor a deletion timestamp,
         // i.e. it is still live.
         return;
      }

      if (!getAllowedActions(videoFile).canUndelete()) {
         throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      if (videoFile.getDeletionTimeStamp() != null) {
         throw new PssWebApplicationException("errorCannotReinstateExpungedVideo");
      }

      // When prerecords are hidden, the preceding prerecords are reinstated together with the
      // file.
      List<VideoFile> reinstateVideoFiles = getVideoWithPrerecordings(videoFile);

      // The false flag is passed unchanged to reinstateVideoFiles, with the audit session for
      // logging.
      getLogic().videoLogic().reinstateVideoFiles(reinstateVideoFiles, false, getAuditSession());
   }

   //---------------------------------------------------------------------

   @POST
   @Path("transform")
   @PssPermissionRequired({VIDEO_EDIT_TRANSFORM_ALL, VIDEO_EDIT_TRANSFORM_OWNED, VIDEO_EDIT_TRANSFORM_SHARED, VIDEO_EDIT_TRANSFORM_SUPERVISED})
   @Description("Update the transform for this video.")
   @Operation(summary = "Update the transform for this video.", responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Transform took longer than max allowed time.")})
   public void applyTransform(@Parameter(schema = @Schema(implementation = VideoFileTransformAdto.class,
                                                          description = "Video file transform information")) VideoFileTransformAdto transformAdto) {

      // A missing body is a 400, while a body whose transform is missing or the identity constant
      // is a no-op.
      if (transformAdto == null) {
         throw new WebApplicationException(Response.Status.BAD_REQUEST);
      }

      // The identity test compares by reference against the IDENT constant.
      if (transformAdto.transform == null || transformAdto.transform == SimpleTransformMatrix.IDENT) {
         return;
      }

      SimpleTransformMatrix transform = transformAdto.transform;

      // Changes made inside this block persist only through the commit at its end; an exception
      // thrown before that point skips the commit.
      try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);

         VideoFileAllowedActions allowedActions = getAllowedActions(file);

         // Lacking the permission gives 403, while a file that cannot take a transform gives the
         // non-video error instead.
         if (!allowedActions.allowEditTransform()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         if (!allowedActions.canEditTransform()) {
            throw new PssWebApplicationException("errorCannotTransformNonVideo");
         }

         // When the caller leaves out which version to transform, the original is chosen exactly
         // when the file has no preparation config. E.g. an empty config gives original = true,
         // and a stored config gives false.
         if (transformAdto.original == null) {
            transformAdto.original = StringUtil.isEmpty(file.getPreparationConfig());
         }

         // The video logic receives the audit session, and the commit below persists the change.
         getLogic().videoLogic().editVideoFileTransform(file, transformAdto.original, transform, getAuditSession());

         ctxt.commit();
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("security")
   @Description("Return the security details associated with this video.")
   @Operation(summary = "Return the security details associated with this video.", responses = {
            @ApiResponse(responseCode = "200", description = "Video file security details",
                  content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = VideoFileSecurityAdto.class))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Returning security details took longer than max allowed time.")})
   public VideoFileSecurityAdto getSecurity() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);

         // Security details are shown to anyone with metadata access; changing them needs the
         // finer checks in setSecurity.
         if (!getAllowedActions(file).canViewMetadata()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         // The DTO is built from the entity while the context is still open.
         return new VideoFileSecurityAdto(file);
      }
   }

   @POST
   @Path("security")
   @Description("Update the security details for this video.")
   @Operation(summary = "Update the security details for this video.", responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Updating security details took longer than max allowed time.")})
   public void setSecurity(@Parameter(schema = @Schema(implementation = VideoFileSecurityAdto.class,
                                                       description = "Video file security information")) VideoFileSecurityAdto security) {

      // Unlike applyTransform, a missing body here is accepted silently as a no-op.
      if (security == null) {
         return;
      }

      // The commit happens only after every check and edit below has succeeded, so any exception
      // thrown midway skips it.
      try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);
         VideoFileAllowedActions actions = getAllowedActions(file);

         // Null for the owner and for either share set means no change to it. Each one is filled
         // only when the request carries it and the matching permission holds.
         PssUserOrGroup newOwner = null;
         Collection<PssUserOrGroup> addShares = null;
         Collection<PssUserOrGroup> removeShares = null;

         // A null restricted flag also means unchanged, and any non-null value needs canRestrict.
         Boolean newRestricted = security.isRestricted;

         if (newRestricted != null && !actions.canRestrict())
            throw new WebApplicationException(Response.Status.FORBIDDEN);

         if (security.owner != null) {
            if (!actions.canChangeOwner()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            // The false flag marks this as an owner lookup, as opposed to the true passed for
            // operators in updateProperties.
            newOwner = sanitizeUserOrGroupFromDto(security.owner, false);
         }

         // A full sharedWith list replaces the current shares, and the differences give what to
         // add and remove. E.g. current {A, B} and new {B, C} give add {C} and remove {A}. When it
         // is present, addSharedWith and removeSharedWith are ignored.
         if (security.sharedWith != null) {
            if (!actions.canShare()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            List<PssUserOrGroup> newList = sanitizeUsersOrGroupsFromDtos(security.sharedWith);

            // Figure out which users need to be added:
            addShares = CollectionUtil.subtract(newList, file.getShares().keySet());

            // Figure out which users need to be removed:
            removeShares = CollectionUtil.subtract(file.getShares().keySet(), newList);
         }
         else if (security.addSharedWith != null || security.removeSharedWith != null) {
            // Incremental edits apply only when no full list was sent, and either side may come
            // alone.
            if (!actions.canShare()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            if (security.addSharedWith != null) {
               addShares = sanitizeUsersOrGroupsFromDtos(security.addSharedWith);
            }

            if (security.removeSharedWith != null) {
               removeShares = sanitizeUsersOrGroupsFromDtos(security.removeSharedWith);
            }
         }

         if (addShares != null) {
            // Only users or groups being added are tested for deletion; entries being removed are
            // not.
            testCollectionForDeletedUsersOrGroups(addShares);
         }

         if (security.wholeRecording) {
            // When editing the security of an entire recording, every other unrestricted video within the
            // recording must also be restrictable, not just the video selected in the user interface.

            List<VideoFile> videosInRecording = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(file, 0, /*mustBeAvailableLocally*/ false);
            // The selected file is removed from this list and edited after the loop, with the full
            // owner and share changes.
            videosInRecording.remove(file);

            for (VideoFile videoFile : videosInRecording) {
               // Only live, non-prerecord files with good content that are not yet restricted are
               // touched. They receive only the restricted flag, and their owner and shares are
               // left as they are.
               if (!videoFile.isPreRecording() && videoFile.getDeletionTimeStamp() == null && videoFile.isContentOkay() && !videoFile.isRestricted()) {
                  VideoFileAllowedActions allowedActions = getAllowedActions(videoFile);

                  if (!allowedActions.canRestrict()) {
                     // One file the visit may not restrict aborts the whole request before the
                     // commit.
                     throw new PssWebApplicationException("videoSharingRestrictError");
                  }

                  getLogic().videoLogic().editVideoFileSecurity(videoFile, newRestricted, null, null, null, getAuditSession());
               }
            }
         }

         // The selected file gets every requested change in one call, after the rest of the
         // recording.
         getLogic().videoLogic().editVideoFileSecurity(file, newRestricted, newOwner, addShares, removeShares, getAuditSession());

         ctxt.commit();
      }
   }

   //---------------------------------------------------------------------

   @POST
   @Path("location")
   @PssPermissionRequired({VIDEO_EDIT_LOCATION_ALL, VIDEO_EDIT_LOCATION_OWNED, VIDEO_EDIT_LOCATION_SHARED, VIDEO_EDIT_LOCATION_SUPERVISED})
   @Description("Set the map location for this video file.")
   @Operation(summary = "Set the map location for this video file.", responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Setting location took longer than max allowed time.")})
   public void setLocation(@Parameter(schema = @Schema(implementation = GeoLocationAdto.class,
                                                       description = "Map location data")) GeoLocationAdto location) {
      try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);

         // The existing fixes are loaded first. They decide between the set and edit permissions
         // and also feed the location flags of the allowed actions.
         List<GeoFixEntry> oldEntries = ctxt.db.geoFixEntries.find(file, null);
         VideoFileAllowedActions actions = getAllowedActions(file, oldEntries);
         // A file with no fixes needs canSetLocation, and a file with any fixes needs
         // canEditLocation.
         if (oldEntries.isEmpty()) {
            if (!actions.canSetLocation()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
         } else {
            if (!actions.canEditLocation()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
         }

         // The converted body is applied through the video logic with the audit session and
         // persisted by the commit below.
         getLogic().videoLogic().editVideoFileLocation(file, GeoLocationAdto.toLocation(location), getAuditSession());

         ctxt.commit();
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("properties")
   @Description("Return additional details for this video file (device name, operator, start time, custom fields).")
   @Operation(summary = "Return additional details for this video file (device name, operator, start time, custom fields).",
              responses = {@ApiResponse(responseCode = "200", description = "Video file properties",
                                        content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                           schema = @Schema(implementation = VideoFilePropertiesAdto.class))),
                           @ApiResponse(responseCode = "400", description = "Incomplete request"),
                           @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                           @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
                           @ApiResponse(responseCode = "408", description = "Video properties took longer than max allowed time.")})
   public VideoFilePropertiesAdto getProperties() {

      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile file = ctxt.db.videoFiles.get(videoFileId);
         VideoFileAllowedActions actions = getAllowedActions(file);

         if (!actions.canViewMetadata()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         // The custom field DTOs stay null, not empty, when hasMediaProps() is false.
         ArrayList<CustomFieldAdto> adtoFields = null;
         if (PssOptionalFeature.hasMediaProps()) {
            CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
            // The allowed actions and client bundle are passed on to the helper that builds the
            // field DTOs.
            adtoFields = CustomFieldResourceUtil.createAdtos(file, fields, actions, getClientBundle(), getLocale());
         }
         // The device display id, operator and start time are read straight from the entity, and
         // the operator goes through UserNameAdto.
         return new VideoFilePropertiesAdto(file.getDevice().getDisplayId(), UserNameAdto.convert(file.getOperator()),
            file.getStartTimeStamp(), adtoFields);
      }
   }

   @POST
   @Path("properties")
   @Description("Update additional details for this video file (device name, operator, start time, custom fields).")
   @Operation(summary = "Update additional details for this video file (device name, operator, start time, custom fields).",
              responses = {@ApiResponse(responseCode = "200", description = "OK request"),
                           @ApiResponse(responseCode = "400", description = "Incomplete request"),
                           @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                           @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
                           @ApiResponse(responseCode = "408", description = "Updating properties took longer than max allowed time.")})
   public void updateProperties(@Parameter(array = @ArraySchema(schema = @Schema(implementation = VideoFilePropertiesAdto.class))) VideoFilePropertiesAdto properties) {
      // A missing body is a no-op, with no permission checks run.
      if (properties == null) {
         return;
      }

      try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
         // Files that are not local are refused before any permission is checked.
         if (!videoFile.isLocal()) {
            throw new PssWebApplicationException("videoEditErrorDeviceNotLocal");
         }
         VideoFileAllowedActions actions = getAllowedActions(videoFile);

         Device device = null;
         PssUserOrGroup operator = null;
         Date startTime = null;
         Map<CustomField, Variant> customFields = null;

         // Operator, device and start time follow one rule: a value equal to the current one
         // counts as unchanged, so only real changes need permission. E.g. resending the current
         // operator succeeds even without canEditOperator.
         if (properties.operator != null) {
            operator = sanitizeUserOrGroupFromDto(properties.operator, true /*operator*/);
            if (ObjectUtil.areEqual(operator, videoFile.getOperator())) {
               operator = null;
            }
            else if (!actions.canEditOperator()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
         }

         if (properties.deviceName != null) {
            // The name is resolved with sanitizeDevices with autoRegister set, and only the single
            // requested entry is used.
            device = sanitizeDevices(Collections.singletonList(properties.deviceName), true /*autoRegister*/).get(0);
            if (ObjectUtil.areEqual(device, videoFile.getDevice())) {
               device = null;
            }
            else if (!actions.canEditDevice()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
         }

         // A start time change is the strictest: besides permission, the file must belong to no
         // incident and must be the only unjoined file in its recording.
         if (properties.startTime != null && !ObjectUtil.areEqual(properties.startTime, videoFile.getStartTimeStamp())) {
            startTime = properties.startTime;
            if (!actions.canEditTimestamps()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            // Counts are refreshed right before the test, so getIncidentCount reflects the current
            // state.
            ctxt.db.videoFiles.updateIncidentCounts(CollectionUtil.list(videoFile));
            if (videoFile.getIncidentCount() != 0) {
               throw new PssWebApplicationException("errorVideoFileIsInIncident");
            }

            List<VideoFile> filesInRecording = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(videoFile, 0, /*mustBeAvailableLocally*/ false);
            // The request fails unless the recording's unjoined files match a list holding only
            // this file.
            if (!CollectionUtil.matches(filesInRecording, CollectionUtil.list(videoFile))) {
               throw new PssWebApplicationException("errorVideoFileIsPartOfARecording");
            }
         }

         if (properties.customFields != null) {
            // Sending any customFields object needs edit permission, even if its values equal the
            // stored ones.
            if (!actions.canEditCustomFields()) {
               throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
            customFields = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, videoFile, properties.customFields, getVisit(), false);
         }

         // Prerecords joined to this file get the device and operator changes too. Start time and
         // custom fields are applied only to the file itself. With prerecords shown, the list
         // holds just the file.
         List<VideoFile> prerecordings = getVideoWithPrerecordings(videoFile);
         for (VideoFile prerecording : prerecordings) {
            if (prerecording.equals(videoFile)) {
               getLogic().videoLogic().updateVideoFileProperties(prerecording, device, operator, startTime, customFields, getAuditSession());
            } else {
               getLogic().videoLogic().updateVideoFileProperties(prerecording, device, operator, null, null, getAuditSession());
            }
         }

         ctxt.commit();
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("preparationConfig")
   @Operation(summary = "Get video file preparation configuration", responses = {
            @ApiResponse(responseCode = "200", description = "Video file preparation configuration",
                  content = @Content(mediaType = MediaType.APPLICATION_JSON,
                        array = @ArraySchema(schema = @Schema(implementation = PreparationConfig.class)))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Preparation configuration took longer than max allowed time.")})
   public List<PreparationConfig> getPreparationConfig() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
         // Reading the configuration needs the play-with-reason permission, not just metadata
         // access.
         if (!getAllowedActions(videoFile).canPlayMaybeWithReason()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }
         // A missing or empty stored value returns an empty list without any parsing.
         if (StringUtil.isEmpty(videoFile.getPreparationConfig())) {
            return new ArrayList<>();
         }
         // The configuration is stored on the file as one JSON string and parsed on each read.
         return PreparationConfig.fromJson(videoFile.getPreparationConfig());
      }
   }

   @POST
   @Path("preparationConfig")
   @Operation(summary = "Update video file preparation configuration", responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "408", description = "Preparation configuration took longer than max allowed time.")})
   public void updatePreparationConfig(@Parameter(array=@ArraySchema(schema=@Schema(implementation = PreparationConfig.class)))
                                       List<PreparationConfig> preparationConfig) {
      // Unlike the other update endpoints, a missing body is an error here; an empty list is
      // passed on to the serializer.
      if (preparationConfig == null) {
         throw new PssWebApplicationException("mediaErrorPreparationsRequired");
      }

      try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
         // Edits are refused for files that are not local before permissions are looked at.
         if (!videoFile.isLocal()) {
            throw new PssWebApplicationException("videoEditErrorDeviceNotLocal");
         }

         VideoFileAllowedActions actions = getAllowedActions(videoFile);

         // A missing preparation permission is reported with an error key rather than a 403.
         if (!actions.canPrepareMedia()) {
            throw new PssWebApplicationException("mediaErrorNoPreparationsPermission");
         }

         String oldPreparation = videoFile.getPreparationConfig();
         // Old and new are compared in serialized form, so only a change in the JSON string writes
         // an audit entry.
         String newPreparation = PreparationConfig.toJson(preparationConfig);
         if (!StringUtil.areEqual(oldPreparation, newPreparation)) {
            AuditEntryBuilder builder = AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(videoFile)
                  .withAffectedReportJobSignature("");
            prepareAuditBuilder(builder);

            // Check if a preparation already existed, in which case we want to log a new entry for changing preparation rather than creating one
            if (StringUtil.isEmpty(oldPreparation) && StringUtil.isNotEmpty(newPreparation)) {
               // Created is logged only when going from empty to non-empty. Every other change,
               // including clearing the config, logs an update.
               getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_PREPARE_ANNOTATION_CREATED);
            } else {
               getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_PREPARE_ANNOTATION_UPDATED);
            }
         }

         // The new JSON is stored even when it is unchanged, and the commit below persists it.
         videoFile.setPreparationConfig(newPreparation);
         ctxt.commit();
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("digests")
   @HideInWadl
   @Operation(summary = "Returns a list of digests associated with file. If the original file " +
                        "was converted to another format on import, both the original and the " +
                        "converted digests are returned.",
         responses = {@ApiResponse(responseCode = "200", description = "Returns the list of digests associated with the video file.",
                          content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = DigestAdto.class)))),
                      @ApiResponse(responseCode = "400", description = "Incomplete request"),
                      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                      @ApiResponse(responseCode = "403", description = "Expired or invalid token")
   })
   public List<DigestAdto> getDigests() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);

         if (!getAllowedActions(videoFile).canViewMetadata()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         // Digests created for download signatures are left out of the result.
         List<FileDigest> videoFileDigests = videoFile.getDigests().stream()
            .filter((digest) -> digest.getWhenCreated() != FileDigest.WhenCreated.DOWNLOAD_SIGNATURE)
            .collect(Collectors.toList());

         // If any remaining digest is of kind DOWNLOAD_ORIGINAL, every returned DTO is told a
         // converted digest exists. E.g. one import digest plus one DOWNLOAD_ORIGINAL digest
         // return both, each flagged true.
         boolean hasConvertedDigest = videoFileDigests.stream()
            .anyMatch((digest) -> digest.getWhenCreated() == FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);

         return videoFileDigests.stream()
            .map((digest) -> new DigestAdto(digest, hasConvertedDigest))
            .collect(Collectors.toList());
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("rawfile")
   @Produces("application/octet-stream")
   @Operation(summary = "Download the complete original video file", responses = {
            @ApiResponse(responseCode = "200", description = "Video file data",
                  content = @Content(mediaType = "application/octet-stream")),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "404", description = "This video file does not exist")})

   public Response downloadRawFile(@QueryParam("dirs") boolean includeDirStructure) {
      // Delegates to downloadFile, passing the dirs flag through unchanged.
      return downloadFile(includeDirStructure);
   }

   //---------------------------------------------------------------------

   @POST
   @Path("verify")
   @Hidden
   public void initiateDigestVerification() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
         if (!getAllowedActions(videoFile).canVerifyDigest()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         // Verification runs through the file verifier with this request's audit session, and the
         // endpoint returns no body.
         getLogic().fileStorageLogic().getFileVerifier().verifyVideoFile(videoFile, getAuditSession());
      }
   }

   //---------------------------------------------------------------------

   @GET
   @Path("recording")
   @HideInWadl
   @Hidden
   @PssPermissionRequired({VIDEO_ACCESS_ALL, VIDEO_ACCESS_OWNED, VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED,
      VIDEO_ACCESS_DELETED_ALL, VIDEO_ACCESS_DELETED_OWNED,
      VIDEO_ACCESS_DELETED_SHARED, VIDEO_ACCESS_DELETED_SUPERVISED})
   public VideoRecordingInfoAdto getRecordingInfo(@QueryParam("countSameOperatorFootage")
                                                  @Description("If set, look to see if there is any overlapping footage by same operator.")
                                                  boolean countSameOperatorFootage) {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);

         if (!getAllowedActions(videoFile).canViewMetadata()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
         }

         // Starts from a buffer over this file alone, with -1 as the preparation index and
         // unredact off.
         VideoFileClipBuffer clipBuffer = new VideoFileClipBuffer(videoFile, -1, /*unredact*/ false);
         // A file that belongs to a recording has its buffer switched to all unjoined files of
         // that recording, so the clip can span them.
         if (videoFile.getRecordingIdentifier() != null) {
            List<VideoFile> recordingVideoFiles = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(videoFile, null, true);
            clipBuffer = clipBuffer.replaceFiles(recordingVideoFiles);
         }

         PlayableClip playableClip = new PlayableClip(clipBuffer, getVisit(), null, /*isReportJob*/ false,
            /*unredact*/ false, /*restrictedPreloading*/ false);
         // The clip is grown across the buffer's files, and clipFiles holds those that end up
         // inside it.
         playableClip.extendAsFarAsPossible(false);

         List<VideoFile> clipFiles = playableClip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);

         // The flags summarise the clip. Available, addable and prerecord-only start true and the
         // loop can clear them, while downloading and expunged start false and the loop can set
         // them.
         DeviceController dc = null;
         boolean canAdd = true;
         boolean isAvailable = true;
         boolean isPrerecordOnly = true;
         boolean isDownloading = false;
         boolean isExpunged = false;
         PlayRecordingAdto.PlayAssetInfo playAssetInfo = null;
         for (VideoFile clipVf : clipFiles) {

            // Each file with bad content makes the clip unavailable. The device controller of the
            // first such file is looked up and, once found, reused for later files to see whether
            // any of them still has an unfinished download.
            if (!clipVf.isContentOkay()) {
               isAvailable = false;
               // Once one active download is found, the remaining files are not checked for
               // downloads.
               if (!isDownloading) {
                  if (dc == null) {
                     dc = getLogic().deviceLogic().findDeviceController(clipVf.getDevice());
                  }
                  if (dc != null) {
                     DownloadImpl download = dc.findDownloadForFile(clipVf);
                     if (download != null && !download.isTerminated()) {
                        isDownloading = true;
                     }
                  }
               }
            }
            else if (clipVf.getDeletionTimeStamp() != null) {
               // A file with a deletion timestamp makes the clip unavailable and marks it
               // expunged.
               isAvailable = false;
               isExpunged = true;
            }
            else if (canAdd && !clipVf.isPreRecording()) {
               // The add-to-incident check runs only on non-prerecord files with good content and
               // stops after the first failure, because canAdd then stays false. A null from the
               // safe variant also counts as a failure.
               VideoFileAllowedActions allowed = getAllowedActionsSafe(clipVf, null, showPrerecord, this);
               canAdd = allowed != null && allowed.canAddToIncident();
            }

            // The addressed file itself is skipped, so a clip holding only that file reports
            // isPrerecordOnly as true.
            if (!ObjectUtil.areEqual(clipVf, videoFile)) {
               isPrerecordOnly = isPrerecordOnly && clipVf.isPreRecording();
            }

            // Asset info comes from the first local file in clip order.
            if (playAssetInfo == null && clipVf.isLocal()) {
               playAssetInfo = MediaGroupBatchImpl.buildPlayAssetInfo(clipVf.getParsedAssetInfo());
            }
         }

         int sameOperatorFootageCount = 0;
         // Counting needs both the query flag and the same-operator permission, and otherwise the
         // count stays 0.
         if (countSameOperatorFootage && hasPermission(INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE)) {
            IncidentVideoClip clip;
            // The whole-recording clip is used only when every file could be added and was
            // available and the visit may use recordings as evidence. Otherwise a clip covering
            // just this file's start and end times is used.
            if (canAdd && isAvailable && hasPermission(INCIDENT_USE_RECORDING_AS_EVIDENCE)) {
               clip = new IncidentVideoClip(playableClip.getBuffer(), getLogic().getServerBundle(), 0, 0);
            }
            else {
               clip = new IncidentVideoClip(videoFile.getDevice(), videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(),
                  null, null, null, null, null, Collections.singletonList(videoFile),
                  0, 0, TrackedExportStatus.NO);
            }
            // Only the number of matching recordings is returned to the client.
            sameOperatorFootageCount = IncidentResource.findSameOperatorRecordings(this, ctxt, clip).size();
         }

         // The clip is reported as multi-file when more than one file ended up in it.
         return new VideoRecordingInfoAdto(
            playableClip.getBuffer().getClipStart(),
            playableClip.getBuffer().getClipEnd(),
            clipFiles.size() > 1,
            canAdd,
            isAvailable,
            isPrerecordOnly,
            isDownloading,
            isExpunged,
            sameOperatorFootageCount,
            playAssetInfo
         );
      }
   }

   @GET
   @Path("signature/report/download")
   @Produces("application/octet-stream")
   @HideInWadl
   @Hidden
   public Response getSecurityZip() {
      Logic logic = getLogic();
      VideoFile videoFile;
      SecurityZipGenerator generator;
      // The file, its original-file record and the generator are prepared inside the read-only
      // context. The zip is written later, while the response streams, after this context has
      // closed.
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
         videoFile = ctxt.db.videoFiles.get(videoFileId);

         if (!getAllowedActions(videoFile).canVerifyDigest()) {
            // A permission failure is wrapped in the download failure response rather than a bare
            // status.
            throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.FORBIDDEN));
         }

         // The original-file record is looked up by the same id as the video file.
         OriginalFile originalFile = ctxt.db.originalFiles.get(videoFileId);
         generator = new SecurityZipGenerator(logic, videoFile, originalFile);
      }

      // The download is named after the video with a -security.zip suffix and is audited as a
      // signature download.
      return createFileDownloadResponse((StreamingOutput) generator::writeZip, videoFile.getName() + "-security.zip",
         AuditTemplateType.VIDEO_SIGNATURE_DOWNLOADED);
   }

   // PRIVATE ------------------------------------------------------------------------------------------------------------------------------

   private List<VideoFile> getVideoWithPrerecordings(VideoFile videoFile) {

      // With prerecords shown, each file is handled on its own.
      if (showPrerecord) {
         return Collections.singletonList(videoFile);
      }

      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
         // The walk below relies on files that come before the chosen one sitting at lower indices
         // in this list.
         List<VideoFile> videoFiles = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(videoFile, null, /*mustBeAvailableLocally*/ false);

         int lastIndex = videoFiles.indexOf(videoFile);
         // A file absent from its own recording list is returned alone.
         if (lastIndex == -1) {
            return CollectionUtil.list(videoFile);
         }

         int startIndex = lastIndex;
         // lastIndex becomes the exclusive end that subList expects.
         lastIndex++;

         // Walks back while the previous file is a prerecord that the current file follows. E.g.
         // [P1, P2, F, X] with F at index 2, P1 and P2 prerecords and each file following the one
         // before gives startIndex 0 and the result [P1, P2, F]. A non-prerecord or a file that
         // does not follow stops the walk.
         while (startIndex > 0 && videoFiles.get(startIndex - 1).isPreRecording() && videoFiles.get(startIndex).follows(videoFiles.get(startIndex - 1))) {
            startIndex--;
         }

         // subList returns a view backed by the query's list, not a copy.
         return videoFiles.subList(startIndex, lastIndex);
      }
   }

   private VideoFileAllowedActions getAllowedActions(VideoFile vf) {
      // With no location entries, the location flags inside the actions stay null.
      return getAllowedActions(vf, null);
   }

   private VideoFileAllowedActions getAllowedActions(VideoFile vf, Collection<GeoFixEntry> locationEntries) {
      VideoFileAllowedActions actions = getAllowedActionsSafe(vf, locationEntries, showPrerecord, this);
      // Any null from the safe variant, whether the file is missing or only hidden from this
      // visit, is reported as 404 rather than 403.
      if (actions == null) {
         throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
      return actions;
   }

   private static VideoFileAllowedActions getAllowedActionsSafe(VideoFile vf, Collection<GeoFixEntry> locationEntries, boolean showPrerecord,
                                                                PssResource resource) {
      // A file counts as absent if it is null, has a deletion timestamp, is a prerecord while
      // prerecords are hidden, or has bad content. && binds tighter than ||, so the prerecord test
      // forms one clause.
      if (vf == null || vf.getDeletionTimeStamp() != null || vf.isPreRecording() && !showPrerecord || !vf.isContentOkay()) {
         return null;
      }
      else {
         // The file's own canViewFile result and the configured playback-reason threshold go into
         // the actions, and an invisible result is also mapped to null.
         VideoFileAllowedActions actions = buildAllowedActions(vf, resource.getVisit(), showPrerecord, locationEntries, vf.canViewFile(),
            resource.getLogic().getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
         return actions.isVisible() ? actions : null;
      }
   }

   public static VideoFileAllowedActions getAllowedActionsForVisibleVideo(VideoFile vf, PssVisit visit, Logic logic) {
      // Skips every absence check and passes showPrerecord false, no location entries and
      // canViewFile false.
      return buildAllowedActions(vf, visit, false, null, false,
         logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
   }

   // Derives two three-state location flags for the actions. Both stay null when no entries are
   // given. Otherwise hasLocations says whether any entry falls within the video's start-to-end
   // span, and allUserLocations whether every such entry is a user entry. E.g. in-span entries
   // [user, device] give true and false; only user entries give true and true; none in span give
   // false and false.
   public static VideoFileAllowedActions buildAllowedActions(VideoFile vf, PssVisit visit, boolean showPrerecord,
                                                             Collection<GeoFixEntry> locationEntries, boolean canViewFile,
                                                             Instant playbackReasonRequiredThreshold) {

      Boolean hasLocations = null;
      Boolean allUserLocations = null;
      if (locationEntries != null) {
         hasLocations = false;
         for (GeoFixEntry entry : locationEntries) {
            // Entries before the start or after the end are skipped, while an entry exactly on
            // either bound counts as inside.
            if (entry.getTimeStamp().before(vf.getStartTimeStamp()) || entry.getTimeStamp().after(vf.getEndTimeStamp())) {
               continue;
            }
            hasLocations = true;
            if (!entry.isUserEntry()) {
               // One non-user entry settles both flags, so the loop stops there.
               allUserLocations = false;
               break;
            }
         }

         // Still null means no non-user entry was found in the span, so the flag equals
         // hasLocations: true for only user entries, false for none.
         if (allUserLocations == null) {
            allUserLocations = hasLocations;
         }
      }

      return new VideoFileAllowedActions(vf, visit, showPrerecord, hasLocations, allUserLocations, canViewFile,
            playbackReasonRequiredThreshold);
   }
}
