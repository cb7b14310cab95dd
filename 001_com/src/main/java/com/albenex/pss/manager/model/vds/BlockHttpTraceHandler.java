package com.albenex.pss.manager.model.vds;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Answers every TRACE request with 405 Method Not Allowed, so that no request is echoed back; all
 * other requests go on to the next handler.
 */
public class BlockHttpTraceHandler extends AbstractHandler
{
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Requests with other methods are left unhandled, so later handlers in the chain can take
        // them.
        if (HttpMethod.TRACE.is(request.getMethod()))
        {
            // Marking it handled keeps later handlers from also answering.
            baseRequest.setHandled(true);
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }
}
