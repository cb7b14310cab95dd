/*
 * Logs a throwable and returns a plain-text 500 "Server Error" response, but returns null for
 * WebApplicationException and leaves that case to the caller.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class PssGeneralExceptionMapper {

    
    private static final Log LOG = Log.makeLog();
    
    public Response toResponse(Throwable throwable) {
        if (throwable instanceof WebApplicationException) {
            return null;
        }
            
        LOG.error(throwable, "Uncaught error during web request");
        return Response.status(500).entity("Server Error")
            .type(MediaType.TEXT_PLAIN)
            .build();
    }
}
