package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.security.SecurityHandler;

/**
 * Handles POST requests to the discovery driver instance REST API.
 */
public class DiscoveryDriverInstanceHandler extends CommsResourceHandler implements PostHandler
{
  private static final Log LOG = Log.makeLog();

  // Discovery
  private Discovery discovery;

  /**
   * Create REST API handler.
   *
   * @param path the REST API servlet path to bind to.
   * @param securityHandler the security handler to use, or {@code null} simply to pass through all requests.
   * @param discovery the discovery object.
   */
  public DiscoveryDriverInstanceHandler(String path, SecurityHandler securityHandler, Discovery discovery)
  {
    super(path, securityHandler);
    this.discovery = discovery;
  }

  @Override
  public void handlePost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    DiscoveryDriverAdto driver = JsonRequestParser.parse(request, response, DiscoveryDriverAdto.class);

    // A missing driver name is rejected as 400. If the parser already committed 415, 411, 413 or
    // 400, nothing more is sent.
    if ((driver == null) || (driver.driver == null)) {
      // Error may already have been sent by the parser
      if (!response.isCommitted())
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    try {
      // Any failure in discovery, including runtime errors, becomes 500 with the details logged.
      discovery.updateDriverInstanceData(driver);
    }
    catch (Throwable e)
    {
      LOG.error(e, "Error handling driver instance data request");
      // Details are in log
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }


    response.setStatus(HttpServletResponse.SC_NO_CONTENT); // Success
  }
}
