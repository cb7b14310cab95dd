/*
 * Root resource under "gridfs" that serves files from numbered file spaces to callers using the
 * GRID auth type. HEAD returns file information and GET returns file content. Both delegate
 * straight to the GridFsRequestHandler from the file storage logic, which builds the whole
 * Response. The path after "files/" may contain slashes, and the file space id must be digits.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.filestore.GridFsRequestHandler;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@Path("gridfs")
@PssPermissionRequired(type = ApiAuthType.GRID)
public class GridFilesystemResource extends PssRootResource {

    public static final String ERROR_MEANING_HDR = "X-Error-Meaning";

    @HEAD
    @Path("{fs:\\d+}/files/{path:.*}")
    public Response getFileInfo(
            @PathParam("fs") long fileSpaceId,
            @PathParam("path") String path) {
        return getHandler().getFileInfo(fileSpaceId, path);
    }

    /**
     * Offset is a primitive long, so an absent query parameter becomes 0; len is a Long, so an
     * absent value reaches the handler as null.
     */
    @GET
    @Path("{fs:\\d+}/files/{path:.*}")
    public Response readFile(
            @PathParam("fs") long fileSpaceId,
            @PathParam("path") String path,
            @QueryParam("offset") long offset,
            @QueryParam("len") Long length) {
        return getHandler().readFile(fileSpaceId, path, offset, length);
    }

    /**
     * The handler is fetched from the logic on every call rather than cached in a field.
     */
    private GridFsRequestHandler getHandler() {
        return getLogic().fileStorageLogic().getGridFsRequestHandler();
    }

}
