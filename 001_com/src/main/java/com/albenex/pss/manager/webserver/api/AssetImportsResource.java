/*
 * Exposes the asset import REST API under /imports, and each endpoint first checks the asset
 * import licence feature. A client creates an import session, either a plain one via POST or a
 * chunked one via /chunker. It then sends files, as multipart data to /upload or as octet-stream
 * chunks to /chunked/{fileId}/{chunkId}, and finally calls /start-async. The import session is
 * reached across these requests through HTTP session attributes: one maps a prefixed id to the
 * import session id, and one holds the cleanup listener object. The class also lists import jobs
 * and creates feed subscriptions that send an initial query result followed by incremental job
 * changes.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.AssetImportChunkedRequestAdto;
import com.albenex.pss.importer.AssetImportChunkedResponseAdto;
import com.albenex.pss.importer.AssetImportEndResponseAdto;
import com.albenex.pss.importer.AssetImportFileReferenceAdto;
import com.albenex.pss.importer.AssetImportRequestAdto;
import com.albenex.pss.importer.AssetImportResponseAdto;
import com.albenex.pss.importer.AssetImportSessionRequestAdto;
import com.albenex.pss.importer.AssetImportStartAsyncResponseAdto;
import com.albenex.pss.importer.AssetImportUploadRequestAdto;
import com.albenex.pss.importer.AssetImportUploadResponseAdto;
import com.albenex.pss.importer.ImportSession;
import com.albenex.pss.importer.RecoveryFileReferenceAdto;
import com.albenex.pss.importer.chunked.UploadSession;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportJob.ImportJobState;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.ImportAllowedActions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.springframework.stereotype.Controller;

/**
 * A request needs the ASSET_IMPORT permission unless a method declares its own permission set.
 * getJobs and subscribe widen it to any of the four listed permissions.
 */
@Controller
@IncludeInOpenApi
@Tag(name = "Imports")
@PssPermissionRequired(PssPermission.ASSET_IMPORT)
@Path("/imports")
@SecurityRequirements({
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
})
public class AssetImportsResource extends PssRootResource {
    // Message key thrown when the licence logic reports an asset import user breach. The chunk
    // upload wraps it in a JSON chunk error instead of a PssWebApplicationException.
    private static final String ERROR_MEDIA_USER_CAPACITY_EXCEEDED = "errorMediaUserCapacityExceeded";
    private static final Log LOG = Log.makeLog();
    // The attribute named with this prefix plus the import session id holds that id.
    // validateSession resolves a client-supplied id only through this attribute, so an id that is
    // not registered in the current HTTP session results in 404.
    private static final String IMPORT_SESSION_KEY = "ASSET_IMPORT_";
    // The attribute named with this prefix plus the import session id holds the object returned by
    // importLogic().getCleanupListener. start-async removes it together with the key attribute
    // before the import starts.
    private static final String IMPORT_SESSION_BINDING = "ASSET_IMPORT_BIND_";
    // Shared Gson instance, used to parse the multipart "import" part and .vmex recovery files,
    // and to serialise chunk error bodies.
    private final Gson gson = MetadataGsonBuilder.createWebApiGson(true);

    // Terminal job states. A detailed feed event includes media only for a job in one of these
    // states.
    private static final EnumSet<ImportJob.ImportJobState> finishedJobs = EnumSet.of(
            ImportJobState.COMPLETED,
            ImportJobState.FAILED,
            ImportJobState.CANCELLED,
            ImportJobState.POST_PROCESS_FAILED
    );

    public AssetImportsResource() {
    }

    // Sub-resource locator. The regex accepts digits only, so negative ids never match. An id of 0
    // yields null instead of a sub-resource.
    @Path("/{id:\\d+}")
    public AssetImportResource getResource(@PathParam("id") long id) {
        if (id != 0) {
            return new AssetImportResource(getResourceContext(), id);
        }
        return null;
    }

    // Creates a plain import session and returns only its id. The client needs that id for upload,
    // start-async, cancel and keepalive.
    @POST
    @Operation(summary = "Creates an import job session.",
            responses = {
                    @ApiResponse(responseCode = "200",description = "An import job",
                                content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                        schema = @Schema(implementation = AssetImportResponseAdto.class))),
                    @ApiResponse(responseCode = "400",description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",description = "Expired or invalid session token")
            }
    )
    public AssetImportResponseAdto importAssets(AssetImportRequestAdto importRequest) {
        // The feature check comes before the licence breach check, so an unlicensed server answers
        // 403 even if the user capacity is also exceeded.
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (getLogic().licenceLogic().isAssetImportUserBreach()) {
            throw new PssWebApplicationException(ERROR_MEDIA_USER_CAPACITY_EXCEEDED);
        }

        if (importRequest == null) {
            throw badImportRequest("Missing import metadata");
        }

        // profileId takes precedence over profileName. If neither is given, the lookup is skipped
        // and the request fails with "No import profile specified".
        ImportProfile importProfile = null;
        if ((importRequest.profileId != null) || (importRequest.profileName != null)) {
            // Try-with-resources closes the read-only context even when badRequest is thrown
            // inside it.
            try ( PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext(); ) {
                if (importRequest.profileId != null) {
                    importProfile = ctxt.db.importProfiles.get(importRequest.profileId);
                } else {
                    importProfile = ctxt.db.importProfiles.find(importRequest.profileName);
                }
                if (importProfile == null) {
                    throw badRequest("Not a valid profile");
                }
            }
        }
        if (importProfile == null) {
            throw badImportRequest("No import profile specified");
        }

        // An empty file list is allowed only when the profile sets filesByReference. In that case
        // createImportSession still needs at least one file reference.
        if (CollectionUtil.isEmpty(importRequest.files) && !ObjectUtil.isTrue(importProfile.getProfile().filesByReference)) {
            throw badImportRequest("No files provided.");
        }

        // getSession(false) does not create a session. The import session can only be found again
        // through attributes of an existing HTTP session, so without one the request is refused.
        HttpSession session = getHttpRequest().getSession(false);
        if (session == null) {
            throw badRequest("Assets import only works if there is an HTTP session");
        }

        ImportSession importSession = createImportSession(importRequest, session, importProfile, getAuditSession());
        AssetImportResponseAdto response = new AssetImportResponseAdto();
        response.id = importSession.id;
        return response;
    }

    // Chunked variant of session creation. The response is built from the UploadSession and
    // describes how the client must split and send each file.
    @POST
    @Path("/chunker")
    @Operation(summary = "Creates a chunked import job session.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A chunked import job",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AssetImportChunkedResponseAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            }
    )
    public AssetImportChunkedResponseAdto importChunkedAssets(AssetImportChunkedRequestAdto importRequest) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (getLogic().licenceLogic().isAssetImportUserBreach()) {
            throw new PssWebApplicationException(ERROR_MEDIA_USER_CAPACITY_EXCEEDED);
        }

        if (importRequest == null) {
            throw badImportRequest("Missing import metadata");
        }

        ImportProfile importProfile = null;
        if ((importRequest.profileId != null) || (importRequest.profileName != null)) {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                if (importRequest.profileId != null) {
                    importProfile = ctxt.db.importProfiles.get(importRequest.profileId);
                } else {
                    importProfile = ctxt.db.importProfiles.find(importRequest.profileName);
                }
                // The warning logs only profileName. When the lookup used profileId, the logged
                // value is null.
                if (importProfile == null) {
                    LOG.warn("Attempt to create import session with invalid import profile. Names are case sensitive. : %s",
                                                                                            importRequest.profileName);
                    throw badRequest("Not a valid profile");
                }
            }
        }
        if (importProfile == null) {
            throw badImportRequest("No import profile specified");
        }

        // Unlike the plain import, chunked sessions have no file-by-reference path, so a file list
        // is always required.
        if (CollectionUtil.isEmpty(importRequest.files)) {
            LOG.warn("Attempt to create import session with no files");
            throw badImportRequest("No files provided.");
        }

        // Per-file validation is done by the request DTO. The error text states what it expects:
        // an id, a name, a size and a sha256 checksum for each file.
        if (!importRequest.validate()) {
            throw badImportRequest("Each file needs an id, a name, a size and a sha256 checksum.");
        }

        HttpSession session = getHttpRequest().getSession(false);
        if (session == null) {
            LOG.warn("Attempt to create import session with no HTTP session");
            throw badRequest("Assets import only works if there is an HTTP session");
        }

        // The maximum chunk size comes from init settings and is passed into the UploadSession
        // that the response describes.
        UploadSession uploadSession = createChunkedImportSession(importRequest, session, importProfile, getAuditSession(),
                                                    getLogic().getInitSettings().getAssetImportChunkUploadMaxChunkSize());
        return AssetImportChunkedResponseAdto.from(uploadSession);
    }

    // Receives multipart file uploads for a plain import session. Session metadata travels as a
    // JSON string in the part named "import", and the file content is handed to copyFileUploads as
    // the whole body.
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/upload")
    @Operation(summary = "Upload a file, or files, to the import job session",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Result of the upload",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AssetImportUploadResponseAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
                    @ApiResponse(responseCode = "404", description = "Upload session not found"),
            }
    )
    public AssetImportUploadResponseAdto uploadAssets(MultipartBody body) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (getLogic().licenceLogic().isAssetImportUserBreach()) {
            throw new PssWebApplicationException(ERROR_MEDIA_USER_CAPACITY_EXCEEDED);
        }

        String request = body.getAttachmentObject("import", String.class);
        if (request == null) {
            throw badRequest("Missing import metadata");
        }
        AssetImportUploadRequestAdto importRequest;
        // Any parse failure, including a JsonSyntaxException, becomes a 400. If the part parses to
        // null, validateSession turns that into a 400 as well.
        try {
            importRequest = gson.fromJson(request, AssetImportUploadRequestAdto.class);
        } catch (Exception e) {
            throw badRequest("Invalid import metadata");
        }
        SessionInfo sessionInfo = new SessionInfo();
        validateSession(importRequest, sessionInfo);
        try {
            // When the session already reports itself ready for import, the body is not copied.
            // The response then just echoes the id and any job signature.
            if (!sessionInfo.importSession.isReadyForImport()) {
                sessionInfo.importSession.sourceDir = getLogic().importLogic().copyFileUploads(body, sessionInfo.importSession,
                                                            importRequest.lastModifiedMap, importRequest.fileNameMap,
                                                            getAuditSession());
            }
        } catch (Throwable e) {
            // Copy failures are returned as a response body built by buildErrorResponse, not
            // raised as an HTTP error. The status code is left at its default.
            return AssetImportUploadResponseAdto.buildErrorResponse(sessionInfo.importSession.id, e);
        }

        AssetImportUploadResponseAdto response = new AssetImportUploadResponseAdto();
        response.id = sessionInfo.importSession.id;
        // The signature is present only when job creation has already attached an ImportJob to the
        // session.
        if (sessionInfo.importSession.importJob != null) {
            response.signature = sessionInfo.importSession.importJob.getSignature();
        }
        return response;
    }

    // Out-parameter holder filled by validateSession. It carries the HTTP session, the resolved
    // import session and the re-read profile to the calling endpoint.
    public static class SessionInfo {
        ImportSession importSession;
        HttpSession session;
        ImportProfile importProfile;
    }

    // A null request DTO is a 400 here, while an unknown or unregistered id is a 404 in the
    // overload below.
    private void validateSession(AssetImportSessionRequestAdto importRequest, SessionInfo sessionInfo) {
        if (importRequest == null) {
            throw badRequest("Invalid import metadata");
        }

        validateSession(importRequest.id, sessionInfo);
    }

    // Resolves a client-supplied id in two steps: first the HTTP session attribute gives the
    // import session id, then importLogic looks up the live session. A miss at either step throws
    // 404.
    private void validateSession(String sessionId, SessionInfo sessionInfo) {
        // getSession() with no argument creates a session if there is none. A new session has no
        // import attributes, so the lookup then ends in 404.
        sessionInfo.session = getHttpRequest().getSession();
        String importSessionId = null;
        if (sessionId != null) {
            importSessionId = (String) sessionInfo.session.getAttribute(IMPORT_SESSION_KEY + sessionId);
        }

        sessionInfo.importSession = importSessionId != null ? getLogic().importLogic().getImportSession(importSessionId) : null;
        if (sessionInfo.importSession == null) {
            LOG.error("Import id does not match.");
            throw notFound("No import session.");
        }
        // The profile is re-read on every call from the session's stored profileId. If the profile
        // has since been deleted, the call fails with 400.
        try ( PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext(); ) {
            sessionInfo.importProfile = ctxt.db.importProfiles.get(sessionInfo.importSession.profileId);
            if (sessionInfo.importProfile == null) {
                throw badRequest("Invalid import profile");
            }
        }
    }

    // Hidden synchronous start that always refuses. It sets status 400 directly on the servlet
    // response and returns a FAILED body pointing the client to start-async. The licence checks
    // still run first.
    @POST
    @Path("/start")
    @Hidden
    public AssetImportEndResponseAdto startImport() {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (getLogic().licenceLogic().isAssetImportUserBreach()) {
            throw new PssWebApplicationException(ERROR_MEDIA_USER_CAPACITY_EXCEEDED);
        }

        AssetImportEndResponseAdto response = new AssetImportEndResponseAdto();
        response.state = ImportJobState.FAILED;
        response.reason = "Please use the asynchronous API, 'start-async'";

        HttpServletResponse httpResponse = getResourceContext().getHttpResponse();
        httpResponse.setStatus(400);

        return response;
    }

    // Starts processing once the session reports that all files are present. It answers 202 with
    // the job signature when the import starts, and otherwise returns the same DTO with the
    // default status.
    @POST
    @Path("/start-async")
    @Operation(summary = "Starts the import job processing.\n" +
                            "Prior to calling this, the files should already have been uploaded to the import job session.",
            responses = {
                    @ApiResponse(responseCode = "202", description = "Import process started",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AssetImportStartAsyncResponseAdto.class))),
                    @ApiResponse(responseCode = "200", description = "Import incomplete. Have all files been uploaded? Check for errors",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AssetImportStartAsyncResponseAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
                    @ApiResponse(responseCode = "404", description = "Upload session not found")
            }
    )
    public AssetImportStartAsyncResponseAdto startAsyncImport(AssetImportSessionRequestAdto request) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (getLogic().licenceLogic().isAssetImportUserBreach()) {
            throw new PssWebApplicationException(ERROR_MEDIA_USER_CAPACITY_EXCEEDED);
        }
        SessionInfo info = new SessionInfo();
        validateSession(request, info);

        AssetImportStartAsyncResponseAdto response = new AssetImportStartAsyncResponseAdto();
        response.id = info.importSession.id;
        // id and sessionId both carry the import session id. importJobId is filled only when a job
        // has been attached to the session.
        response.sessionId = info.importSession.id;
        ImportJob importJob = info.importSession.importJob;
        if (importJob != null) {
            response.importJobId = importJob.getId();
        }

        // Both attributes are removed before importAssetsAsync runs. After this point, further
        // upload, cancel or keepalive calls with this id get 404, even if the start below throws.
        if (info.importSession.doImport()) {
            // Everything uploaded. Start import.
            info.session.removeAttribute(IMPORT_SESSION_KEY + info.importSession.id);
            info.session.removeAttribute(IMPORT_SESSION_BINDING + info.importSession.id);
            try {
                response.signature = getLogic().importLogic().importAssetsAsync(info.importSession, info.importProfile,
                        info.importSession.owner, getAuditSession());
                HttpServletResponse httpResponse = getResourceContext().getHttpResponse();
                httpResponse.setStatus(202);
            } catch (Throwable e) {
                LOG.error(e, "Failed to import assets");
                throw new PssWebApplicationException("errorAsyncImportStartFailure", ExceptionUtil.getSanitisedMessage(e, null));
            }
        } else if (!info.importSession.allFilesUploaded()) {
            // Files outstanding
            return response;
        }

        // This return is reached when doImport() is false. The empty else-if branch returns the
        // same unchanged DTO, which matches the documented 200 "Import incomplete" response.
        return response;
    }

    // Builds and registers a plain import session. The steps run in order: metadata, registration
    // with importLogic, files and references, the binding attribute, owner, temp space, source
    // dir, job, keepalive, and finally the key attribute. Because the key attribute is written
    // last, validateSession can only find sessions that passed every check.
    ImportSession createImportSession(AssetImportRequestAdto importRequest, HttpSession session, ImportProfile importProfile,
                                      AuditSession auditSession) {
        ImportSession importSession = new ImportSession();
        importSession.id = UUID.randomUUID().toString();
        importSession.profileId = importProfile.getId();
        // A null multiAsset flag on the profile counts as false.
        importSession.multiAsset = importProfile.getProfile().multiAsset != null
                && importProfile.getProfile().multiAsset;

        importSession.multiAssetEventId = importRequest.multiAssetEventId;
        CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        // Metadata values are parsed against the MEDIA custom field set, with the current visit
        // passed to the parser.
        importSession.metadataFields =
                CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, null, importRequest.metadataFields,
                        getVisit(), false);

        getLogic().importLogic().addImportSession(importSession.id, importSession);

        if (importRequest.files != null) {
            for (String name: importRequest.files) {
                importSession.addFile(name);
            }
        }

        // As with multiAsset, a null filesByReference flag counts as false. In that case any
        // non-empty fileRefs map is rejected below.
        boolean supportsImportByReference = importProfile.getProfile().filesByReference != null
                && importProfile.getProfile().filesByReference;

        if (supportsImportByReference && importRequest.fileRefs != null) {
            for (String name: importRequest.fileRefs.keySet()) {
                AssetImportFileReferenceAdto reference = importRequest.fileRefs.get(name);
                // validateFileReference throws on a null reference or an empty path. It can also
                // copy movedToPath and importJobSignature from a .vmex recovery file into the
                // reference, which addFile then receives.
                validateFileReference(name, reference);
                if ((reference != null) && StringUtil.isNotEmpty(reference.path)) {
                    importSession.addFile(name, reference.filename, reference.path, reference.deviceId,
                            reference.targetFileSpacePath, reference.recordingId, reference.movedToPath,
                            reference.importJobSignature, reference.subFolder, importSession.multiAssetEventId);
                }
            }
        } else if (importRequest.fileRefs != null && !importRequest.fileRefs.isEmpty()) {
            throw badImportRequest("File references are not supported for this import profile");
        }

        // Neither names nor usable references gave a file. This 400 carries no message body.
        if (importSession.files.isEmpty()) {
            LOG.error("Upload import has no files" + (supportsImportByReference ? " or referenced files." : ""));
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        session.setAttribute(IMPORT_SESSION_BINDING + importSession.id,
                getLogic().importLogic().getCleanupListener(importSession));

        // The owner defaults to getDefaultObjectOwner(). An explicit owner is sanitised first, so
        // its own error can surface before the API-login check. The owner is accepted only for API
        // logins, and for other logins it is a 400.
        PssUserOrGroup owner = getDefaultObjectOwner();
        if (importRequest.owner != null) {
            PssUserOrGroup sanitisedUser = sanitizeUserOrGroupFromDto(importRequest.owner, true, null, "errorImportAssetOwnerGroup");
            if (getVisit().isLoggedInWithApi()) {
                owner = sanitisedUser;
                if (owner == null) {
                    throw new PssWebApplicationException("errorFakeUserCannotCreateImportAsset");
                }
            } else {
                throw badRequest("You do not have permission to set the owner on a new import");
            }
        }
        importSession.owner = owner;

        // The declared total size is required because it sizes the temp allocation, and it is
        // checked only after the owner has been resolved.
        if (importRequest.size == null) {
            throw new PssWebApplicationException("errorUploadSizeRequiredForImportAsset");
        }
        try {
            // Temp space is reserved for the declared file count and total size. A null result and
            // FilesystemFull are reported under different message keys.
            ImportTemp importTemp = getLogic().importLogic().createImportTempForImportFiles(importSession.files.size(),
                    importRequest.size, false);
            if (importTemp == null) {
                throw new PssWebApplicationException("errorImportAssetTempAllocationFailed");
            }
            importSession.importTemp = importTemp;
        } catch (FilesystemFull e) {
            LOG.error("Not enough temp space for import");
            throw new PssWebApplicationException("errorImportAssetNotEnoughSpace");
        }
        try {
            // sourceDir is set here only when there are no plain file names, meaning a
            // reference-only import. For uploaded files, uploadAssets fills it from
            // copyFileUploads.
            if (importRequest.files == null || importRequest.files.isEmpty()) {
                importSession.sourceDir = getLogic().importLogic().getSessionTempPath(importSession);
            }
        } catch (Exception e) {
            LOG.error(e, "Error with temp space");
            throw new PssWebApplicationException("errorImportAssetImportJobCreateFailed");
        }
        try {
            // Any failure while creating the job, including an Error, is reported with one generic
            // message key after being logged with its cause.
            getLogic().importLogic().createImportJobForSession(importSession, importProfile, auditSession);
        } catch (Throwable e) {
            LOG.error(e, "Problem creating import job");
            throw new PssWebApplicationException("errorImportAssetImportJobCreateFailed");
        }

        // A true uploadTimeout sets keepAlive and hands the session to checkSessionKeepAlive. The
        // keepalive endpoint later only sets the flag again.
        if (importRequest.uploadTimeout != null && importRequest.uploadTimeout) {
            importSession.keepAlive = true;
            getLogic().importLogic().checkSessionKeepAlive(importSession);
        }

        session.setAttribute(IMPORT_SESSION_KEY + importSession.id, importSession.id);
        return importSession;
    }

    // Builds a chunked session along the same lines as the plain path. Differences: multiAsset is
    // always false, the file count and total size come from the UploadSession rather than the
    // request, temp space is requested with the flag set to true, sourceDir is always set, and the
    // session is registered through addChunkedUploadSession after the job exists.
    UploadSession createChunkedImportSession(AssetImportChunkedRequestAdto importRequest, HttpSession session, ImportProfile importProfile,
                                             AuditSession auditSession, long maxChunkSize) {
        ImportSession importSession = new ImportSession();
        importSession.id = UUID.randomUUID().toString();
        importSession.profileId = importProfile.getId();
        importSession.multiAsset = false;
        importSession.multiAssetEventId = null;

        CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        importSession.metadataFields =
                CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, null, importRequest.metadataFields,
                        getVisit(), false);

        // UploadSession derives per-file data from the request and maxChunkSize. A count of 0 ends
        // in a bare 400.
        UploadSession uploadSession = new UploadSession(importSession, importRequest, maxChunkSize);
        int count = uploadSession.getFileCount();
        if (count == 0) {
            LOG.error("Upload import has no files");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        long totalSize = uploadSession.getTotalSize();

        PssUserOrGroup owner = getDefaultObjectOwner();
        if (importRequest.owner != null) {
            PssUserOrGroup sanitisedUser = sanitizeUserOrGroupFromDto(importRequest.owner, true, null, "errorImportAssetOwnerGroup");
            if (getVisit().isLoggedInWithApi()) {
                owner = sanitisedUser;
                if (owner == null) {
                    throw new PssWebApplicationException("errorFakeUserCannotCreateImportAsset");
                }
            } else {
                throw badRequest("You do not have permission to set the owner on a new import");
            }
        }
        importSession.owner = owner;

        try {
            ImportTemp importTemp = getLogic().importLogic().createImportTempForImportFiles(count, totalSize, true);
            if (importTemp == null) {
                throw new PssWebApplicationException("errorImportAssetTempAllocationFailed");
            }
            importSession.importTemp = importTemp;
        } catch (FilesystemFull e) {
            LOG.error("Not enough temp space for import");
            throw new PssWebApplicationException("errorImportAssetNotEnoughSpace");
        }
        try {
            importSession.sourceDir = getLogic().importLogic().getSessionTempPath(importSession);
        } catch (Exception e) {
            LOG.error(e, "Error with temp space");
            throw new PssWebApplicationException("errorImportAssetImportJobCreateFailed");
        }
        try {
            getLogic().importLogic().createImportJobForSession(importSession, importProfile, auditSession);
        } catch (Throwable e) {
            LOG.error(e, "Problem creating import job");
            throw new PssWebApplicationException("errorImportAssetImportJobCreateFailed");
        }

        // Registration happens after temp space and job creation. A failure here is reported with
        // its own message key.
        try {
            getLogic().importLogic().addChunkedUploadSession(uploadSession);
        } catch (Throwable e) {
            LOG.error(e, "Problem creating chunked upload session");
            throw new PssWebApplicationException("errorImportAssetChunkedUploadSessionCreateFailed");
        }

        session.setAttribute(IMPORT_SESSION_BINDING + importSession.id,
                getLogic().importLogic().getCleanupListener(importSession));

        if (importRequest.uploadTimeout != null && importRequest.uploadTimeout) {
            importSession.keepAlive = true;
            getLogic().importLogic().checkSessionKeepAlive(importSession);
        }

        // As in the plain path, the key attribute is written last, so validateSession can resolve
        // this id only after every earlier step has succeeded.
        session.setAttribute(IMPORT_SESSION_KEY + importSession.id, importSession.id);
        return uploadSession;
    }

    // Checks one file reference. The path must name an existing non-empty regular file. If nothing
    // exists at the path, a sibling recovery file is checked instead. IOException while probing
    // becomes a 400 that includes the exception message.
    void validateFileReference(String name, AssetImportFileReferenceAdto reference) {
        if (reference == null) {
            throw badImportRequest("Invalid or missing file reference for ref " + name);
        } else if (StringUtil.isEmpty(reference.path)) {
            throw badImportRequest("File reference path is empty for ref " + name);
        }

        try {
            java.nio.file.Path referencedPath = Paths.get(reference.path);
            // The recovery path is the absolute form of the reference with ".vmex" appended. For
            // example, "data/a.mp4" resolved under "/srv" becomes "/srv/data/a.mp4.vmex".
            java.nio.file.Path recoveryReferencedPath = Paths.get(String.format("%s.vmex", referencedPath.toAbsolutePath()));
            if (!Files.exists(referencedPath)) {
                validateRecoveryFileReference(reference, referencedPath, recoveryReferencedPath);
            } else {
                if (Files.isDirectory(referencedPath)) {
                    throw badImportRequest("File reference path is a directory : " + referencedPath);
                } else if (Files.size(referencedPath) == 0) {
                    throw badImportRequest("File reference path has zero size : " + referencedPath);
                }
            }
        } catch (IOException e) {
            throw badImportRequest("Error accessing file reference path : " + reference.path + " : " + e.getMessage());
        }
    }

    // Logs and returns the exception without throwing it, so callers must write "throw". The
    // message gains the prefix, so "No files provided." becomes "Import configuration error : No
    // files provided.".
    public static WebApplicationException badImportRequest(String errorMessage) {
        LOG.error("Import configuration error : %s", errorMessage);
        return badRequest(String.format("Import configuration error : %s", errorMessage));
    }

    // Accepts a missing referenced file only when its recovery file is a non-empty regular file.
    // It must parse to JSON with a non-empty importJobSignature and movedToPath, the moved-to
    // location must exist, and the named job must not be COMPLETED or POST_PROCESS_FAILED. An
    // unknown job, or one in any other state, passes. The recovered values are then written back
    // into the caller's reference.
    void validateRecoveryFileReference(AssetImportFileReferenceAdto reference, java.nio.file.Path referencedPath,
                                       java.nio.file.Path recoveryReferencedPath) {
        try {
            if (Files.exists(recoveryReferencedPath)) {
                if (Files.isDirectory(recoveryReferencedPath)) {
                    throw badImportRequest("Recovery file reference path is a directory : "
                            + recoveryReferencedPath);
                } else if (Files.size(recoveryReferencedPath) == 0) {
                    throw badImportRequest("Recovery file reference path has zero size : "
                            + recoveryReferencedPath);
                }

                // The file was already checked to be non-empty, but content that Gson parses to
                // null is still rejected below as empty.
                RecoveryFileReferenceAdto recoveryReference = gson
                        .fromJson(Files.readString(recoveryReferencedPath), RecoveryFileReferenceAdto.class);
                if (recoveryReference == null) {
                    throw badImportRequest("Recovery file reference path is empty : " + recoveryReferencedPath);
                }
                if (StringUtil.isEmpty(recoveryReference.importJobSignature)) {
                    throw badImportRequest("Recovery file reference path has no import job signature : "
                            + recoveryReferencedPath);
                }
                if (StringUtil.isEmpty(recoveryReference.movedToPath)) {
                    throw badImportRequest("Recovery file reference path has no moved to path : "
                            + recoveryReferencedPath);
                }
                if (!Files.exists(Paths.get(recoveryReference.movedToPath))) {
                    throw badImportRequest("The reference file was moved but the expected location does not exist : "
                            + recoveryReference.movedToPath);
                }

                ImportJob importJob = getLogic().importLogic().getImportJob(recoveryReference.importJobSignature);
                if (importJob != null && (importJob.getState() == ImportJobState.COMPLETED
                        || importJob.getState() == ImportJobState.POST_PROCESS_FAILED)) {
                    throw badImportRequest("The referenced file has already been imported. See job signature : "
                            + recoveryReference.importJobSignature);
                }

                // Mutates the caller's reference object, so createImportSession passes the
                // recovered location and signature on to addFile.
                reference.movedToPath = recoveryReference.movedToPath;
                reference.importJobSignature = recoveryReference.importJobSignature;
            } else {
                // Neither the file nor its recovery file exists, so the original path is reported.
                throw badImportRequest("File reference path does not exist : "
                        + referencedPath);
            }
        } catch (IOException e) {
            throw badImportRequest("Error accessing recovery file reference path : "
                    + recoveryReferencedPath + " : " + e.getMessage());
        }
    }

    // Lists import jobs for the visit, or for the searchAs user, filtered by state letters and by
    // a signature prefix. Each entry carries its allowed actions, and media is never included.
    @GET
    @PssPermissionRequired({
            PssPermission.ASSET_IMPORT_MANAGE_ALL,
            PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
            PssPermission.ASSET_IMPORT_MANAGE_OWN,
            PssPermission.ASSET_IMPORT,
    })
    @Operation(summary = "Returns a list of import jobs. The entries are sorted by creation timestamp in descending order.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Returns a list of import jobs",
                                content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                        schema = @Schema(implementation = ImportAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            }
    )
    public List<ImportAdto> getJobs(@QueryParam("states")
                                    @Parameter(description = "Include only the states specified, where each state is represented by a character appended together.\n"
                                                            + "These are 'p' Pending, 'r' Running, 's' Succeeded, 'f' Failed, and 'e' Ended.")
                                        String states,
                                    @QueryParam("owned")
                                    @Parameter(description = "Only list those that are owned by the user. Use with 'searchAs'.")
                                        boolean owned,
                                    @QueryParam("supervised")
                                    @Parameter(description = "Only list those whose owner is supervised by the user. Use with 'searchAs'.")
                                        boolean supervised,
                                    @QueryParam("signature")
                                    @Parameter(description = "Filter by this signature.")
                                        String signaturePrefix,
                                    @QueryParam("searchAs")
                                    @Parameter(description = "Perform the search as this user")
                                        String searchAs) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }
        ImportJobFilter filter = new ImportJobFilter();

        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);

        filter.states = parseFilterStates(states);

        // Wildcards in the prefix are escaped by StringUtil and "%" is appended, so "ab" matches
        // every signature that starts with "ab". An empty or null prefix means no signature
        // filter.
        filter.signatureLike = StringUtil.isEmpty(signaturePrefix) ? null
                : (StringUtil.escapePostgresqlWildcards(signaturePrefix) + "%");

        filter.setVisibility(true, owned, supervised, provider);

        List<ImportJob> jobs = getLogic().importLogic().findJobs(filter);
        return createListJson(jobs, getVisit());
    }

    // Bit mask: 1 pending, 2 running, 4 succeeded, 8 failed, 0x10 ended
    private static int parseFilterStates(String statesString) {
        // Empty input gives 31 (1|2|4|8|0x10), which means every state. For example, "pf" gives
        // 1|8 = 9. Letters are OR-ed, so repeats are harmless. Any other character, including an
        // upper-case letter, is a 400 that names the character.
        int states;
        if (StringUtil.isEmpty(statesString)) {
            states = 31;
        } else {
            states = 0;
            for (char c: statesString.toCharArray()) {
                switch (c) {
                    case 'p': states |= 1; break;
                    case 'r': states |= 2; break;
                    case 's': states |= 4; break;
                    case 'f': states |= 8; break;
                    case 'e': states |= 0x10; break;
                    default:
                        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                                .entity("Invalid character '" + c + "' in states").build());
                }
            }
        }
        return states;
    }

    // Registers a feed subscription on the controller given by feedId, using the same filters as
    // getJobs plus start and end times. It is constructed here with detailed and reportCount both
    // false, so its events take the list branch of createEvent.
    @POST
    @PssPermissionRequired({
            PssPermission.ASSET_IMPORT_MANAGE_ALL,
            PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
            PssPermission.ASSET_IMPORT_MANAGE_OWN,
            PssPermission.ASSET_IMPORT,
    })
    @Path("subscribe")
    @Hidden
    public CreateSubscriptionResponseAdto subscribe(AssetImportSubscriptionAdto data) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (data == null) {
            throw noData();
        }

        FeedController controller = getFeedController(data.feedId);

        ImportJobFilter filter = new ImportJobFilter();

        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);

        filter.states = parseFilterStates(data.states);
        filter.startDateTime = data.start;
        filter.endDateTime = data.end;

        filter.signatureLike = StringUtil.isEmpty(data.signaturePrefix) ? null
                : (StringUtil.escapePostgresqlWildcards(data.signaturePrefix) + "%");

        filter.setVisibility(true, data.owned, data.supervised, provider);

        // A null pageSize is replaced by 50 inside the subscription constructor.
        AssetImportJobSubscription subscription = new AssetImportJobSubscription(controller, filter, getLogic(),
                getVisit(), false, false, data.pageSize);
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Cancels through importLogic with the flag false. The HTTP session attributes are left in
    // place by this method.
    @POST
    @Path("/uploads/cancel")
    @Hidden
    public void cancelImportSession(AssetImportSessionRequestAdto request) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }
        SessionInfo info = new SessionInfo();
        validateSession(request, info);

        getLogic().importLogic().cancelImportSession(info.importSession, false);
    }

    // Only sets the flag on the live session. checkSessionKeepAlive is called at creation time
    // when uploadTimeout was requested, not here.
    @POST
    @Path("/uploads/keepalive")
    @Hidden
    public void keepSessionAlive(AssetImportSessionRequestAdto request) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }
        SessionInfo info = new SessionInfo();
        validateSession(request, info);

        info.importSession.keepAlive = true;
    }

    // JSON error body with fields error and message, used by the chunk upload. Its factories
    // return the exception without throwing it. Without an explicit status they use 400, and the
    // two shorter overloads pass a null message.
    public static class ChunkErrorAdto {
        public String error;
        public String message;

        public ChunkErrorAdto(String error, String message) {
            this.error = error;
            this.message = message;
        }

        public static WebApplicationException chunkError(Gson gson, Response.Status status, String key) {
            return chunkError(gson, status, key, null);
        }

        public static WebApplicationException chunkError(Gson gson, String key) {
            return chunkError(gson, Response.Status.BAD_REQUEST, key, null);
        }

        public static WebApplicationException chunkError(Gson gson, Response.Status status, String key, String message) {
            ChunkErrorAdto error = new ChunkErrorAdto(key, message);
            return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON)
                    .entity(gson.toJson(error)).build());
        }
    }

    // Accepts one chunk as a raw stream. The Content-MD5 and X-Import-Session-Id headers are
    // required and their absence is reported as JSON chunk errors. The session is then resolved as
    // for other endpoints, whose 404 is not a chunk error. The suspended AsyncResponse is passed
    // to importLogic().uploadChunk and is never resumed by this method itself.
    @PUT
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/chunked/{fileId}/{chunkId}")
    @Operation(summary = "Upload a chunk",
            responses = {
                    @ApiResponse(responseCode = "204", description = "Result of the upload"),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
                    @ApiResponse(responseCode = "404", description = "Upload session not found")
            }
    )
    public void uploadChunk(
            @Suspended final AsyncResponse response,
            @PathParam("fileId") String fileId,
            @PathParam("chunkId") String chunkId,
            InputStream chunk) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        } else if (getLogic().licenceLogic().isAssetImportUserBreach()) {
            throw ChunkErrorAdto.chunkError(gson, ERROR_MEDIA_USER_CAPACITY_EXCEEDED);
        }
        String md5 = getHttpRequest().getHeader("Content-MD5");
        if (StringUtil.isEmpty(md5)) {
            throw ChunkErrorAdto.chunkError(gson, "importChunkErrorNoMD5");
        }
        String sessionId = getHttpRequest().getHeader("X-Import-Session-Id");
        if (StringUtil.isEmpty(sessionId)) {
            throw ChunkErrorAdto.chunkError(gson, "importChunkErrorNoSessionId");
        }

        SessionInfo sessionInfo = new SessionInfo();
        validateSession(sessionId, sessionInfo);

        getLogic().importLogic().uploadChunk(response, sessionInfo.importSession.id, fileId, chunkId,
                chunk, md5, getAuditSession());
    }

    // The allowed-actions string is computed for the given visit, so the same job can show
    // different actions to different users.
    private static ImportAdto createJson(ImportJob importJob, PssVisit visit, boolean includeMedia) {
        return new ImportAdto(importJob, new ImportAllowedActions(importJob, visit).asString(), includeMedia);
    }

    // Output keeps the input order. getJobs documents that order as newest creation time first.
    private static List<ImportAdto> createListJson(List<ImportJob> imports, PssVisit visit) {
        List<ImportAdto> importAdtos = new ArrayList<>(imports.size());
        for (ImportJob importJob: imports) {
            importAdtos.add(createJson(importJob, visit, false));
        }

        return importAdtos;
    }

    // Subscription request fields are filled from JSON. signaturePrefix is the only public one,
    // and a null pageSize becomes 50 in the subscription.
    public static class AssetImportSubscriptionAdto extends CreateSubscriptionRequestAdto {
        String states;
        Instant start;
        Instant end;
        boolean owned;
        boolean supervised;
        public String signaturePrefix;
        String searchAs;
        Integer pageSize;
    }

    // Feed subscription that first sends a paged query result and then sends job changes. Listener
    // callbacks and createEvent share the visible, removed and modified collections and the flags,
    // always under this object's monitor. Listener calls are ignored until the first createEvent
    // has switched captureDeltas on.
    static class AssetImportJobSubscription extends FeedLogicSubscription implements PssServerListener.ImportListener {
        private final PssVisit visit;
        private final Logic logic;
        private final ImportJobFilter filter;
        private boolean requireQuery;
        private boolean captureDeltas;
        private final boolean detailed;
        private final boolean reportCount;
        private final Integer pageSize;

        /**
         * Ids the client is considered to hold, seeded by query results and kept up to date by
         * jobUpdated.
         */
        private final HashSet<Long> visibleImportJobs = new HashSet<>();
        private final HashSet<Long> removedImportJobs = new HashSet<>();
        /**
         * Latest queued copy per job id. A newer notification replaces an older one, so each id is
         * sent at most once per event.
         */
        private final HashMap<Long, ImportJob> modifiedImportJobs = new HashMap<>();
        /**
         * Starts at -1 so the first count event is sent even when no jobs are visible.
         */
        private int visibleCount = -1;
        public AssetImportJobSubscription(FeedController feed, ImportJobFilter filter, Logic logic, PssVisit visit, boolean detailed, boolean reportCount,
                Integer pageSize) {
            super(feed);
            this.filter = filter;
            // true makes the first createEvent run the paged query. Nothing in this class sets it
            // back to true.
            this.requireQuery = true;
            this.logic = logic;
            this.visit = visit;
            this.detailed = detailed;
            this.reportCount = reportCount;
            this.pageSize = pageSize != null ? pageSize : 50;
        }

        @Override
        public FeedEventAdto createEvent() {
            LOG.trace("AssetImportJobSubscription.createEvent(); query:%s", requireQuery);
            boolean query;
            // The flag is read and cleared, and delta capture is enabled, under the lock. The
            // query itself runs outside the lock, so notifications arriving during it are queued
            // in modifiedImportJobs and merged below.
            synchronized (this) {
                query = requireQuery;
                requireQuery = false;
                captureDeltas = true;
            }
            List<ImportJob> jobs = new ArrayList<>();
            List<Long> removeJobIds = new ArrayList<>();
            Integer readyImportCount = null;
            Integer totalCount = null;
            if (query) {
                if (detailed) {
                    // Setting includeMedia changes the shared filter, so it stays set for later
                    // queries and for the media decision in the detailed event.
                    filter.includeMedia = true;
                }
                // totalCount stays null unless a query ran on this call, so list events built from
                // deltas alone carry no total.
                PagedSearchResults<ImportJob> result = logic.importLogic().findJobs(filter, pageSize);
                totalCount = result.getTotalResultCount();
                jobs.addAll(result.getResults());
            }
            synchronized(this) {
                // Query results become visible, and any removal queued for them is cancelled,
                // because the client is about to receive them again.
                for (ImportJob job: jobs) {
                    visibleImportJobs.add(job.getId());
                    removedImportJobs.remove(job.getId());
                }
                // A queued copy replaces the queried one only if its version is higher. It is
                // removed from the map either way, so it is not appended a second time. For
                // example, queried v3 with queued v5 sends v5, while queued v2 is dropped and v3
                // is kept.
                if (!jobs.isEmpty() && !modifiedImportJobs.isEmpty()) {
                    for (int i = 0; i < jobs.size(); i++) {
                        ImportJob job = jobs.get(i);
                        ImportJob modifiedJob = modifiedImportJobs.remove(job.getId());
                        if ((modifiedJob != null) && (modifiedJob.getVersion() > job.getVersion())) {
                            jobs.set(i, modifiedJob);
                        }
                    }
                }
                // Queued changes for jobs not in the query result are appended after the query
                // results.
                if (!modifiedImportJobs.isEmpty()) {
                    jobs.addAll(modifiedImportJobs.values());
                    modifiedImportJobs.clear();
                }
                if (!removedImportJobs.isEmpty()) {
                    removeJobIds.addAll(removedImportJobs);
                    removedImportJobs.clear();
                }
                // In count mode an event is produced only when the visible count differs from the
                // last one sent. For example, 3 visible after 2 were reported gives 3, while 3
                // after 3 gives nothing.
                if (reportCount) {
                    int count = visibleImportJobs.size();
                    if (count != visibleCount) {
                        visibleCount = count;
                        readyImportCount = count;
                    }
                }
            }
            // Branch order is count mode, then detailed mode, then list mode. Detailed mode sends
            // only the first job, with media only when that job is finished and includeMedia is
            // set. List mode sends both changed jobs and removed ids.
            if (reportCount) {
                if (readyImportCount != null) {
                    return new FeedEventAdto.ReadyImportCount(readyImportCount);
                }
            } else if (detailed) {
                if (!jobs.isEmpty()) {
                    ImportJob job = jobs.get(0);
                    return new FeedEventAdto.DetailedImport(
                            createJson(job, visit, finishedJobs.contains(job.getState()) && filter.includeMedia)
                    );
                }
            } else {
                if (!jobs.isEmpty() || !removeJobIds.isEmpty()) {
                    return new FeedEventAdto.ImportList(createListJson(jobs, visit), removeJobIds, totalCount);
                }
            }

            // null is returned when the chosen branch has nothing to report.
            return null;
        }

        /**
         * Added, deleted and updated notifications are handled alike. Whether a job is shown or
         * removed depends only on filter.matches for the job passed in.
         */
        @Override
        public void importJobAdded(ImportJob job) {
            jobUpdated(job);
        }

        @Override
        public void importJobDeleted(ImportJob job) {
            jobUpdated(job);
        }

        @Override
        public void importJobUpdated(ImportJob job) {
            jobUpdated(job);
        }

        /**
         * A matching job is marked visible, its copy is queued and any pending removal is
         * cancelled. In count mode an event is triggered only when the job becomes newly visible,
         * since only then does the count change. A visible job that no longer matches has its
         * queued copy dropped, becomes invisible, is queued for removal and triggers an event. A
         * job that neither matches nor is visible is ignored.
         */
        private synchronized void jobUpdated(ImportJob job) {
            if (captureDeltas) {
                boolean currentlyVisible = visibleImportJobs.contains(job.getId());
                boolean shouldBeVisible = filter.matches(job);

                if (shouldBeVisible) {
                    if (!currentlyVisible) {
                        visibleImportJobs.add(job.getId());
                    }

                    modifiedImportJobs.put(job.getId(), job);
                    removedImportJobs.remove(job.getId());

                    if (!reportCount || !currentlyVisible) {
                        triggerEvent();
                    }
                } else if (currentlyVisible) {
                    modifiedImportJobs.remove(job.getId());
                    visibleImportJobs.remove(job.getId());

                    removedImportJobs.add(job.getId());
                    triggerEvent();
                }
            }
        }
    }
}
