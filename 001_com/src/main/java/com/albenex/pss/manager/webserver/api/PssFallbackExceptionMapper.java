/*
 * Maps any throwable that no more specific JAX-RS mapper handles to a plain-text response. Gson
 * syntax errors become 400, and when the cause is a NumberFormatException its message is included
 * in the body. Everything else is logged and returns 500 "Server Error"; a Jetty EofException,
 * raised when the client disconnected, is logged without its stack trace.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.Log;
import com.google.gson.JsonSyntaxException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.eclipse.jetty.io.EofException;

public class PssFallbackExceptionMapper implements ExceptionMapper<Throwable> {
    
    private static final Log LOG = Log.makeLog();

    @Override
    public Response toResponse(Throwable t) {
        if (t instanceof JsonSyntaxException){
            if (t.getCause() instanceof NumberFormatException) {
                return Response.status(400).entity("Invalid data " + t.getCause().getMessage())
                    .type("text/plain")
                    .build();
            } 
            return Response.status(400).entity("Invalid json")
                .type(MediaType.TEXT_PLAIN)
                .build();
        }
                  
        if (t instanceof EofException) {
            LOG.error("Client disconnected while reading web response.");
        } else {
            LOG.error(t, "Uncaught error during web request");
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Server Error")
            .type(MediaType.TEXT_PLAIN)
            .build();
    }
    
    
}
