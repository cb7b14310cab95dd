/*
 * Provides the HTTP endpoints that act on a clip of video files: play, download, inline view,
 * screenshot auditing, thumbnails and thumbnail feeds, fetching non-local footage, enabling
 * playback, GPS locations, temporary annotations and computer analysis jobs. Subclasses decide
 * which saved clip a request refers to through getPlaybackClipInfo. Most endpoints turn that into
 * a PlayableClip via createPlayableClip with a fixed PlayAction. createPlayableClip may first swap
 * in the files of the whole recording, then applies the extend mode and runs checkStatus, so
 * refusals surface before any endpoint work starts. Sub-locators wrap this resource in extended,
 * unredacted, edited or per-stream resources. Database reads run inside read-only Hibernate
 * contexts, and the writing endpoints commit their own context.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.httpresource.DirectoryStreamingZipOutput;
import com.albenex.pss.manager.httpresource.StreamingFileOutput;
import com.albenex.pss.manager.logic.ComputerAnalysisAllowedActions;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FootageFetchException;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateAvailableVideoSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateComputerAnalysisAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.ScreenshotRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailUpdateEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaResourceDto;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Subclasses supply the clip description and the snapshot permission rule, and may override
 * prepareAuditBuilder to add details to screenshot audit entries.
 */
public abstract class PlayableResource extends PssSubResource
{
  private static final Log LOG = Log.makeLog();

  //Margin in milliseconds passed to the GPS entry lookup for a clip
  public static final long GPS_ENTRIES_MARGIN = 30000;

  /**
   * Passed to getPlaybackClipInfo and into createPlayableClip, so both the subclass and the clip
   * construction can vary by endpoint; each endpoint below uses one fixed value.
   */
  public enum PlayAction
  {
    PLAY,
    FETCH,
    THUMBNAIL,
    THUMBNAIL_SUBSCRIBE,
    GET_LOCATIONS,
    COMPUTER_ANALYSIS,
    COMPUTER_ANALYSIS_FETCH,
    VIEW,
    DOWNLOAD,
    ENABLE_PLAYBACK;

    /**
     * createPlayableClip passes this flag to extendBackToPrerecord and extendAsFarAsPossible.
     * FETCH, GET_LOCATIONS, VIEW, DOWNLOAD and ENABLE_PLAYBACK pass false.
     */
    public boolean requiresPlayableVideos()
    {
      return this == PLAY || this == THUMBNAIL || this == THUMBNAIL_SUBSCRIBE
          || this == COMPUTER_ANALYSIS || this == COMPUTER_ANALYSIS_FETCH;
    }
  }

  /**
   * Chosen by the subclass in PlaybackClipInfo. Any value other than NONE first replaces the
   * buffer with the recording's files. Then PRERECORD extends back to the prerecording, FULL
   * extends as far as possible, and CLIP cuts to newStartTime and newEndTime.
   */
  protected enum ExtendMode
  {
    NONE,
    PRERECORD,
    FULL,
    CLIP
  }

  /**
   * Filled in by subclasses. Only savedClip is mandatory: createPlayableClip answers 500 when the
   * info or its savedClip is null.
   */
  protected static class PlaybackClipInfo
  {
    /** The clip buffer for the requested files */
    public VideoFileClipBuffer savedClip;

    /** How the clip is extended; NONE leaves the saved clip as it is */
    public ExtendMode extendMode = ExtendMode.NONE;

    /** Start time to clip to (CLIP only) */
    public Date newStartTime;

    /** End time to clip to (CLIP only) */
    public Date newEndTime;

    /** If set, only these files are kept when extending */
    public List<Long> newFileIds;

    /**
     * Handed unchanged to the PlayableClip constructor.
     */
    public boolean requireAddToClipPermission;

    /**
     * Becomes the clip's parent incident id; getAnalyses returns an empty list when it is null.
     */
    public Long parentIncidentId;

    /**
     * Copied onto the PlayableClip after checkStatus. startPlay reports the watermark as optional
     * only when the clip says so and the user also holds the watermark toggle permission.
     */
    public boolean watermarkOptional;
  }

  /**
   * Returns data indicating how a PlayableClip should be created from 'this'
   */
  protected abstract PlaybackClipInfo getPlaybackClipInfo(PlayAction play, boolean unredact, Integer startTime, Integer endTime);

  /**
   * Make sure the user is allowed to take screenshots.
   * @param offset Time in video in seconds
   */
  protected abstract boolean checkSnapshotPermission(VideoFile allegedVideoFile, double offset, boolean unredact, boolean logOnly);

  protected PlayableResource(PssResourceContext ctxt)
  {
    super(ctxt);
  }

  /**
   * Returns this resource itself when it is already extended, so a repeated "extend" path segment
   * does not wrap it twice. enablePlayback also goes through here to work on the extended clip.
   */
  @Path("extend")
  @HideInWadl @Hidden
  public ExtendedPlayableResource getExtended()
  {
    if (this instanceof ExtendedPlayableResource epr)
      return epr;

    return new ExtendedPlayableResource(this);
  }

  /**
   * Like getExtended: an already unredacted resource is returned as is, otherwise this resource is
   * wrapped.
   */
  @Path("unredact")
  @HideInWadl @Hidden
  public UnredactedPlayableResource getUnredacted()
  {
    if (this instanceof UnredactedPlayableResource upr)
      return upr;

    return new UnredactedPlayableResource(this);
  }

  /**
   * The path regex admits only digits for the times, which become Dates as raw milliseconds.
   * videoIds is comma separated, e.g. "12,40" gives [12, 40].
   */
  @Path("edit/{startTime:\\d+}/{endTime:\\d+}/{videoIds}")
  @HideInWadl @Hidden
  public EditedClipResource newIncidentClipExact(@PathParam("startTime") long startTime,
                                                 @PathParam("endTime") long endTime,
                                                 @PathParam("videoIds") String videoIdsStr)
  {
    if (videoIdsStr == null)
      return null;

    // A non-numeric id aborts the whole request with a bad request that names it. For example
    // "12,,40" splits into "12", "" and "40", and the empty string fails parsing.
    List<Long> videoIds = Arrays.stream(videoIdsStr.split(",")).map(videoId -> {
      try
      {
        return Long.parseLong(videoId);
      }
      catch (NumberFormatException e)
      {
        throw badRequest("Invalid video id " + videoId);
      }
    }).toList();

    return new EditedClipResource(this, new Date(startTime), new Date(endTime), videoIds);
  }

  /**
   * The stream index is digits only and is passed with this resource, so the stream resource works
   * on the same clip.
   */
  @Path("vstream/{stream:\\d+}/")
  @HideInWadl @Hidden
  public VideoStreamResource getVideoStream(@PathParam("stream") int stream)
  {
    return new VideoStreamResource(this, stream);
  }

  @Path("astream/{stream:\\d+}/")
  @HideInWadl @Hidden
  public AudioStreamResource getAudioStream(@PathParam("stream") int stream)
  {
    return new AudioStreamResource(this, stream);
  }

  /**
   * Body for play; mgroupid names the media group in which the play resource is created.
   */
  public static class PlayDataAdto
  {
    public String mgroupid;
  }

  /**
   * Builds the PLAY clip and refuses with a dedicated error for expunged footage or a general one
   * carrying the reason name. Otherwise it asks the media group batch for a play resource. The
   * watermark flag, the audit entries and the next-file subscription are all settled before the
   * batch closes.
   */
  @POST
  @Path("play")
  @HideInWadl @Hidden
  @PssPermissionRequired(anon = true)
  public PlayRecordingAdto startPlay(PlayDataAdto data)
  {
    if (data == null || data.mgroupid == null)
      throw badRequest("No data/mgroupid");

    PlayableClip clip = createPlayableClip(PlayAction.PLAY, false);

    // canPlay is checked before any media group is touched, so a refused clip creates no batch.
    if (!clip.canPlay())
    {
      if (clip.getCantPlayReason() == PlayableClip.PlayPermission.EXPUNGED)
        throw new PssWebApplicationException("cannotPlayErrorExpunged");
      else
        throw new PssWebApplicationException("cannotPlayErrorGeneral", clip.getCantPlayReason().name());
    }

    Logic logic = getLogic();
    WatermarkSettings watermarkSettings = logic.getSettings().getWatermarkSettings();

    try (MediaGroupBatch mediaBatch = getMediaGroup(data.mgroupid).createBatch(true, getResponseMediaCookieTarget()))
    {
      PlayRecordingAdto result = mediaBatch.getPlayResource(clip);

      //The watermark is only optional if the clip allows it and the user may toggle it
      MediaResourceDto.WatermarkInfo watermarkInfo = result.watermarkInfo;
      if (watermarkInfo != null)
      {
        watermarkInfo.optional = hasPermission(PssPermission.REDACTOR_PLAYBACK_WATERMARK_TOGGLE) &&
                                 clip.isWatermarkOptional();
      }

      // When watermarking is disabled in the settings, or the result carries no watermark info,
      // the audit entries take the signature of a default context instead.
      WatermarkContext watermarkContext = watermarkSettings.enabled && watermarkInfo != null ? watermarkInfo.watermarkContext : WatermarkContext.createDefault();

      AuditSession auditSession = getAuditSession();
      // One FOOTAGE_PLAY_VIEW entry per file that is part of the clip, so a clip spanning three
      // files logs three entries with the same signature.
      for (VideoFile videoFile : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP))
      {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                                                     .withAffectedVideo(videoFile)
                                                     .withAffectedReportJobSignature(watermarkContext.signature),
                                    AuditTemplateType.FOOTAGE_PLAY_VIEW);
      }

      // Let the client subscribe for the next file of the recording when the clip auto-extends
      VideoFileFilter vff = clip.getAutoExtendNextFileVideoFilter();
      if (vff != null)
      {
        // The recording id is sent as a string, together with the index of the next file in that
        // recording.
        CreateAvailableVideoSubscriptionRequestAdto sreq = new CreateAvailableVideoSubscriptionRequestAdto();
        sreq.recordingId = vff.recordingId.toString();
        sreq.index = vff.recordingIndex;
        result.nextVideoSubscriptionRequest = sreq;
      }

      return result;
    }
  }

  /**
   * Downloads only the clip's start video, or 404 when there is none. The lookup and the stream
   * setup run in a read-only context. The FOOTAGE_DOWNLOAD audit entry is written after that
   * context closes, and only once the file has been locked successfully.
   */
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Operation(summary = "Download the complete video file",
             responses = {
                 @ApiResponse(responseCode = "200", description = "Video file data",
                              content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                 @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                 @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
                 @ApiResponse(responseCode = "404", description = "This video file does not exist")
             })
  @GET
  @Path("file")
  @PssPermissionRequired(anon = true)
  public Response downloadFile(@QueryParam("dirs") boolean includeDirStructure)
  {
    VideoFile videoFile;
    StreamingOutput file;

    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
    {
      videoFile = getPlaybackClipInfo(PlayAction.DOWNLOAD, false, null, null).savedClip.getClipStartVideo();
      if (videoFile == null)
        throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.NOT_FOUND));

      // An OriginalFile is looked up under the video file's id, and when it exists its content is
      // streamed instead of the video file's.
      OriginalFile originalFile = ctxt.db.originalFiles.get(videoFile.getId());
      file = getStreamingOutputForFileSpaceObject(getLogic(), originalFile == null ? videoFile : originalFile, includeDirStructure);
    }

    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(videoFile), AuditTemplateType.FOOTAGE_DOWNLOAD);

    // Directory-stored files are streamed as a zip by getStreamingOutputForFileSpaceObject, so the
    // download name gets a zip suffix to match.
    String downloadName = videoFile.isStoredAsDirectory() ? FileUtil.changeFileSuffix(videoFile.getOriginalName(), "zip") : videoFile.getOriginalName();
    return createFileDownloadResponse(file, downloadName, null);
  }

  /**
   * Serves the clip's start video inline, with a MIME type chosen from the file name's extension.
   * Unlike downloadFile, it never substitutes an original file, never includes directory
   * structure, and logs a FOOTAGE_VIEW event through the audit log rather than an audit template.
   */
  @Produces(MediaType.WILDCARD)
  @Hidden
  @GET
  @Path("fileview")
  @PssPermissionRequired(anon = true)
  public Response fileView()
  {
    VideoFile videoFile = getPlaybackClipInfo(PlayAction.VIEW, false, null, null).savedClip.getClipStartVideo();
    if (videoFile == null)
      throw new WebApplicationException(Response.Status.NOT_FOUND);

    StreamingOutput file = getStreamingOutputForFileSpaceObject(getLogic(), videoFile, false);

    getLogic().log(AuditLog.videoEvent(AuditEntry.EventType.FOOTAGE_VIEW, getAuditSession(), videoFile, null, "View file"));
    return Response.ok().type(InitSettings.SupportedMimeTypes.getMimeTypeByExtension(videoFile.getName())).entity(file).build();
  }


  /**
   * Locks the object in the file store before streaming: a directory becomes a zip stream, a
   * single file a plain file stream. A lock failure is logged and reported to the client as 404,
   * not as a server error. It is static and takes Logic explicitly, so it does not depend on a
   * resource instance.
   */
  static StreamingOutput getStreamingOutputForFileSpaceObject(Logic logic, FileSpaceObject object, boolean includeDirs)
  {
    try
    {
      if (object.isStoredAsDirectory())
      {
        LockedFileStoreDir dir = logic.getLockedFileStoreDir(object);
        return new DirectoryStreamingZipOutput(dir, null, includeDirs);
      }
      else
      {
        LockedFileStoreFile file = logic.getLockedFileStoreFile(object);
        return new StreamingFileOutput(file);
      }
    }
    catch (FileStoreLockException e)
    {
      LOG.error(e, "Cannot lock file for download");
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
  }

  /**
   * Collects the bookmarks stored as JSON on each file of the PLAY clip. Each is converted with
   * its own video file and the default UI bundle, and the merged list is sorted once with
   * BookmarkConfig.COMPARATOR, so bookmarks from several files come back in one order.
   */
  @GET
  @Path("bookmarks")
  @PssPermissionRequired
  @Hidden
  public List<BookmarkConfig> getClipVideoBookmarks()
  {
    PlayableClip clip = createPlayableClip(PlayAction.PLAY, false);
    List<BookmarkConfig> bookmarks = new ArrayList<>();
    for (VideoFile videoFile : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP))
      bookmarks.addAll(VideoBookmarkConfig.fromJson(videoFile.getBookmarkConfig()).stream()
          .map(bm -> BookmarkConfig.fromVideoBookmark(bm, videoFile, getDefaultUiBundle())).toList());
    bookmarks.sort(BookmarkConfig.COMPARATOR);
    return bookmarks;
  }

  /**
   * Records that the client took a screenshot; no image is produced here. The video id comes from
   * the body, not from this resource's clip, and checkSnapshotPermission receives the loaded file.
   * The permission check runs before the audit entry, and the commit comes last.
   */
  @POST
  @Path("screenshot")
  @HideInWadl @Hidden
  @PssPermissionRequired(anon = true)
  public void screenshot(ScreenshotRequestAdto data)
  {
    if (data == null)
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Data required").build());

    try (PssHibernateThreadContext ctxt = getLogic().getContext())
    {
      long videoFileId = data.videoId;
      VideoFile file = ctxt.db.videoFiles.get(videoFileId);

      checkSnapshotPermission(file, data.offset, false, false);
      auditVideoScreenshot(file, data.offset);

      ctxt.commit();
    }
  }

  /**
   * The frame's wall-clock time is the file start plus offset seconds, e.g. start 10:00:00.000 and
   * offset 2.5 gives 10:00:02.500. The cast truncates anything finer than a millisecond. Without a
   * start timestamp the plainer FOOTAGE_SCREENSHOT template is used.
   */
  private void auditVideoScreenshot(VideoFile file, double offset)
  {
    Date time = file.getStartTimeStamp() != null ?
                    new Date(file.getStartTimeStamp().getTime() + (long)(offset * 1000)) :
                    null;

    AuditEntryBuilder builder = AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(file);
    // Subclasses can add details to the builder before either template is logged.
    prepareAuditBuilder(builder);
    if (time != null)
    {
      getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_SCREENSHOT_FOR,
                                       FormatUtil.getTimestampWithMsFormat().format(time));
    }
    else
    {
      getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_SCREENSHOT);
    }
  }

  /**
   * Has no effect here; overriding subclasses can enrich screenshot audit entries.
   */
  protected void prepareAuditBuilder(AuditEntryBuilder builder)
  {
  }

  /**
   * Builds the THUMBNAIL clip without unredaction and answers 403 when the clip cannot be
   * thumbnailed.
   */
  @GET
  @Path("thumbnail")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public ThumbnailAdto getThumbnail(@QueryParam("mgroupid") String mgroupid)
  {
    PlayableClip clip = createPlayableClip(PlayAction.THUMBNAIL, false);

    if (!clip.canThumbnail())
      throw new WebApplicationException(Response.Status.FORBIDDEN);

    return getThumbnailFromClip(clip.getBuffer(), mgroupid);
  }

  public static class ThumbnailAdditionalDataAdto
  {
    public String annotationConfig;
    public String mgroupid;
  }

  /**
   * A non-empty annotationConfig makes the clip be built with unredact set to true. Its annotation
   * config is then replaced before the thumbnail is taken. Malformed JSON answers 400, and a
   * refused change answers 500. Without an annotationConfig this behaves like the GET variant.
   */
  @POST
  @Path("thumbnail")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public ThumbnailAdto createThumbnail(ThumbnailAdditionalDataAdto additionalData)
  {
    if (additionalData == null)
      throw noData();

    boolean replaceAnnotation = StringUtil.isNotEmpty(additionalData.annotationConfig);
    LOG.info("createThumbnail called, replaceAnnotations=" + replaceAnnotation);
    PlayableClip clip = createPlayableClip(PlayAction.THUMBNAIL, replaceAnnotation);

    if (!clip.canThumbnail())
      throw new WebApplicationException(Response.Status.FORBIDDEN);

    if (replaceAnnotation)
    {
      try
      {
        AnnotationConfig annotationConfig = AnnotationConfig.parse(additionalData.annotationConfig);
        if (!clip.changeAnnotationConfig(annotationConfig))
          throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to change annotation config for thumbnail").build());
      } catch (JsonSyntaxException e)
      {
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Invalid annotation config").build());
      }
    }

    VideoFileClipBuffer buffer = clip.getBuffer();
    return getThumbnailFromClip(buffer, additionalData.mgroupid);
  }

  /**
   * Returns null when the clip has no start video. A start video that has video and is available
   * gets a single thumbnail at position 0 from a media batch. Otherwise the non-video thumbnail of
   * IncidentsResource is used.
   */
  private ThumbnailAdto getThumbnailFromClip(VideoFileClipBuffer buffer, String mgroupid)
  {
    VideoFile vf = buffer.getClipStartVideo();
    ThumbnailAdto thumbnail = null;
    if (vf != null)
    {
      if (vf.hasVideo() && vf.isAvailable())
      {
        try (MediaGroupBatch mediaBatch = getMediaGroup(mgroupid).createBatch(false, getResponseMediaCookieTarget()))
        {
          thumbnail = mediaBatch.getThumbnail(buffer, ThumbnailMode.SINGLE, 0, null);
        }
      }
      else
      {
        //No available video: use the thumbnail for non-video files
        thumbnail = IncidentsResource.getThumbnailForNonVideoFile(buffer, getLogic(), getVisit());
      }
    }

    return thumbnail;
  }

  /**
   * Works in two passes. First, in a read-only context, every file that is neither local nor a
   * prerecording must let the visitor initiate an upload, or the request fails with 403 before any
   * export starts. Second, after that context is closed, each non-local file gets an export
   * through findOrCreateVdsFootageExport.
   */
  @POST
  @Path("fetch")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public void fetch()
  {
    PlayableClip clip;
    try (PssHibernateThreadContext ignored = getLogic().getReadOnlyContext())
    {
      clip = createPlayableClip(PlayAction.FETCH, false);
      for (VideoFile vf : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP))
      {
        if (!vf.isLocal() && !vf.isPreRecording())
        {
          var allowedActions = VideoFileResource.getAllowedActionsForVisibleVideo(vf, getVisit(), getLogic());
          if (!allowedActions.canInitiateUpload())
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
      }
    }

    try
    {
      for (VideoFile vf : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP))
      {
        if (!vf.isLocal())
          getLogic().findOrCreateVdsFootageExport(getAuditSession(), vf, true, null);
      }
    }
    catch (FootageFetchException e)
    {
      // A fetch failure reaches the client as videoFetchError carrying the exception message;
      // exports created earlier in the loop are not undone here.
      throw new PssWebApplicationException("videoFetchError", e.getMessage());
    }
  }

  /**
   * Always works on the extended clip. Each local file that is not a prerecording and not yet
   * granted gets a per-video PLAY permission on the visit and a logged playback enabling. Files
   * already granted are skipped, so a repeated call adds no second grant or entry. There is one
   * commit after the loop.
   */
  @POST
  @Path("enablePlayback")
  @PssPermissionRequired(anon = true)
  @Hidden
  public void enablePlayback(ReasonAdto data)
  {
    Logic logic = getLogic();
    CFLocale locale = getLocale();
    PssVisit visit = getVisit();

    try (PssHibernateThreadContext ctxt = logic.getContext())
    {
      PlayableClip clip = getExtended().createPlayableClip(PlayAction.ENABLE_PLAYBACK, false);
      // The reason string is built once from the body and reused for every file.
      String reasonStr = logic.customFieldsLogic().buildReasonString(data, CustomFieldFamily.PLAYBACK_REASON, locale, visit);
      for (VideoFile vf : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP))
      {
        if (!vf.isLocal() || vf.isPreRecording())
        {
          //Nothing to do
        }
        else if (!visit.hasSpecificPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(), SpecificActionPermission.ActionType.PLAY))
        {
          visit.grantSpecificPermission(new SpecificActionPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(), SpecificActionPermission.ActionType.PLAY));
          logic.videoLogic().videoPlaybackEnabled(vf, visit, reasonStr, getAuditSession());
        }
      }
      ctxt.commit();
    }
  }

  /**
   * Returns an empty list when the clip has no start video. Only the start video's device is
   * queried, even when the clip spans several files; the margin is 30000 ms, i.e. 30 seconds.
   */
  @GET
  @Path("locations")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public List<GeoFixEntryAdto> getLocations()
  {
    List<GeoFixEntry> entries;

    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
    {
      // GPS entries of the clip's device within the clip range, with a margin
      VideoFileClipBuffer buffer = createPlayableClip(PlayAction.GET_LOCATIONS, false).getBuffer();
      entries = new ArrayList<>();
      if (buffer.getClipStartVideo() != null)
        entries.addAll(ctxt.db.geoFixEntries.find(buffer.getClipStartVideo().getDevice(), buffer.getClipStart(), buffer.getClipEnd(), GPS_ENTRIES_MARGIN));

      return GeoFixEntryAdto.fromEntries(entries);
    }
  }

  public static class AnnotationResourceSpecAdto
  {
    /** Media group to create the annotation in */
    public String mgroupid;

    /** Optional id of an annotation to delete once the new one is created */
    public Long replacesId;

    /** Configuration of the annotation to create */
    public String annotationConfig;
  }

  public static class AnnotationResourceAdto
  {
    long id;

    public AnnotationResourceAdto(long id)
    {
      this.id = id;
    }
  }

  /**
   * All three checks run before the media group is touched; replacesId is optional. The new
   * annotation is created before the old one is deleted, so if creation throws, the annotation to
   * be replaced is left in place. No clip is built here.
   */
  @POST
  @Path("temporaryAnnotations")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public AnnotationResourceAdto createAnnotation(AnnotationResourceSpecAdto data)
  {
    if (data == null)
      throw noData();

    if (data.annotationConfig == null)
      throw badRequest("No annotationConfig");

    if (data.mgroupid == null)
      throw badRequest("No mgroupid");

    try (MediaGroupBatch mediaBatch = getMediaGroup(data.mgroupid).createBatch(false, getResponseMediaCookieTarget()))
    {
      long annotationId = mediaBatch.createAnnotation(data.annotationConfig);
      if (data.replacesId != null)
        mediaBatch.deleteAnnotation(data.replacesId);
      return new AnnotationResourceAdto(annotationId);
    }
  }

  /**
   * Adds the media group id to the base subscription request.
   */
  public static class ThumbnailSubscriptionRequestAdto extends CreateSubscriptionRequestAdto
  {
    public String mgroupid;
  }

  /** Subscription for thumbnail and status updates of this clip */
  @POST
  @Path("thumbnail/subscribe")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public CreateSubscriptionResponseAdto subscribe(ThumbnailSubscriptionRequestAdto data)
  {
    // The feed controller is resolved before the clip is built. The subscription keeps the media
    // group and the clip, and its id is returned so the client can match feed events.
    if (data == null)
      throw noData();

    FeedController controller = getFeedController(data.feedId);
    PlayableClip clip = createPlayableClip(PlayAction.THUMBNAIL_SUBSCRIBE, false);
    PlayableResourceSubscription subscription = new PlayableResourceSubscription(controller, getMediaGroup(data.mgroupid), clip);
    controller.addSubscription(subscription);
    return new CreateSubscriptionResponseAdto(subscription.getId());
  }

  /**
   * Requires the assisted redaction licence feature, or answers 401 with errorNoLicence. The job
   * covers the files required to play the clip, between clip start and end, on the start video's
   * device. It is owned by the audit session's user and tied to the incident named in the body,
   * which is only checked to exist.
   */
  @POST
  @Path("analyse")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public ComputerAnalysisAdto analyse(CreateComputerAnalysisAdto data)
  {
    if (!PssOptionalFeature.hasAssistedRedaction())
      throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.ASSISTED_REDACTION);

    PlayableClip clip = createPlayableClip(PlayAction.COMPUTER_ANALYSIS, false);
    // The analysis uses the device of the clip's start video
    Device device = clip.getBuffer().getClipStartVideo().getDevice();

    Incident incident;
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
    {
      // Read in its own read-only context, which closes before the job is created.
      incident = ctxt.db.incidents.get(data.incidentId);
      if (incident == null)
        throw badRequest("Invalid incident");
    }

    ComputerAnalysisJob job = getLogic().computerAnalysisLogic().createAnalysisJob(device, clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.REQUIRED_FOR_PLAY),
                                                                                   clip.getBuffer().getClipStart(), clip.getBuffer().getClipEnd(),
                                                                                   data.analysisType, getAuditSession().getPssUser(), incident);
    // The job returned by addAnalysisJob replaces the local one, so the response describes the
    // stored job.
    job = getLogic().computerAnalysisLogic().addAnalysisJob(job, getAuditSession());
    return new ComputerAnalysisAdto(job, new ComputerAnalysisAllowedActions(job, getVisit()).asString(), false,
                                    getLogic().computerAnalysisLogic().getTypeNameForAnalysisType(job.getType()));
  }

  /**
   * Lists jobs for the clip's parent incident, time range and files, excluding cancelled, deleted
   * and failed ones. Without a parent incident it returns an empty list before opening any
   * context. Unlike analyse, each entry carries no allowed actions and a true flag.
   */
  @GET @Path("analyses")
  @HideInWadl @Hidden
  @PssPermissionRequired
  public List<ComputerAnalysisAdto> getAnalyses()
  {
    if (!PssOptionalFeature.hasAssistedRedaction())
      throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.ASSISTED_REDACTION);

    PlayableClip clip = createPlayableClip(PlayAction.COMPUTER_ANALYSIS_FETCH, false);
    Long incidentId = clip.getParentIncidentId();
    if (incidentId == null)
      return List.of();

    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
    {
      Incident incident = ctxt.db.incidents.get(incidentId);
      if (incident == null)
        throw badRequest("Invalid incident");

      // EnumSet.of returns a mutable set, so the conditional add below works; person tracking is
      // always included, and the second type only when the init settings enable it.
      Set<ComputerAnalysisJob.AnalysisType> types = EnumSet.of(ComputerAnalysisJob.AnalysisType.PERSON_TRACKING);
      if (getLogic().getInitSettings().isVulcanEnabled())
        types.add(ComputerAnalysisJob.AnalysisType.VULCAN_TRACKING);

      // complementOf keeps every state of the enum except the three listed.
      Set<ComputerAnalysisJob.AnalysisState> states = EnumSet.complementOf(EnumSet.of(ComputerAnalysisJob.AnalysisState.CANCELLED,
                                                                                      ComputerAnalysisJob.AnalysisState.DELETED,
                                                                                      ComputerAnalysisJob.AnalysisState.FAILED));

      List<ComputerAnalysisJob> jobs = ctxt.db.computerAnalysis.findForClip(incident, clip.getBuffer().getClipStart(),
                                                                            clip.getBuffer().getClipEnd(),
                                                                            clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP),
                                                                            types, states, 4);

      HashMap<ComputerAnalysisJob.AnalysisType, String> typeNames = getLogic().computerAnalysisLogic().getTypeNamesForAnalysisTypes();
      return jobs.stream().map(job -> new ComputerAnalysisAdto(job, null, true, typeNames.get(job.getType()))).toList();
    }
  }

  /** Feed subscription that sends the clip's thumbnail and status once,
   * and again after a video of the clip changes its status */
  private static class PlayableResourceSubscription extends FeedLogicSubscription implements PssServerListener.VideoListener
  {
    /**
     * Media group from which createEvent takes thumbnails.
     */
    private final MediaGroup mediaSource;
    private final PlayableClip playableClip;
    /**
     * The last event handed to the feed; null means an event is due. createEvent fills it and
     * videoFileUpdated clears it.
     */
    private ThumbnailUpdateEventAdto lastEvent;

    public PlayableResourceSubscription(FeedController feed, MediaGroup mediaSource, PlayableClip playableClip)
    {
      super(feed);
      this.mediaSource = mediaSource;
      this.playableClip = playableClip;
    }

    /**
     * Returns an event only while lastEvent is null, so later polls return null until
     * videoFileUpdated resets it. Both methods synchronize on the subscription, so building an
     * event cannot interleave with a video update. The thumbnail is fetched only when the clip
     * allows thumbnails; otherwise the event carries status alone.
     */
    @Override
    public FeedEventAdto createEvent()
    {
      LOG.trace("PlayableResourceSubscription.createEvent(); sentInitial:%s", lastEvent != null);
      synchronized (this)
      {
        if (lastEvent == null)
        {
          lastEvent = new ThumbnailUpdateEventAdto(playableClip.isLocal(), playableClip.isRestricted(), playableClip.getAllowedActions());
          // Collects the media cookies set up by the batch, and travels with the event.
          MediaCookieEventSetup cookieSetup = new MediaCookieEventSetup();

          if (playableClip.canThumbnail())
          {
            try (MediaGroupBatch mediaBatch = mediaSource.createBatch(false, cookieSetup))
            {
              lastEvent.thumbnail = mediaBatch.getThumbnail(playableClip.getBuffer(), ThumbnailMode.SINGLE, 0, null);
            }
          }
          return new FeedEventAdto.Thumbnail(lastEvent, cookieSetup);
        }
        else
          return null;
      }
    }

    /**
     * A deletion goes through the same path as an update.
     */
    @Override
    public void videoFileDeleted(VideoFile videoFile)
    {
      videoFileUpdated(videoFile);
    }

    /**
     * Acts only when replaceVideo returns true and an event has already been sent. It then
     * compares local, restricted and allowed actions with the values last sent. On any difference
     * it clears lastEvent and triggers the feed, so createEvent builds a fresh one. Before the
     * first event nothing is triggered, since that pending event will carry the current state.
     */
    @Override
    public void videoFileUpdated(VideoFile videoFile)
    {
      synchronized (this)
      {
        if (playableClip.replaceVideo(videoFile))
        {
          if (lastEvent != null &&
              (lastEvent.isLocal != playableClip.isLocal() ||
               lastEvent.isRestricted != playableClip.isRestricted() ||
               !lastEvent.allowedActions.equals(playableClip.getAllowedActions())))
          {
            lastEvent = null;
            triggerEvent();
          }
        }
      }
    }

    /**
     * Playback enabling does not change what this subscription sends.
     */
    @Override
    public void videoFilePlaybackEnabled(VideoFile videoFile, PssVisit visit) {}
  }

  /**
   * Steps in order: ask the subclass for clip info without start or end times, optionally swap the
   * buffer for the recording's files, and build the PlayableClip. Its play flag is set for PLAY
   * and COMPUTER_ANALYSIS, and its thumbnail flag for THUMBNAIL and THUMBNAIL_SUBSCRIBE. Then the
   * extend mode is applied and checkStatus is run. Everything happens in one read-only context
   * that closes on return.
   */
  protected PlayableClip createPlayableClip(PlayAction action, boolean unredact)
  {
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
    {
      PlaybackClipInfo clipInfo = getPlaybackClipInfo(action, unredact, null, null);
      if (clipInfo == null || clipInfo.savedClip == null)
        throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Playable clip was empty").build());
      VideoFileClipBuffer clipBuffer = clipInfo.savedClip;

      // Extension and clipping then work on the recording's files, narrowed to newFileIds when
      // given.
      if (clipInfo.extendMode != ExtendMode.NONE)
      {
        clipBuffer = getExtendedClipBuffer(ctxt, clipBuffer, clipInfo.newFileIds);
      }
      PlayableClip playableClip = new PlayableClip(clipBuffer, getVisit(), clipInfo.parentIncidentId,
                                                   action == PlayAction.PLAY || action == PlayAction.COMPUTER_ANALYSIS,
                                                   action == PlayAction.THUMBNAIL || action == PlayAction.THUMBNAIL_SUBSCRIBE,
                                                   clipInfo.requireAddToClipPermission);
      // NONE has no case and leaves the extents as saved.
      switch (clipInfo.extendMode)
      {
        case PRERECORD:
        {
          playableClip.extendBackToPrerecord(action.requiresPlayableVideos());
          playableClip.useDefaultPlaybackOffset(true);
          break;
        }
        case FULL:
        {
          playableClip.extendAsFarAsPossible(action.requiresPlayableVideos());
          // After the full extension any requested start is cleared.
          playableClip.setRequestedStart(null);
          break;
        }
        case CLIP:
        {
          // Only the new start and end are given. A false result aborts with 500 before
          // checkStatus runs.
          if (!playableClip.changeExtents(clipInfo.newStartTime, null, clipInfo.newEndTime, null))
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to clip to requested start/end").build());
          break;
        }
      }
      //Throw right away if we can't authorize/create the clip
      playableClip.checkStatus();

      playableClip.setWatermarkOptional(clipInfo.watermarkOptional);
      return playableClip;
    }
  }

  /**
   * Returns the buffer unchanged when it has no start video, the start video has no recording
   * identifier, or the query finds no files. Otherwise it replaces the files with the unjoined
   * files of the same recording, filtered to restrictToFileIds when that is given. For example,
   * recording files 5, 6 and 7 with restriction [6, 7] keep 6 and 7.
   */
  private VideoFileClipBuffer getExtendedClipBuffer(PssHibernateThreadContext ctxt, VideoFileClipBuffer clipBuffer, Collection<Long> restrictToFileIds)
  {
    if (clipBuffer.getClipStartVideo() != null && clipBuffer.getClipStartVideo().hasRecordingIdentifier())
    {
      List<VideoFile> recordingVideoFiles = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(clipBuffer.getClipStartVideo(), null, false);
      if (!recordingVideoFiles.isEmpty())
      {
        if (restrictToFileIds != null)
        {
          //Keep only the requested files of the recording
          CollectionUtil.filter(recordingVideoFiles, file -> restrictToFileIds.contains(file.getId()) ? file : null);
        }

        // safeReplaceFiles returns the buffer that is used from here on, and the device loop below
        // runs over its files.
        clipBuffer = clipBuffer.safeReplaceFiles(recordingVideoFiles);

        //Initialize the devices of the extended clip files while the session is open
        for (VideoFileClipBuffer.ClipBufferFile cbf : clipBuffer.getClipFiles())
        {
          // Hibernate.initialize loads a lazy association while the session is still open. analyse
          // reads the start video's device after createPlayableClip's context has closed.
          Hibernate.initialize(cbf.getVideoFile().getDevice());
        }
      }
    }

    return clipBuffer;
  }
}
