/*
 * REST endpoints for a video edge NVR, reached under /venvr/v1 with digest authentication and the
 * VIDEO_EDGE_NVR permission. The NVR reads system info and the device list, then posts to
 * list_media, which long-polls for new media records. It then fetches each record's metadata and
 * content by record id, and finally acknowledges the transfer. In list_media, a listener
 * registered with the NVR logic, the request's own first query and a 60 second timeout handler
 * race to answer a single suspended response. A shared AtomicBoolean lets exactly one of them
 * resume it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeMediaListener;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrAcknowledgmentAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrDeviceInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrDeviceWrapperAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrMediaInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrMediaInputAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrMediaWrapperAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrSystemInfoAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.CompletionCallback;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Controller;

@Controller
@Path("/venvr/v1")
@PssPermissionRequired(type = ApiAuthType.DIGEST, value = PssPermission.VIDEO_EDGE_NVR)
public class VideoEdgeNvrResource extends PssRootResource {

  private static final Log LOG = Log.makeLog();
  /**
   * Passed as prefixes into each media info entry, so the NVR can build the metadata and media
   * URLs for a record id.
   */
  private static final String METADATA_URL = "/api/venvr/v1/metadata/";
  private static final String MEDIA_URL = "/api/venvr/v1/media/";

  @GET
  @Path("/list_info")
  public VideoEdgeNvrSystemInfoAdto getDeviceInfo() {
    LOG.info("Starting Nvr List Info");
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      Basestation basestation = ctxt.db.basestation.getLocal();
      // Dashes are stripped from the local basestation UUID, so "ab-cd" is reported as "abcd".
      String basestationUuid = StringUtil.replace(Basestation.LOCAL.getUuid(), "-", "");
      return new VideoEdgeNvrSystemInfoAdto(basestationUuid, "VideoManager", basestation.getVersion().toString());
    }
  }

  @GET
  @Path("/list_devices")
  public VideoEdgeNvrDeviceWrapperAdto getDeviceList(@QueryParam("nvrid") String nvrid) {
    LOG.info("Starting Nvr List Devices");
    // The nvrid is only checked for presence; the list that follows holds every device from device
    // logic, whatever the nvrid.
    if (StringUtil.isEmpty(nvrid)) {
      throw badRequest("Invalid nvr id");
    }

    VideoEdgeNvrDeviceWrapperAdto deviceWrapper = new VideoEdgeNvrDeviceWrapperAdto();
    List<VideoEdgeNvrDeviceInfoAdto> deviceInfos = new ArrayList<>();
    for (DeviceController deviceController : getLogic().deviceLogic().getAllDevices()) {
      VideoEdgeNvrDeviceInfoAdto deviceInfo = new VideoEdgeNvrDeviceInfoAdto();
      deviceInfo.ID = deviceController.getDid();
      deviceInfo.model = deviceController.getAuditDeviceType().toString();
      deviceInfo.name = deviceController.getDisplayId();
      deviceInfos.add(deviceInfo);
    }
    deviceWrapper.devices = deviceInfos;
    return deviceWrapper;
  }

  @POST
  @Path("/list_media")
  public void getMediaList(@Suspended final AsyncResponse async, @QueryParam("nvrid") String nvrid,
      VideoEdgeNvrMediaInputAdto inputAdto) {
    LOG.info("Starting Nvr List Media");
    if (StringUtil.isEmpty(nvrid)) {
      throw badRequest("Invalid nvr id");
    }
    // If neither the first query nor the listener finds media within 60 seconds, the timeout
    // handler answers with an empty list.
    async.setTimeout(60, TimeUnit.SECONDS);
    Logic logic = getLogic();
    // An async task will run in background and watch for new media files.
    // Atomic boolean used to ensure only one of the 3 possibilities ever results in one response (async.resume)
    AtomicBoolean responded = new AtomicBoolean();

    // This callback will be called when new media files are created
    VideoEdgeMediaListener runAsync = () -> {
      // Returning true tells the NVR logic to drop this listener.
      if (responded.get()) {
        // Response has already been sent, remove the listener
        return true;
      }
      // Returning false below keeps the listener registered, so it runs again when the next media
      // files are created.
      List<VideoEdgeNvrMediaInfoAdto> mediaInfos = this.createResponse(nvrid, inputAdto, logic);
      if (!mediaInfos.isEmpty()) {
        // compareAndExchange returns the previous value, so false means this caller won the swap
        // and is the only one allowed to resume.
        if (!responded.compareAndExchange(false, true)) {
          async.resume(new VideoEdgeNvrMediaWrapperAdto(mediaInfos));
        }
        return true;
      }
      return false;
    };
    // The listener is registered before the first query, so media that appears while that query
    // runs still triggers a response.
    getLogic().videoEdgeNvrLogic().addListener(runAsync);
    List<VideoEdgeNvrMediaInfoAdto> response = this.createResponse(nvrid, inputAdto, getLogic());
    async.setTimeoutHandler(asyncResponse -> {
      if (!responded.compareAndExchange(false, true)) {
        async.resume(new VideoEdgeNvrMediaWrapperAdto(new ArrayList<>()));
      }
    });
    // Whichever path resumes, and also on failure or timeout, completion removes the listener so
    // it does not outlive the request.
    async.register((CompletionCallback) throwable ->
        logic.videoEdgeNvrLogic().removeListener(runAsync));
    // With no media yet, the method returns while the response stays suspended, waiting for the
    // listener or the timeout.
    if (!response.isEmpty()) {
      if (!responded.compareAndExchange(false, true)) {
        logic.videoEdgeNvrLogic().removeListener(runAsync);
        async.resume(new VideoEdgeNvrMediaWrapperAdto(response));
      }
    }
  }

  private List<VideoEdgeNvrMediaInfoAdto> createResponse(String nvrid, VideoEdgeNvrMediaInputAdto inputAdto,
      Logic logic) {
    List<VideoEdgeNvrMediaInfoAdto> response = new ArrayList<>();
    List<Device> devices = null;
    // With no devices in the request, devices stays null and is passed on as null.
    if (inputAdto.devices != null && !inputAdto.devices.isEmpty()) {
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
        devices = ctxt.db.devices.findAllByDid(inputAdto.devices);
      }
    }
    List<VideoEdgeNvrFile> nvrFiles = logic.videoEdgeNvrLogic()
        .createNvrFilesForNewVideos(nvrid, devices, inputAdto.start, inputAdto.end, logic);
    if (!nvrFiles.isEmpty()) {
      for (VideoEdgeNvrFile nvrFile : nvrFiles) {
        // Each file gets its own short read-only context to load its device.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
          Device device = ctxt.db.devices.get(nvrFile.getVideoFile().getDevice());
          response.add(new VideoEdgeNvrMediaInfoAdto(nvrFile.getId(), METADATA_URL, MEDIA_URL, nvrFile
              .getSequenceNumber(), nvrFile.getVideoFile(), device));
        }
      }
    }
    return response;
  }

  @GET
  @Path("/metadata/{videoEdgeFileId}")
  public VideoEdgeNvrMetadataAdto getMetadata(@PathParam("videoEdgeFileId") Long videoEdgeFileId)
      throws WebserverException {
    LOG.info("Starting retrieve metadata");
    if (videoEdgeFileId == null) {
      throw badRequest("Invalid nvr file id");
    }
    VideoEdgeNvrMetadataAdto response = new VideoEdgeNvrMetadataAdto();
    // A writable context is used and committed, unlike the read-only contexts used for listing.
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      VideoEdgeNvrFile nvrFile = ctxt.db.videoEdgeNvrFiles.get(videoEdgeFileId.longValue());
      if (nvrFile == null) {
        throw badRequest("Invalid nvr file id");
      }
      VideoFile video = nvrFile.getVideoFile();
      Digest digest = getVideoDigest(video);
      // A video without a SHA-256 digest recorded at download has no signature to offer, so the
      // request is rejected.
      if (digest == null) {
        throw new WebApplicationException(Response.Status.BAD_REQUEST);
      }
      response.deviceID = video.getDevice().getLongId();
      // Backslashes and single and double quotes are stripped from the username, so o'neil becomes
      // oneil.
      response.wearerID = video.getOperator() != null ?
          video.getOperator().getUsername().replaceAll("[\\\\'\"]", "") : "Unknown";
      // Milliseconds become seconds with three decimals, so 1700000000123 ms gives 1700000000.123.
      response.starttime = new BigDecimal(video.getStartTimeStamp().getTime() / 1000d).setScale(3, RoundingMode.HALF_UP);
      response.endtime = new BigDecimal(video.getEndTimeStamp().getTime() / 1000d).setScale(3, RoundingMode.HALF_UP);
      // The offset is the server's current one, not the offset in effect when the video was
      // recorded.
      response.timezone = formatTimezoneOffset(ZonedDateTime.now().getOffset().getTotalSeconds());
      // The raw digest bytes are sent as lowercase hex.
      response.signature = new String(Hex.encodeHex(digest.digest));
      response.signature_algorithm = "SHA256";
      ctxt.commit();
    }
    return response;
  }

  private Digest getVideoDigest(VideoFile videoFile) {
    // Only a SHA-256 digest created at download is accepted; any other digest type or creation
    // point counts as missing.
    Digest digest = videoFile.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
    if (digest == null) {
      LOG.error("Failed to retrieve Video digest for urn " + videoFile.getUrn());
      return null;
    }
    return digest;
  }

  @GET
  @Path("/media/{videoEdgeFileId}")
  public Response getMedia(@PathParam("videoEdgeFileId") Long videoEdgeFileId) {
    LOG.info("Starting retrieve media for id : " + videoEdgeFileId);
    if (videoEdgeFileId == null) {
      throw badRequest("Invalid nvr file id");
    }
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      VideoEdgeNvrFile nvrFile = ctxt.db.videoEdgeNvrFiles.get(videoEdgeFileId.longValue());
      if (nvrFile == null) {
        throw badRequest("Invalid nvr file id");
      }
      VideoFile videoFile = nvrFile.getVideoFile();
      // The streaming output is built inside the context, and the audit entry is written only
      // after the commit.
      StreamingOutput file = PlayableResource.getStreamingOutputForFileSpaceObject(getLogic(), videoFile, false);
      ctxt.commit();
      getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(videoFile),
          AuditTemplateType.FOOTAGE_DOWNLOAD_FOR_NVR);
      return Response.ok()
          .type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
          .header("Content-Disposition", "attachment; filename=" + videoFile.getName())
          .entity(file)
          .build();
    }
  }

  @POST
  @Path("/acknowledge_transfer")
  public void getAcknowledgment(@QueryParam("nvrid") String nvrid, VideoEdgeNvrAcknowledgmentAdto adto) {
    LOG.info("Start Acknowledge Transfer");
    if (StringUtil.isEmpty(nvrid)) {
      throw badRequest("Invalid nvr id");
    }
    if (adto == null) {
      throw badRequest("Invalid acknowledgement request");
    }
    VideoEdgeNvr nvr;
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      // The read-only context closes before acknowledgeTransfer runs, so the lookup and the
      // acknowledgement happen separately.
      nvr = ctxt.db.videoEdgeNvrs.findByNvrId(nvrid);
    }
    if (nvr != null) {
      getLogic().videoEdgeNvrLogic().acknowledgeTransfer(nvr, adto);
    } else {
      throw badRequest("Invalid nvr id");
    }
  }

  /**
   * Formats an offset in seconds as a sign and four digits. For -19800, toHours gives -5 and
   * toMinutes % 60 gives -30; after abs and the sign check this yields "-0530".
   */
  public String formatTimezoneOffset(int secondsOffset) {
    if (secondsOffset == 0)
      return "+0000";
    Duration dur = Duration.ofSeconds(secondsOffset);
    long hours = Math.abs(dur.toHours());
    long minutes = Math.abs(dur.toMinutes() % 60L);
    String operator = "+";
    if (secondsOffset < 0) {
      operator = "-";
    }
    return String.format("%s%02d%02d", operator, hours, minutes);
  }

}
