/*
 * Keeps a per-session map, stored as a session attribute, from attachment id to
 * AttachedFileWithMetadata, so a file registered during an upload request can be claimed by a
 * later request in the same session. createAttachedFile validates the upload metadata and saves a
 * new AttachedFile record. It registers that record in the map, along with each chunk's file for
 * chunked uploads, and returns the metadata with the new id. getUploadedAttachedFile later removes
 * the entry and requires the file to be uploaded. Readers never start a session, while writers
 * create one if needed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentUploadFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileChunkedFileInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileWithMetadata;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AttachedFiles {
    private static final String ATTACHED_FILE_METADATA = "pssAttachedFileMetadata";

    private AttachedFiles() {
        // prevent construction
    }

    public static AttachedFileUploadMetadataAdto createAttachedFile(AttachedFileUploadMetadataAdto data,
                    HttpServletRequest request, Logic logic, AttachedFile.AttachmentType attachmentType) {
        if (data == null) {
            throw PssResource.noData();
        }
        if (StringUtil.isEmpty(data.fileName)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No file name").build());
        }
        // The size from the client is compared with the configured maximum. For example, with a
        // limit of 100, a size of 101 fails and 100 passes.
        long size = data.size;
        long maxAttachmentSize = logic.getInitSettings().getMaxAttachmentSize();
        if (size > maxAttachmentSize) {
            throw new PssWebApplicationException("errorAttachmentTooBig", maxAttachmentSize);
        }
        // A chunked upload without a checksum is rejected before anything is written.
        if (data.chunked && StringUtil.isEmpty(data.chunkSha256)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Chunked upload requires checksum").build());
        }

        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            AttachedFile file = new AttachedFile(FileUtil.sanitizeFilename(data.fileName), attachmentType);
            // The space check runs on the unsaved record, so a refusal throws before save is
            // reached.
            if (!logic.isSpaceAvailableForAttachment(file, size)) {
                throw new PssWebApplicationException("errorAttachmentNoSpace");
            }
            ctxt.db.attachedFiles.save(file);

            if (data.chunked) {
                try {
                    ChunkedAttachmentUploadFile chunkInfo
                                    = logic.attachmentUploadLogic().createFile(data.chunkSha256, size, file);
                    chunkInfo.getChunks().forEach(chunk -> setAttachedFileMetadata(request, chunk.getChunkAttachedFile().getId().longValue(),
                                    new AttachedFileWithMetadata(chunk.getChunkAttachedFile())));
                    data.chunkInfo = AttachedFileChunkedFileInfoAdto.from(chunkInfo);
                } catch (Exception e) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                                    .entity("Failed to create chunked upload file: " + e.getMessage()).build());
                }
            }

            ctxt.commit();
            // The id is read after commit and returned to the client inside the same metadata
            // object it sent.
            data.id = file.getId();

            setAttachedFileMetadata(request, file.getId().longValue(), new AttachedFileWithMetadata(file));
        }
        return data;
    }

    public static AttachedFile getUploadedAttachedFile(HttpServletRequest request, long fileId) {
        AttachedFileWithMetadata attachedFileWithMetadata = getAttachedFileWithMetadata(request, fileId);
        if (attachedFileWithMetadata == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                            .entity("Attachment does not belong to logged in session").build());
        }
        AttachedFile af = attachedFileWithMetadata.getAttachedFile();
        if (!af.isUploaded()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                            .entity("Attachment has not been uploaded").build());
        }
        return af;
    }

    /**
     * Removes the entry as it reads it, so an attachment can be claimed once; a second call for
     * the same id returns null.
     */
    public static AttachedFileWithMetadata getAttachedFileWithMetadata(HttpServletRequest request, long attachmentId) {
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(request, false);
        return data.remove(attachmentId);
    }

    public static boolean hasAttachedFile(HttpServletRequest request, long attachmentId) {
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(request, false);
        // Unlike getAttachedFileWithMetadata, this only looks and leaves the entry in place.
        return data.get(attachmentId) != null;

    }

    public static void setAttachedFileMetadata(HttpServletRequest request, long attachmentId,
                    AttachedFileWithMetadata attachedFileWithMetadata) {
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(request, true);
        data.put(attachmentId, attachedFileWithMetadata);
    }

    public static void setAttachedFileMetadata(HttpSession session, long attachmentId,
                    AttachedFileWithMetadata attachedFileWithMetadata) {
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadata(session, true);
        data.put(attachmentId, attachedFileWithMetadata);
    }

    public static void updateAttachedFileMetadata(HttpServletRequest request, long attachmentId,
                    Consumer<AttachedFileWithMetadata> updater) {
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(request, false);
        // If no entry exists for the id, the updater receives null.
        updater.accept(data.get(attachmentId));
    }

    private static Map<Long, AttachedFileWithMetadata> getAttachedFileMetadataWithRequest(HttpServletRequest request, boolean create) {
        // With create false no session is started, and a missing session yields an empty map tied
        // to nothing.
        HttpSession session = request.getSession(create);
        return getAttachedFileMetadata(session, create);
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, AttachedFileWithMetadata> getAttachedFileMetadata(HttpSession session, boolean create) {
        if (session == null) {
            return new HashMap<>();
        }

        // The attribute is written below by this class with a map of this type, hence the
        // unchecked cast.
        Map<Long, AttachedFileWithMetadata> data = (Map<Long, AttachedFileWithMetadata>) session.getAttribute(ATTACHED_FILE_METADATA);
        if (data == null && create) {
            data = new HashMap<>();
            session.setAttribute(ATTACHED_FILE_METADATA, data);
        }

        // When the map is absent and create is false, a fresh empty map is returned and not
        // stored. Writes to it are therefore lost, and reads find nothing.
        return data == null ? new HashMap<>() : data;
    }
}
