/*
 * Answers the grid file API for one file space. Paths go through the space's FileStoreController,
 * which reports a length or opens a ranged stream. getFileInfo returns only a Content-Length
 * header. readFile streams the bytes as octet-stream. Any IOException from looking up the
 * controller or opening the file becomes a status code plus an error-meaning header, via error().
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.webserver.api.GridFilesystemResource;
import com.albenex.pss.util.IoUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

/**
 * Serves the core's file spaces to grid workers (their FileStoreGridDriver) through
 * /api/gridfs. Files are read through the file space's controller, so they arrive decrypted, and
 * failures are answered with their meaning in a header.
 */
public class GridFsRequestHandler {

    private final FileStorageLogic fileStorageLogic;

    public GridFsRequestHandler(FileStorageLogic fileStorageLogic) {
        this.fileStorageLogic = fileStorageLogic;
    }

    public Response getFileInfo(long fileSpaceId, String path) {
        try {
            long length = fileStorageLogic.getFileStoreController(fileSpaceId).getLength(path);
            // The length is sent as a header with no body.
            return Response.ok().header(HttpHeaders.CONTENT_LENGTH, length).build();
        } catch (IOException e) {
            return error(e);
        }
    }

    public Response readFile(long fileSpaceId, String path, long offset, Long length) {
        InputStream is;
        // The stream is opened here, before the response is built, so a missing file or an
        // unavailable space still gets an error status. Once the 200 is committed, a failure
        // during copying cannot change it.
        try {
            is = fileStorageLogic.getFileStoreController(fileSpaceId).read(path, offset, length);
        } catch (IOException e) {
            return error(e);
        }
        // From here the body owns the stream. The finally closes it once copying ends, whether or
        // not the copy succeeded.
        StreamingOutput body = os -> {
            try {
                IoUtil.copyInputStreamToOutputStream(is, os, 65536);
            } finally {
                IoUtil.close(is);
            }
        };
        return Response.ok(body, MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
    }

    /**
     * Checks run in order. FileNotFoundException gives 404 NO_SUCH_FILE.
     * FileStoreUnavailableException gives 503, with its reason mapped. Any other IOException gives
     * 500 FS_BROKEN. Example: a space with reason INACTIVE answers 503 with FS_INACTIVE.
     */
    private static Response error(IOException e) {
        FileStoreDriver.ErrorMeaning meaning;
        Response.Status status;
        if (e instanceof FileNotFoundException) {
            meaning = FileStoreDriver.ErrorMeaning.NO_SUCH_FILE;
            status = Response.Status.NOT_FOUND;
        } else if (e instanceof FileStoreUnavailableException) {
            switch (((FileStoreUnavailableException) e).getReason()) {
                case INACTIVE:
                    meaning = FileStoreDriver.ErrorMeaning.FS_INACTIVE;
                    break;
                case NOT_FOUND:
                    meaning = FileStoreDriver.ErrorMeaning.FS_NOT_FOUND;
                    break;
                // Reasons other than INACTIVE and NOT_FOUND are still 503, but are reported as
                // FS_BROKEN.
                default:
                    meaning = FileStoreDriver.ErrorMeaning.FS_BROKEN;
                    break;
            }
            status = Response.Status.SERVICE_UNAVAILABLE;
        } else {
            meaning = FileStoreDriver.ErrorMeaning.FS_BROKEN;
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        // The enum constant's name is sent, so a reader can turn the header back into ErrorMeaning
        // with valueOf.
        return Response.status(status).header(GridFilesystemResource.ERROR_MEANING_HDR, meaning.name()).build();
    }
}
