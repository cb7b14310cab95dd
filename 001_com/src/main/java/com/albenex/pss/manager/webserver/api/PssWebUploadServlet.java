/*
 * Accepts HTTP PUT uploads, plus a few GET and OPTIONS probes, and routes each request by its
 * first path segment to a handler. An optional leading segment that starts with 'w' is skipped
 * first, and the handler is chosen by the target name, the number of parameters after it, and the
 * address functions allowed for the request. Whole attachments pass ownership, size and space
 * checks before writeAttachment streams the body into an exclusively held file store file. Chunked
 * uploads write each chunk to its own file with an MD5 check; once the upload file reports
 * completion, the chunks are read back as one stream into the parent attachment and checked
 * against a SHA-256 checksum. Device images are then parsed, either inline with a JSON reply or on
 * the servlet's executor with results pushed to a feed subscription, while video, metadata and
 * agent streams are handed to logic components.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.chunked.UploadStatus;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.attachment.AttachmentChunk;
import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentInputStream;
import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentUploadFile;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDownloadStreamManager;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileWithMetadata;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.HelpFileAttachmentAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeResourceAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NullOutputStream;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.JettyServletUtil;

/**
 * Constructed for both the WEB and DEVICE address functions; doPut then narrows what each request
 * may reach by the functions allowed for that request. The servlet's own mutable fields are the
 * blackhole counter and the executor, and both are shared by all requests.
 */
public class PssWebUploadServlet extends PssHttpServlet {
    /**
     * PATH and the two agent paths are public so other code can build upload URLs; doPut itself
     * works only from getPathInfo, relative to the servlet mapping.
     */
    public static final String PATH = "/api-upload/";
    public static final String AGENT_PATH = "/api-upload/agent/";
    public static final String AGENT_ASYNC_PATH = "/api-upload/agent-async/";
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 1L;
    /**
     * HTTP 507 Insufficient Storage, sent when reserving space fails with FilesystemFull;
     * HttpServletResponse has no constant for it.
     */
    private static final int SC_INSUFFICIENT_STORAGE = 507;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. This bounds the Content-Length a blackhole request
     * may declare, and BLACK_HOLE_MAX_DESC must be kept in step with it.
     */
    private static final long BLACK_HOLE_MAX_BYTES = 100 * 1024 * 1024;
    private static final String BLACK_HOLE_MAX_DESC = "100MiB";
    /**
     * A third concurrent blackhole request pushes blackholeCount to 3 and is turned away with 400.
     */
    private static final int BLACK_HOLE_MAX_CONCURRENT = 2;
    /**
     * Optional video upload header carrying "latitude,longitude", for example "51.5,-0.12", parsed
     * in putVideoFile.
     */
    private static final String HEADER_LOCATION = "X-Location";
    /**
     * Only the presence of this header matters; doPutAgentAsyncUpload passes presence as a boolean
     * to the download request registry.
     */
    public static final String HEADER_GRID_REDIRECT = "X-VideoManager-Grid-Redirect";
    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    /**
     * Counts blackhole requests currently copying data. It is incremented before the limit check
     * and decremented on rejection or in the finally block, so it returns to its prior value on
     * every exit path.
     */
    private AtomicInteger blackholeCount = new AtomicInteger();

    /**
     * Runs the device image parse tasks queued by handleDeviceAttachmentAsync, off the request
     * thread; it is stopped in destroy.
     */
    private ExecutorService executor;

    public PssWebUploadServlet() {
        super(WebServerConfig.AddressFunction.WEB, WebServerConfig.AddressFunction.DEVICE);
        executor = ThreadUtil.newZeroOrOneThreadExecutor("web-upload-servlet", 0, 500);
    }

    /**
     * shutdownNow interrupts a running parse task and discards queued ones, so their subscriptions
     * may never receive an imageAttachmentUpdated call.
     */
    @Override
    public void destroy() {
        super.destroy();
        executor.shutdownNow();
    }

    /**
     * "/agent-async/verify-upload" answers with the grid node name plus cross-origin headers.
     * "/throw" raises an IOException for the container to handle, and any other path gets no body
     * or status set here.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        if (StringUtil.areEqual(path, "/agent-async/verify-upload")) {
            addCrossOriginHeaders(req, resp);
            sendResponse(resp, 200, getLogic().gridLogic().getNodeName());
        } else if (StringUtil.areEqual(path, "/throw")) {
            throw new IOException("throw");
        }
    }

    /**
     * Cross-origin headers are added before super.doOptions, which writes the Allow header and
     * completes the preflight response.
     */
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        if (StringUtil.areEqual(path, "/agent-async/verify-upload")) {
            addCrossOriginHeaders(req, resp);
        }
        super.doOptions(req, resp);
    }

    /**
     * Splitting "/chunk/F1/C1/attachment/42" gives ["", "chunk", "F1", "C1", "attachment", "42"],
     * so target is "chunk" and pos is 2. String.split drops trailing empty strings, so
     * "/blackhole/" gives ["", "blackhole"] and pathParamCount is 0.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        LOG.info("Upload PUT: %s", path);
        if (path != null) {
            String[] pathElements = path.split("/");
            // The empty first element confirms the path began with '/', and length > 1 guarantees
            // at least one target segment.
            if (pathElements != null && pathElements.length > 1 && pathElements[0].length() == 0) {
                int pos = 1;
                String target = pathElements[pos++].toLowerCase();

                // ignore any routing info
                if (isWorkerDesignator(target)) {
                    target = pathElements[pos++].toLowerCase();
                }

                Set<WebServerConfig.AddressFunction> allowedFunctions = PssWebUtil.getAllowedFunctions(req);

                // any number of parameters after this
                int pathParamCount = pathElements.length - pos;

                // WEB-only targets. Each branch returns after its handler, so at most one handler
                // runs per request.
                if (allowedFunctions.contains(WebServerConfig.AddressFunction.WEB)) {
                    if (target.equals("chunk")) {
                        doPutChunk(pathElements, pos, req, resp);
                        return;
                    } else if (pathParamCount == 1 && target.equals("video")) {
                        doPutVideo(pathElements[pos], req, resp);
                        return;
                    } else if (pathParamCount == 1 && target.equals("attachment")) {
                        doPutIncidentAttachment(pathElements[pos], req, resp);
                        return;
                    } else if (pathParamCount == 1 && target.equals("device-image-attachment")) {
                        doPutDeviceImageAttachment(pathElements[pos], req, resp, false);
                        return;
                    } else if (pathParamCount == 1 && target.equals("device-image-attachment-async")) {
                        doPutDeviceImageAttachment(pathElements[pos], req, resp, true);
                        return;
                    } else if (pathParamCount == 2 && target.equals("device-metadata")) {
                        doPutDeviceMetadata(pathElements[pos], pathElements[pos + 1], req, resp);
                        return;
                    } else if (pathParamCount == 1 && target.equals("theme-resource-attachment")) {
                        doPutThemeResourceAttachment(pathElements[pos], req, resp);
                        return;
                    } else if (pathParamCount == 1 && target.equals("help-file-attachment")) {
                        doPutHelpFileAttachment(pathElements[pos], req, resp);
                        return;
                    }
                }

                // Only "agent" is gated on the DEVICE function. The later branches belong to the
                // same else-if chain and test just the target and parameter count.
                if (allowedFunctions.contains(WebServerConfig.AddressFunction.DEVICE) && pathParamCount == 1 && target.equals("agent")) {
                    doPutAgentUpload(pathElements[pos], req, resp);
                    return;

                } else if (pathParamCount == 1 && target.equals("agent-async")) {
                    doPutAgentAsyncUpload(pathElements[pos], req, resp);
                    return;

                } else if (pathParamCount == 0 && target.equals("async-cancel") && (OsUtil.RUNNING_IN_JUNIT)) {
                    doAsyncCancelUpload(req, resp);
                    return;

                } else if (pathParamCount == 0 && target.equals("blackhole")) {
                    doPutIntoBlackhole(req, resp);
                    return;
                }
            }
        }
        // Reached for a null path, an unmatched target, a wrong parameter count, or a target whose
        // address function is not allowed.
        resp.setStatus(404);
    }

    /**
     * Expects path elements fileId, chunkId, then a target and its parameter, starting at pos. The
     * upload file and chunk must already be registered with attachmentUploadLogic, and the chunk
     * must be Queued or Failed; a Failed chunk may be retried.
     */
    private void doPutChunk(String[] pathElements, int pos, HttpServletRequest req, HttpServletResponse resp) {
        try {
            // The header is required before anything else because doUploadAttachmentChunk compares
            // it with the MD5 of the bytes written.
            if (StringUtil.isEmpty(req.getHeader("Content-MD5"))) {
                LOG.warn("Missing Content-MD5 header for chunk upload");
                sendResponse(resp, 400, "Missing content checksum");
                return;
            }

            // With pos 2 and six elements ("", "chunk", F1, C1, attachment, 42), 6 >= 2 + 4
            // passes. Dropping the trailing id leaves five elements, which gets 400.
            if (pathElements.length < pos + 4) {
                LOG.warn("Not enough parameters for chunk upload");
                sendResponse(resp, 400, "Not enough parameters for chunk upload");
                return;
            }

            String fileId = pathElements[pos++];
            String chunkId = pathElements[pos++];

            ChunkedAttachmentUploadFile file = getLogic().attachmentUploadLogic().getFile(fileId);
            if (file == null) {
                LOG.warn("File not found for chunk upload: %s", fileId);
                sendResponse(resp, 404, "File not found");
                return;
            }

            AttachmentChunk chunk = file.getChunk(chunkId);
            if (chunk == null) {
                LOG.warn("Chunk not found for chunk upload: %s", chunkId);
                sendResponse(resp, 404, "Chunk not found");
                return;
            }

            // A Complete chunk is rejected before the status check so a repeated upload gets its
            // own message.
            if (chunk.isComplete()) {
                LOG.warn("Chunk already uploaded: %s", chunkId);
                sendResponse(resp, 400, "Chunk already uploaded");
                return;
            }

            if (!(chunk.getStatus() == UploadStatus.Queued || chunk.getStatus() == UploadStatus.Failed)) {
                LOG.warn("Chunk at wrong status for upload: %s", chunk.getStatus());
                sendResponse(resp, 400, "Chunk at wrong status : " + chunk.getStatus());
                return;
            }

            // Marking the chunk InProgress before dispatch means a second concurrent PUT for the
            // same chunk fails the status check above. Each sub-handler moves the chunk to Failed
            // or Complete.
            chunk.setStatus(UploadStatus.InProgress);

            // After fileId and chunkId, pos points at the target. For ".../attachment/42", pos
            // becomes 5 and the single parameter is the parent attachment id "42".
            String target = pathElements[pos++].toLowerCase();
            int pathParamCount = pathElements.length - pos;

            if (pathParamCount == 1 && target.equals("device-image-attachment")) {
                doPutDeviceImageAttachmentChunk(pathElements[pos], req, resp, file, chunk);
                return;
            } else if (pathParamCount == 1 && target.equals("device-image-attachment-async")) {
                doPutDeviceImageAttachmentAsync(pathElements[pos], req, resp, file, chunk);
                return;
            } else if (pathParamCount == 1 && target.equals("attachment")) {
                doPutIncidentAttachmentChunk(pathElements[pos], req, resp, file, chunk);
                return;
            } else if (target.equals("video")
                    || target.equals("device-metadata")
                    || target.equals("theme-resource-attachment")
                    || target.equals("help-file-attachment")) {
                sendResponse(resp, 404, "Chunk upload not available");
            }

        } catch (Throwable e) {
            LOG.error(e, "Unexpected error uploading chunked attachment, fileId=%s, chunkId=%s", pathElements[pos - 2], pathElements[pos - 1]);
            sendResponse(resp, 500, "Error uploading chunked attachment : " + e.getMessage());
        }
    }

    /**
     * Validates the feed subscription headers first, and on failure marks the chunk Failed so it
     * can be retried. The subscription is told the image is UPLOADING before the chunk body is
     * read; when this chunk completes the file, the reassembled attachment is parsed
     * asynchronously and reported through that subscription.
     */
    private void doPutDeviceImageAttachmentAsync(String parentAttachmentId,
                                                 HttpServletRequest req,
                                                 HttpServletResponse resp,
                                                 ChunkedAttachmentUploadFile uploadFile,
                                                 AttachmentChunk chunk) {
        try {
            ASyncImageAttchmentValidation headers = validateAsyncImageAttachmentHeaders(req, resp);
            if (headers == null) {
                chunk.setStatus(UploadStatus.Failed);
                return;
            }

            LOG.info("Device image upload starting, subscription ID: %s, feed ID: %s", headers.subId(), headers.fc().getFeedId());

            headers.subscription().imageStatusUpdated(DeviceImagesResource.DeviceImageUploadStatus.UPLOADING);

            // A null result means doUploadAttachmentChunk has already sent an error response and
            // set the chunk to Failed.
            PutAttachmentHeader result = doUploadAttachmentChunk(parentAttachmentId, req, resp, uploadFile, chunk);
            if (result == null) {
                return;
            }

            // update() decides whether every chunk is now present. Only then is the whole
            // attachment rebuilt; otherwise a bare 200 acknowledges this one chunk.
            if (uploadFile.update()) {

                AttachedFile completedAttachment = reconstituteAttachment(req, resp, uploadFile, chunk, result);

                // reconstituteAttachment returns null on a checksum mismatch, and
                // handleDeviceAttachmentAsync then reports "No attachment" to the subscription.
                handleDeviceAttachmentAsync(parentAttachmentId, req, completedAttachment, headers.subscription());
            } else {
                sendResponse(resp, 200, null);
            }


        } catch (Throwable e) {
            LOG.error(e, "Error uploading chunked attachment, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
            sendResponse(resp, 500, "Error uploading chunked attachment");
        }
    }

    /**
     * Chunked counterpart of doPutIncidentAttachment. The chunk is stored, and when update()
     * reports the file complete, the chunks are rebuilt into the parent attachment and checked,
     * with no further processing.
     */
    private void doPutIncidentAttachmentChunk(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) {
        try {

            PutAttachmentHeader result = doUploadAttachmentChunk(parentAttachmentId, req, resp, uploadFile, chunk);
            if (result == null) {
                return;
            }

            if (uploadFile.update()) {
                reconstituteAttachment(req, resp, uploadFile, chunk, result);
            } else {
                sendResponse(resp, 200, null);
            }
        } catch (Throwable e) {
            LOG.error(e, "Error uploading chunked attachment, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
            sendResponse(resp, 500, "Error uploading chunked attachment");
        }

    }

    /**
     * Chunked counterpart of the synchronous device image upload. When the final chunk arrives,
     * the rebuilt attachment is parsed inline and the DeviceImageAdto or error is written to this
     * response.
     */
    private void doPutDeviceImageAttachmentChunk(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) {
        try {

            PutAttachmentHeader result = doUploadAttachmentChunk(parentAttachmentId, req, resp, uploadFile, chunk);
            if (result == null) {
                return;
            }

            if (uploadFile.update()) {

                AttachedFile completedAttachment = reconstituteAttachment(req, resp, uploadFile, chunk, result);

                handleDeviceAttachment(req, resp, completedAttachment);
            } else {
                sendResponse(resp, 200, null);
            }
        } catch (Throwable e) {
            LOG.error(e, "Error uploading chunked attachment, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
            sendResponse(resp, 500, "Error uploading chunked attachment");
        }
    }


    /**
     * Reconstitute the chunks into a complete attachment
     */
    private AttachedFile reconstituteAttachment(HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk, PutAttachmentHeader result) throws IOException {
        // ChunkedAttachmentInputStream supplies the chunks as one stream, which is written into
        // the parent attachment through the normal whole-attachment path. Ownership,
        // uploaded-flag, size and space checks therefore apply, using the declared total size of
        // the upload file rather than this request's Content-Length.
        try (ChunkedAttachmentInputStream inputStream = new ChunkedAttachmentInputStream(getLogic(), uploadFile)) {

            //  verify the digest of the reconstituted file
            StreamDigester digester = new StreamDigester("SHA-256");

            // The SHA-256 digester wraps the output stream, so the digest covers exactly the bytes
            // written to the parent file.
            AttachedFile completedAttachment = doPutAttachmentWithInputStream(result.file, req, uploadFile.getSize(), resp, inputStream, digester);
            if (completedAttachment != null) {
                // On a mismatch the stored file is deleted, the reservation released and the
                // uploaded flag cleared, so the same attachment id passes the already-uploaded
                // check on a fresh upload.
                if (!StringUtil.areEqualIgnoringCase(uploadFile.getChecksum(), digester.digest())) {
                    LOG.error("Attachment checksum mismatch for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
                    sendResponse(resp, 400, "Attachment checksum mismatch");
                    // The bad file is deleted and the upload undone, so the attachment can be sent
                    // again, and the chunks are cleaned up
                    try (ExclusiveFileStoreFile f = getLogic().getExclusiveFileStoreFile(completedAttachment)) {
                        f.deleteNow();
                    }
                    getLogic().unreserveSpaceForAttachment(completedAttachment);
                    completedAttachment.setUploaded(false);
                    getLogic().attachmentUploadLogic().cleanupChunkedFile(uploadFile);
                    return null;
                } else {
                    LOG.info("Checksum verified for attachment %s", completedAttachment.getIdentifier());
                }
            }

            // Chunk files are cleaned up on both outcomes once the parent write has been
            // attempted, including when completedAttachment is null.
            getLogic().attachmentUploadLogic().cleanupChunkedFile(uploadFile);
            return completedAttachment;
        }
    }

    /**
     * Writes the request body into the chunk's own AttachedFile while computing an MD5 digest,
     * then compares it with the Content-MD5 header ignoring case. On success the chunk is Complete
     * and the header result is returned for the later rebuild; every failure sets Failed and sends
     * the response before returning null.
     */
    private PutAttachmentHeader doUploadAttachmentChunk(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) throws IOException {
        // The visit, id and Content-Length checks use the parent attachment id from the path, so
        // result.file is the parent attachment, not the chunk.
        PutAttachmentHeader result = getAndVerifyPutAttachmentHeader(parentAttachmentId, req, resp);

        if (result == null) {
            chunk.setStatus(UploadStatus.Failed);
            return null;
        }

        AttachedFile file = chunk.getChunkAttachedFile();
        StreamDigester digester = new StreamDigester("MD5");

        chunk.setStatus(UploadStatus.InProgress);

        // isChunk true makes writeAttachment skip both the 200 response and space unreservation,
        // since this method and its callers still have responses to send and no space was reserved
        // for a chunk.
        file = writeAttachment(file, req, result.length(), resp, req.getInputStream(), getLogic(), file.getIdentifier(), true, digester);

        if (file == null) {
            chunk.setStatus(UploadStatus.Failed);
            sendResponse(resp, 500, "Error storing attachment");
            return null;
        }

        // verify the checksum
        if (!StringUtil.areEqualIgnoringCase(req.getHeader("Content-MD5"), digester.digest())) {
            chunk.setStatus(UploadStatus.Failed);
            LOG.error("Checksum mismatch for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
            sendResponse(resp, 400, "Chunk checksum mismatch");
            return null;
        } else {
            LOG.info("Checksum verified for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
        }

        // Complete is set only after both the write and the checksum succeed, so the Queued/Failed
        // check in doPutChunk rejects a re-upload of this chunk.
        chunk.setStatus(UploadStatus.Complete);
        return result;
    }

    /**
     * Any non-empty segment whose first character is 'w' counts, for example "w1" or "worker";
     * none of the upload targets starts with 'w'.
     */
    private boolean isWorkerDesignator(final String pathElement) {
        if (pathElement == null || pathElement.length() == 0)
            return false;
        return pathElement.charAt(0) == 'w';
    }

    /**
     * The permission check runs before id parsing, so an unauthorised caller gets 401 or 403 even
     * for a malformed id; a non-numeric id then gets 404.
     */
    private void doPutVideo(String videoIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!checkImportPermission(req, resp)) {
            return;
        }
        long videoId;
        try {
            videoId = Long.parseLong(videoIdStr);
        } catch (NumberFormatException e) {
            resp.sendError(404);
            return;
        }
        putVideoFile(videoId, req, resp);
    }

    /**
     * deviceId is matched against display ids and the first match is used. The body is imported
     * under fileName with no location, attributed to the visit's audit user.
     */
    private void doPutDeviceMetadata(String deviceId, String fileName, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!checkImportPermission(req, resp)) {
            return;
        }

        long length;

        // getContentLengthLong returns -1 when the length is unknown, for example with chunked
        // transfer encoding, and such uploads are refused.
        length = req.getContentLengthLong();

        if (length == -1) {
            sendResponse(resp, 400, "Uploads must specify Content-Length header");
            return;
        }

        Logic logic = getLogic();

        Device device;

        // The read-only context only finds the device and is closed before the import, so the
        // possibly long body copy does not run inside it.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            device = ctxt.db.devices.findByDisplayId(deviceId).stream().findFirst().orElse(null);
            if (device == null) {
                resp.sendError(404);
                return;
            }

        }

        try {
            DeviceController deviceController = logic.deviceLogic().findDeviceController(device);

            AuditUser user = getVisit(req).getAuditEntryUser();

            AuditSession session = AuditSession.from(user, req);

            // ImportFileUtil consumes the request stream. Success is judged solely by the returned
            // download reaching DownloadState.sDone; any other state reports its status text with
            // 500.
            DownloadImpl importFile = ImportFileUtil.importFile(
                    deviceController,
                    fileName,
                    length,
                    req.getInputStream(),
                    null,
                    session,
                    null);

            if (importFile.getState() != DownloadState.sDone) {
                sendResponse(resp, 500, importFile.getStatus().toString());
            } else {
                sendResponse(resp, 200, "Import complete");
            }

        } catch (FileStoreUnavailableException e) {
            sendResponse(resp, 500, "File space unavailable");
        } catch (InterruptedException e) {
            sendResponse(resp, 500, "Upload interrupted");
        }
    }

    /**
     * Puts the request into async mode with no timeout and hands the raw input stream to the agent
     * download stream manager keyed by uploadId. The request thread returns at once, and the
     * stream stays open until the manager runs the completion callback.
     */
    private void doPutAgentUpload(String uploadId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ExternalAgentDownloadStreamManager streamManager = getLogic().deviceLogic().getAgentDownloadStreamManager();

        // Under the servlet API, a timeout of zero or less disables the async timeout, so the
        // container never completes the request on its own.
        final AsyncContext async = req.startAsync();
        async.setTimeout(0L);


        // The callback drops the underlying connection before completing, so unread body bytes are
        // discarded with the connection instead of being drained.
        final ServletInputStream sis = req.getInputStream();

        // When the upload is finished with, drop the connection and complete the async request
        streamManager.handleUpload(uploadId, sis, new Runnable() {
            @Override
            public void run() {
                JettyServletUtil.nukeConnectionAssociatedWithServletRequestInputStream(sis);
                async.complete();
            }
        });
    }

    /**
     * Like doPutAgentUpload, but the stream is offered to the grid download request registry under
     * requestId. The boolean passed back to the callback decides whether the connection must be
     * dropped before the async request completes.
     */
    private void doPutAgentAsyncUpload(String requestId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final AsyncContext async = req.startAsync();
        async.setTimeout(0L);

        final ServletInputStream sis = req.getInputStream();

        // Drop the connection only if the stream was not read to the end
        getLogic()
                .gridLogic()
                .getDownloadRequestRegistry()
                .incomingStream(requestId, sis, true, req.getHeader(HEADER_GRID_REDIRECT) != null, ignore->{
                    // When the callback receives true, the stream was read to its end and the
                    // connection can be kept; otherwise it is dropped so leftover body bytes are
                    // not treated as a new request.
                    if (!ignore) {
                        JettyServletUtil.nukeConnectionAssociatedWithServletRequestInputStream(sis);
                    }
                    async.complete();
                });
    }

    /**
     * Test-only handler, reachable only when running under JUnit. It leaves the body unread and
     * cuts the connection from another thread, giving tests a way to provoke a cancelled upload.
     */
    private void doAsyncCancelUpload(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final AsyncContext async = req.startAsync();
        async.setTimeout(0L);

        // Setting a ReadListener switches the stream to non-blocking mode, so the container
        // delivers data to these no-op callbacks instead of any thread blocking on reads.
        final ServletInputStream sis = req.getInputStream();
        // Listener that ignores all read events
        sis.setReadListener(new ReadListener() {
            @Override
            public void onDataAvailable() {
            }

            @Override
            public void onAllDataRead() {
            }

            @Override
            public void onError(Throwable t) {
            }
        });

        // Drop the connection and complete the request on a separate thread
        getLogic().scheduleLongTask(() -> {
            // Runs about 1 ms later on a long-task thread, so the connection is dropped and the
            // request completed outside the request's own dispatch.
            JettyServletUtil.nukeConnectionAssociatedWithServletRequestInputStream(sis);
            async.complete();
        }, 1, TimeUnit.MILLISECONDS);
    }

    private void doPutIncidentAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPutAttachment(attachmentIdStr, req, resp);
    }

    /**
     * With async true, the feed subscription headers are validated before the body is read, and
     * the subscription is marked UPLOADING. Parsing is queued, and the only response on this
     * request is the one writeAttachment sends.
     */
    private void doPutDeviceImageAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp, boolean async) throws IOException {
        if (async) {
            ASyncImageAttchmentValidation headers = validateAsyncImageAttachmentHeaders(req, resp);
            if (headers == null)
                return;

            LOG.info("Device image upload starting, subscription ID: %s, feed ID: %s", headers.subId(), headers.fc().getFeedId());

            headers.subscription().imageStatusUpdated(DeviceImagesResource.DeviceImageUploadStatus.UPLOADING);
            // doPutAttachment may return null after sending an error; handleDeviceAttachmentAsync
            // then reports "No attachment" to the subscription.
            AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);
            handleDeviceAttachmentAsync(attachmentIdStr, req, attachment, headers.subscription());
        } else {
            AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);
            handleDeviceAttachment(req, resp, attachment);
        }
    }

    /**
     * Returns null once a response has already been sent. A missing or temporary visit gets 401.
     */
    private ASyncImageAttchmentValidation validateAsyncImageAttachmentHeaders(HttpServletRequest req, HttpServletResponse resp) {
        // Both X-Upload-Subscription-Id and X-Upload-Feed-Id must be present. The subscription id
        // must parse as an int, so "12" passes and "12a" gets 400.
        if (req.getHeader("X-Upload-Subscription-Id") != null && req.getHeader("X-Upload-Feed-Id") != null) {
            int subId;
            try {
                subId = Integer.parseInt(req.getHeader("X-Upload-Subscription-Id"));
            } catch (NumberFormatException ex) {
                sendResponse(resp, 400, "Non number subscription id");
                return null;
            }

            // Authorisation is checked after the id parse, so a bad id gets 400 even without a
            // visit.
            PssVisit visit = getVisit(req);
            if (visit != null && !visit.isTemporary()) {
                // The feed manager comes from the HTTP session, so the feed id must name a feed
                // opened in this same session.
                SessionFeedsManager feedManager = getLogic().feedsLogic().getManager(req.getSession());

                if (feedManager == null) {
                    sendResponse(resp, 400, "No feed manager");
                    return null;
                }

                FeedController fc = feedManager.getFeed(req.getHeader("X-Upload-Feed-Id"));
                if (fc == null) {
                    sendResponse(resp, 400, "No feed");
                    return null;
                }

                // The subscription must both exist and be a DeviceImageSubscription; a
                // subscription of another type is treated as missing.
                DeviceImagesResource.DeviceImageSubscription subscription = fc.findSubscription(subId, DeviceImagesResource.DeviceImageSubscription.class);
                if (subscription == null) {
                    sendResponse(resp, 400, "No subscription");
                    return null;
                }

                return new ASyncImageAttchmentValidation(subId, fc, subscription);
            }
            // Reached when there is no visit or the visit is temporary.
            sendResponse(resp, 401, null);
            return null;
        } else {
            sendResponse(resp, 400, "No subscription or feed id");
            return null;
        }
    }

    /**
     * Carries the parsed subscription id, feed controller and subscription from validation to the
     * upload handlers.
     */
    private record ASyncImageAttchmentValidation(int subId, FeedController fc, DeviceImagesResource.DeviceImageSubscription subscription) {
    }


    /**
     * Synchronous reply. When the attachment is null, a response was already sent upstream and
     * nothing more is written; otherwise the parse result becomes a JSON DeviceImageAdto or a
     * plain error message with the result's status code.
     */
    void handleDeviceAttachment(HttpServletRequest req, HttpServletResponse resp, AttachedFile attachment) throws IOException {
        if (attachment != null) {
            // getSession(true) creates a session if needed, because parsing stores attachment
            // metadata in the session.
            DeviceImageAttachmentUploadResult result = doPutDeviceImageAttachmentUpload(attachment, req.getSession(true));
            if (result.getSuccessDeviceImageAdto() != null) {
                sendAdtoResponse(resp, result.getStatusCode(), result.getSuccessDeviceImageAdto());
            } else {
                sendResponse(resp, result.getStatusCode(), result.getErrorMessage());
            }
        }
    }

    /**
     * Runs the parse on the executor and reports progress to the subscription: PROCESSING when the
     * task starts, then imageAttachmentUpdated with the result. A null attachment is reported at
     * once as a 400 result.
     */
    void handleDeviceAttachmentAsync(String attachmentIdStr, HttpServletRequest req, AttachedFile attachment, DeviceImagesResource.DeviceImageSubscription subscription) {
        if (attachment != null) {

            // The session is fetched on the request thread because the task runs after the request
            // has finished and must not touch the request object.
            HttpSession session = req.getSession(true);

            LOG.info("Found attachment '%s', about to schedule parsing task", attachment.getOriginalFileName());

            // The task catches Throwable so every failure, not just InvalidImageException, still
            // ends with a 400 result sent to the subscription.
            Runnable imageParseTask = () -> {
                try {
                    LOG.info("Beginning parse task for device image '%s'", attachment.getOriginalFileName());

                    subscription.imageStatusUpdated(DeviceImagesResource.DeviceImageUploadStatus.PROCESSING);

                    DeviceImageAttachmentUploadResult result = doPutDeviceImageAttachmentUpload(attachment, session);

                    subscription.imageAttachmentUpdated(result);

                    LOG.info("Completed parse task for device image '%s', success = %s", attachment.getOriginalFileName(), result.getSuccessDeviceImageAdto() != null);

                } catch (Throwable e) {
                    LOG.error(e, "Unable to process device image %s", attachment.getOriginalFileName());
                    subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, 400, "Unparseable device image file."));
                }
            };

            // Queued rather than run inline, so the request thread returns without waiting for the
            // image parse.
            executor.execute(imageParseTask);
        } else {
            LOG.error("No attachment found to parse, attachment ID: %s", attachmentIdStr);
            subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, 400, "No attachment"));

        }
    }

    /**
     * Parses the stored attachment as a device image and records the parsed metadata in the
     * session before any further check. A duplicate image id gives 409 and an unparseable file
     * 400. Otherwise it returns a DeviceImageAdto with default and upgrade-warning flags derived
     * from the settings.
     */
    private DeviceImageAttachmentUploadResult doPutDeviceImageAttachmentUpload(AttachedFile attachment, HttpSession session) throws IOException {
        // The locked file store file holds the upload for the whole parse. A null return means the
        // stored file could not be obtained, giving 500.
        try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(attachment)) {
            if (file == null) {
                return new DeviceImageAttachmentUploadResult(null, 500, "Unable to find uploaded file.");
            }
            try {
                DeviceImageFile deviceImageFile = DeviceImageFile.create(file, attachment.getOriginalFileName(), null);
                // Metadata is recorded even when the image later proves to be a duplicate, since
                // the check below comes after this call.
                AttachedFiles.setAttachedFileMetadata(session, attachment.getId(), new AttachedFileWithMetadata(attachment, deviceImageFile));

                // Check for an existing image with the same id
                try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                    // Duplicates are found by the id parsed from the image content, not by
                    // attachment id or file name, so re-uploading the same image under another
                    // name still gets 409.
                    DeviceImage existing = ctxt.db.deviceImages.getByImageId(deviceImageFile.getId(), false);
                    if (existing != null) {
                        return new DeviceImageAttachmentUploadResult(null, 409, "This image has already been imported as '" + existing.getName() + "'");
                    }
                }

                DeviceImage deviceImage = new DeviceImage(attachment, deviceImageFile);
                DeviceImageAdto adto = new DeviceImageAdto(deviceImage);

                SettingsController settings = getLogic().getSettings();
                // Whether this image would become the new default is asked of the device image
                // logic before anything is saved.
                adto.isDefault = getLogic().deviceLogic().images().wouldSelectAsNewDefault(deviceImage);
                // When the firmware-use-latest setting is on, the default is chosen automatically
                // and cannot be edited.
                adto.canEditDefault = !settings.getFirmwareUseLatestByDefault();
                // && binds tighter than ||, so each type pairs only with its own auto-upgrade
                // setting. For example, a dock_controller image with DC auto-upgrade on and
                // firmware-use-latest off gets showUpgradeWarning true.
                if ((Arrays.asList(DeviceImage.DEVICE_IMAGE_TYPES)).contains(adto.imageType) && settings.isFirmwareAutoUpgradeEnabled() ||
                        (DeviceImage.DeviceImageType.dock_controller == adto.imageType) && settings.isDcAutoUpgradeEnabled() ||
                        (DeviceImage.DeviceImageType.edge_controller == adto.imageType) && settings.isEcAutoUpgradeEnabled()) {
                    adto.showUpgradeWarning = !settings.getFirmwareUseLatestByDefault() || adto.isDefault;
                }
                return new DeviceImageAttachmentUploadResult(adto, 200, null);

            } catch (InvalidImageException e) {
                LOG.error(e, "Unable to process device image %s", attachment.getOriginalFileName());
                return new DeviceImageAttachmentUploadResult(null, 400, "Unparseable device image file.");
            }
        }
    }

    /**
     * Uploads the body as a whole attachment, then replies with a ThemeResourceAdto naming the
     * original file. When the attachment is null, the upload path has already responded.
     */
    private void doPutThemeResourceAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);
        if (attachment != null) {
            boolean success = false;
            try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(attachment)) {
                if (file == null) {
                    sendResponse(resp, 500, "Unable to find uploaded file.");
                    return;
                }

                ThemeResourceAdto adto = new ThemeResourceAdto(attachment.getOriginalFileName(), attachment);

                sendAdtoResponse(resp, 200, adto);
                success = true;
            } finally {
                // Whenever the DTO response was not reached, including the null-file branch and
                // any exception, the finally block still sends a bare 200.
                if (!success) {
                    sendResponse(resp, 200, null);
                }
            }
        }
    }

    /**
     * Same flow as the theme resource upload, replying with a HelpFileAttachmentAdto built from
     * the stored attachment.
     */
    private void doPutHelpFileAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);
        if (attachment != null) {
            boolean success = false;
            try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(attachment)) {
                if (file == null) {
                    sendResponse(resp, 500, "Unable to find uploaded file.");
                    return;
                }

                HelpFileAttachmentAdto adto = new HelpFileAttachmentAdto(attachment.getOriginalFileName(), attachment);

                sendAdtoResponse(resp, 200, adto);
                success = true;
            } finally {
                if (!success) {
                    sendResponse(resp, 200, null);
                }
            }
        }
    }

    /**
     * Whole-attachment upload reading straight from the request body with no digest; null means an
     * error response has already been sent.
     */
    private AttachedFile doPutAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        PutAttachmentHeader result = getAndVerifyPutAttachmentHeader(attachmentIdStr, req, resp);

        if (result == null) {
            return null;
        }

        return doPutAttachment2(result.file(), req, result.length(), resp);
    }

    /**
     * Checks, in order: a logged-in visit (401), a numeric attachment id (404), and a known
     * Content-Length (400). The attachment lookup itself may yield null, which is answered later
     * with 404 by doPutAttachmentWithInputStream.
     */
    private PutAttachmentHeader getAndVerifyPutAttachmentHeader(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) {
        PssVisit visit = getVisit(req);
        if (visit == null || !visit.allowLoggedInAccess()) {
            sendResponse(resp, 401, null);
            return null;
        }

        long attachmentId;
        try {
            // Parsing happens before any database access, so "abc" gets 404 without a lookup.
            attachmentId = Long.parseLong(attachmentIdStr);
        } catch (NumberFormatException e) {
            sendResponse(resp, 404, null);
            return null;
        }

        long length = req.getContentLengthLong();
        if (length == -1) {
            sendResponse(resp, 400, "Uploads must specify Content-Length header");
            return null;
        }

        AttachedFile file;
        // The read-only context is closed before the body is read, so the record returned is used
        // outside any transaction.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            file = ctxt.db.attachedFiles.getById(attachmentId);
        }
        return new PutAttachmentHeader(length, file);
    }

    /**
     * Pairs the declared Content-Length with the attachment looked up from the path id, which may
     * be null.
     */
    private record PutAttachmentHeader(long length, AttachedFile file) {
    }

    /**
     * Wraps doPutAttachmentWithInputStream with the request's own body stream; an IOException from
     * getInputStream becomes a 500 response and null.
     */
    private AttachedFile doPutAttachment2(AttachedFile file, HttpServletRequest req, long fileSize, HttpServletResponse resp) {
        try {
            return doPutAttachmentWithInputStream(file, req, fileSize, resp, req.getInputStream(), null);
        } catch (IOException e) {
            LOG.error("Error writing attachment: %s", e.getMessage());
            sendResponse(resp, 500, "Error storing attachment");
        }
        return null;
    }

    /**
     * Guards an upload into an existing attachment record: it must exist (404), be registered in
     * this session (403), not already be uploaded (409), and be within the configured maximum size
     * (400). Space is then reserved before the write, and any failure sends its response and
     * returns null.
     */
    private AttachedFile doPutAttachmentWithInputStream(AttachedFile file, HttpServletRequest req, long fileSize, HttpServletResponse resp, InputStream inputStream, StreamDigester digester) {
        if (file == null) {
            sendResponse(resp, 404, "Attachment not found");
            return null;
        }

        if (!AttachedFiles.hasAttachedFile(req, file.getId())) {
            LOG.warn("Attachment %s (%s bytes) does not belong to this session", file.getIdentifier(), fileSize);
            sendResponse(resp, 403, "Attachment does not belong to this session");
            return null;
        }

        if (file.isUploaded()) {
            LOG.info("Attachment %s (%s bytes) already uploaded", file.getIdentifier(), fileSize);
            sendResponse(resp, 409, "Attachment has already been uploaded");
            return null;
        }

        Logic logic = getLogic();

        // The size compared is the caller's declared size: the request's Content-Length for direct
        // uploads, or the upload file's total size for rebuilt chunks.
        long maxAttachmentSize = logic.getInitSettings().getMaxAttachmentSize();
        if (fileSize > maxAttachmentSize) {
            LOG.warn("Attachment %s (%s bytes) exceeds maximum size (%s bytes)", file.getIdentifier(), fileSize, maxAttachmentSize);
            sendResponse(resp, 400, "Attachment was too big");
            return null;
        }

        try {
            // The returned AttachedFile replaces the local one and is what is written and marked
            // uploaded; the original instance is not used again.
            file = logic.reserveSpaceForAttachment(file, fileSize);
        } catch (FileStoreUnavailableException e) {
            LOG.warn("File space unavailable for attachment %s (%s bytes): %s", file.getIdentifier(), fileSize, e.getMessage());
            sendResponse(resp, 503, "Broken file space unavailable");
            return null;
        } catch (FilesystemFull e) {
            LOG.warn("No space available for attachment %s (%s bytes)", file.getIdentifier(), fileSize);
            sendResponse(resp, SC_INSUFFICIENT_STORAGE, "No space available for attachment");
            return null;
        }

        // isChunk is false here, so writeAttachment sends 200 on success and unreserves the space
        // on failure.
        return writeAttachment(file, req, fileSize, resp, inputStream, logic, file.getIdentifier(), false, digester);
    }

    /**
     * Streams inputStream into the attachment's file store file while holding it exclusively,
     * optionally through a digester, and logs progress. On success it notifies logic, marks the
     * attachment uploaded and updates session metadata, returning the file; on failure it deletes
     * partial data, sends 500 and returns null.
     */
    AttachedFile writeAttachment(AttachedFile file, HttpServletRequest req, long fileSize, HttpServletResponse resp, InputStream inputStream, Logic logic, String fileIdentifier, final boolean isChunk, StreamDigester digester) {
        long startTime = System.currentTimeMillis();
        boolean success = false;
        String type = isChunk ? "attachment chunk" : "attachment";
        // An exclusive file store file blocks concurrent writers of the same attachment; failing
        // to acquire it ends in the FileStoreLockException branch.
        try (ExclusiveFileStoreFile f = logic.getExclusiveFileStoreFile(file)) {
            LOG.info("Writing %s (%s) %s (%s bytes)", type, file.getAttachmentType(), fileIdentifier, fileSize);
            // The digester wraps the file output stream, so its digest covers exactly the bytes
            // written. For chunks it computes the MD5, and for rebuilt files the SHA-256.
            try (OutputStream fos = (digester != null) ? digester.eat(f.write()) : f.write()) {
                // The monitor throttles logging. The first callback only records the time, and
                // later ones log when the percentage changed and at least 10 seconds have passed,
                // so a 60-second upload logs about five to six lines.
                Progress progress = new Progress(fileSize, null, new Progress.Monitor() {
                    private long lastLogMillis = 0;
                    private final long total = fileSize;
                    private long lastPercent = 0;

                    @Override
                    public void progress(Progress progress) {
                        long now = System.currentTimeMillis();
                        if (lastLogMillis == 0) {
                            lastLogMillis = now;
                            return;
                        }
                        int percent = progress.getPercentDone();
                        if (percent == lastPercent) {
                            return;
                        }
                        if ((now - lastLogMillis) < 10000) {
                            return;
                        }
                        LOG.info("Copied %d%% of %s bytes for %s %s", percent, total, type, fileIdentifier);
                        lastLogMillis = now;
                        lastPercent = percent;
                    }
                });
                // Copies in 8 KiB buffers; an IOException from either side, such as a dropped
                // client, lands in the catch below.
                IoUtil.copyInputStreamToOutputStream(inputStream, fos, 8192, progress);
                success = true;
                // Chunk callers send their own response after the MD5 check, so only whole
                // attachments are answered here.
                if (!isChunk) {
                    sendResponse(resp, 200, null);
                }
            } catch (IOException e) {
                success = false;
                // Partial data is deleted while the exclusive file is still held, so no one can
                // read a truncated attachment.
                f.deleteNow();
                LOG.error("Error writing %s to file %s: %s", type, f, e.getMessage());
                sendResponse(resp, 500, "Error storing attachment");
            }
        } catch (FileStoreLockException e) {
            LOG.error("Couldn't acquire lock on attachment file: %s", e.getMessage());
            sendResponse(resp, 500, "Couldn't acquire lock on attachment file");
        } finally {
            // This finally also runs after a lock failure, so all failure paths release reserved
            // space for whole attachments and return null.
            if (!success) {
                if (!isChunk) {
                    // space is only reserved for whole attachments, not for chunks
                    logic.unreserveSpaceForAttachment(file);
                }
                file = null;
            } else {
                LOG.info("%s written (%s) %s (%s bytes) in %s ms", type, file.getAttachmentType(), fileIdentifier, fileSize, System.currentTimeMillis() - startTime);
                // Logic is told of the upload before the uploaded flag and session metadata
                // change.
                logic.attachmentUploaded(file);

                AttachedFile finalFile = file;
                finalFile.setUploaded(true);
                // The lambda needs an effectively final reference, hence finalFile; the session's
                // metadata entry is pointed at the written instance.
                AttachedFiles.updateAttachedFileMetadata(req, file.getId(), (am) -> am.setAttachedFile(finalFile));
            }
        }
        return file;
    }

    /**
     * Diagnostic sink that reads the whole body into a counting null stream, computes its MD5 and
     * logs the byte count, elapsed time and bit rate. It then replies 204 with no body. Size and
     * concurrency caps bound the load it can create.
     */
    private void doPutIntoBlackhole(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        long length = req.getContentLengthLong();
        if (length == -1) {
            sendResponse(resp, 400, "Uploads must specify Content-Length header");
            return;
        }
        if (length > BLACK_HOLE_MAX_BYTES) {
            sendResponse(resp, 400, "You cannot black-hole more the " + BLACK_HOLE_MAX_DESC + " of data");
            return;
        }
        // incrementAndGet claims a slot atomically before checking, so two racing requests cannot
        // both see a free slot; the loser gives its slot back.
        if (blackholeCount.incrementAndGet() > BLACK_HOLE_MAX_CONCURRENT) {
            blackholeCount.decrementAndGet();
            sendResponse(resp, 400, "You cannot have more than " + BLACK_HOLE_MAX_CONCURRENT + " concurrent black-hole requests");
            return;
        }
        // The NullOutputStream is created with the declared length and raises OverflowException if
        // more bytes arrive than were declared.
        try (NullOutputStream nos = new NullOutputStream(length); DigestOutputStream dos = new DigestOutputStream(nos, DigestController.createDigester(Digest.DigestType.MD5))) {
            long startNanos = System.nanoTime();
            IoUtil.copyInputStreamToOutputStream(req.getInputStream(), dos, 8192);
            long elapsedNanos = System.nanoTime() - startNanos;
            // Guards the bit-rate division below against a zero elapsed time.
            if (elapsedNanos == 0) {
                elapsedNanos = 1;
            }
            long bytes = nos.getCount();
            String md5 = DigestController.toHexString(dos.getMessageDigest().digest());
            // Bit rate is bytes * 8 * 1e9 / nanos; 1,000,000 bytes in 500 ms gives 8e6 * 1e9 / 5e8
            // = 16,000,000 bits/s. Even at the 104,857,600-byte cap the product, about 8.4e17,
            // fits in a long.
            LOG.info("Dropped %s/%s bytes into black hole in %smS (%s bits/S), MD5 %s", bytes, length, elapsedNanos / 1000 / 1000, bytes * 8 * 1000000000L / elapsedNanos, md5);
        } catch (NullOutputStream.OverflowException e) {
            LOG.error("Error dropping upload into black hole: %s", e.getMessage());
            // Sent when the body exceeds its declared Content-Length.
            sendResponse(resp, 413, "Cannot accept more than " + length + " bytes");
            return;
        } catch (IOException e) {
            LOG.error("Error dropping upload into black hole: %s", e.getMessage());
            sendResponse(resp, 500, "Error dropping data into black hole");
            return;
        } finally {
            // Runs on every path after a slot was claimed, including the early returns in the
            // catch blocks.
            blackholeCount.decrementAndGet();
        }
        resp.setStatus(204);
    }

    /**
     * Imports the body as the content of an existing video record, refusing videos that are
     * already complete, deletion-requested, expunged or without a device. The optional X-Location
     * header sets the location, and a file-too-large abandonment maps to 413 with a JSON
     * ErrorAdto.
     */
    private void putVideoFile(long videoId, HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Logic logic = getLogic();

        VideoFile vf = logic.videoLogic().getVideoFile(videoId);
        if (vf == null) {
            resp.sendError(404);
            return;
        }
        if (vf.isContentOkay()) {
            sendResponse(resp, 409, "Video already uploaded");
            return;
        }
        if (vf.isDeletionRequested()) {
            sendResponse(resp, 409, "Video has been deleted");
            return;
        }
        // A set deletion timestamp is reported as expunged, separately from a deletion that was
        // only requested.
        if (vf.getDeletionTimeStamp() != null) {
            sendResponse(resp, 409, "Video has been expunged");
            return;
        }
        if (vf.getDevice() == null) {
            sendResponse(resp, 400, "Video has no associated device");
            return;
        }

        long length;

        length = req.getContentLengthLong();

        if (length == -1) {
            sendResponse(resp, 400, "Uploads must specify Content-Length header");
            return;
        }

        GeoLocation location = null;

        // trimToNull turns a blank header into null, so a header of only spaces is ignored rather
        // than rejected.
        String locationHeader = StringUtil.trimToNull(req.getHeader(HEADER_LOCATION));
        if (locationHeader != null) {
            try {
                // "51.5,-0.12" gives latitude 51.5 and longitude -0.12. Catching Throwable also
                // covers a missing comma, where parts[1] throws ArrayIndexOutOfBoundsException, so
                // any malformed value gets 400.
                String[] parts = locationHeader.split(",");
                location = new GeoLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (Throwable t) {
                sendResponse(resp, 400, "Video location lat/lng format error");
                return;
            }
        }


        try {
            // Unlike device metadata uploads, a device controller is added if none exists for the
            // video's device.
            DeviceController deviceController = logic.deviceLogic().findOrAddDeviceController(vf.getDevice().getLongId());
            AuditUser user = getVisit(req).getAuditEntryUser();
            AuditSession auditSession = AuditSession.from(user, req);
            DownloadImpl importFile = ImportFileUtil.importFile(
                    deviceController,
                    vf.getName(),
                    length,
                    req.getInputStream(),
                    location,
                    auditSession,
                    null);

            // Anything short of sDone is a failure; only the FileTooLarge abandon cause gets its
            // own 413 response.
            if (importFile.getState() != DownloadState.sDone) {
                if (importFile.getAbandonCause() == DownloadStatus.AbandonCause.FileTooLarge) {
                    sendAdtoResponse(resp, 413, new ErrorAdto(null, "importVideoErrorImageTooLargeMessage", null));
                } else {
                    sendResponse(resp, 500, importFile.getStatus().toString());
                }
            } else {
                sendResponse(resp, 200, "Import complete");
            }
        } catch (FileStoreUnavailableException e) {
            sendResponse(resp, 500, "File space unavailable");
        } catch (InterruptedException e) {
            sendResponse(resp, 500, "Upload interrupted");
        }
    }

    /**
     * Serialises the DTO with the shared Gson and writes it as UTF-8 "text/json". Status and
     * headers are set before the body is written, and a write failure is only logged.
     */
    private static void sendAdtoResponse(HttpServletResponse resp, int responseCode, Object adto) {
        resp.setContentType("text/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setStatus(responseCode);
        byte[] data = StringUtil.toUtf8(GSON.toJson(adto));
        try {
            resp.getOutputStream().write(data);
            resp.getOutputStream().flush();
        } catch (IOException io) {
            LOG.error("Error writing response: " + io.getMessage());
        }
    }

    /**
     * Allows any origin and echoes back whatever request headers the preflight asked for.
     */
    private static void addCrossOriginHeaders(HttpServletRequest req, HttpServletResponse resp) {
        resp.addHeader("Access-Control-Allow-Origin", "*");
        String reqHdrs = req.getHeader("Access-Control-Request-Headers");
        if (reqHdrs != null) {
            resp.addHeader("Access-Control-Allow-Headers", reqHdrs);
        }
    }

    /**
     * No visit gives 401 with a message, while a visit without VIDEO_IMPORT gives a bare 403; true
     * means the caller may continue.
     */
    private boolean checkImportPermission(HttpServletRequest req, HttpServletResponse resp) {
        PssVisit visit = getVisit(req);
        if (visit == null) {
            sendResponse(resp, 401, "Cannot import without authorisation");
            return false;
        } else if (!visit.hasPermission(PssPermission.VIDEO_IMPORT)) {
            // Only the status is set here, so the 403 has no body.
            resp.setStatus(403);
            return false;
        }
        return true;
    }

    private PssVisit getVisit(HttpServletRequest req) {
        return PssVisit.get(req, true, false);
    }
}
