/*
 * Answers a POST that asks for agent connection details for one device ID. JsonRequestParser turns
 * the body into a DevagentOpenRequestAdto. The ID, the local address the request arrived on and
 * the caller's address then go to Discovery, and its answer is written back as JSON. A failed
 * parse gives 400 unless the parser already sent an error, a throw from Discovery gives 500, and a
 * null answer gives 404.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;

import org.eclipse.jetty.security.SecurityHandler;

/**
 * Handle REST API requests for agent connection server.
 */
public class AgentConnectionServerHandler extends CommsResourceHandler implements PostHandler
{
  private static final Log LOG = Log.makeLog();

  private final Discovery discovery;

  public AgentConnectionServerHandler(String path, SecurityHandler securityHandler, Discovery discovery)
  {
    super(path, securityHandler);
    this.discovery = discovery;
  }

  @Override
  public void handlePost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    DevagentOpenRequestAdto openRequest = JsonRequestParser.parse(request, response, DevagentOpenRequestAdto.class);

    // A body without a did field still parses, but to an object whose did is null, so it is
    // rejected here as well.
    if ((openRequest == null) || (openRequest.did == null)) {
      // Error may already have been sent by the parser
      if (!response.isCommitted())
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    DevagentOpenResponseAdto openResponse;
    String sourceAddr = request.getRemoteAddr();
    String localAddr = request.getLocalAddr();
    try {
      // Both addresses come from the servlet request as text and are turned into InetAddress here.
      // A throw from either conversion, or from Discovery, is logged and becomes 500.
      openResponse = discovery.handleAgentConnectionServerOpenRequest(openRequest.did, InetAddress.getByName(localAddr), InetAddress.getByName(sourceAddr));
    }
    catch (Throwable e)
    {
      LOG.error(e, "Error handling agent connection server open request");
      // Details are in log
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    // A null answer is treated as no such device, so 404 is sent here rather than the 204 that
    // JsonResponseWriter would send for null.
    if (openResponse == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    else
      JsonResponseWriter.write(response, openResponse);
  }
}
