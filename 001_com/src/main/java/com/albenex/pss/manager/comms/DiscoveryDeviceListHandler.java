package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.SecurityHandler;

/**
 * Handles PUT requests to the discovery device list REST API.
 */
public class DiscoveryDeviceListHandler extends CommsResourceHandler implements PutHandler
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
  public DiscoveryDeviceListHandler(String path, SecurityHandler securityHandler, Discovery discovery)
  {
    super(path, securityHandler);
    this.discovery = discovery;
  }

  @Override
  public void handlePut(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // The driver query parameter is not checked; if it is missing, null is passed on.
    String driver = request.getParameter("driver");
    DiscoveredDevice[] devices = JsonRequestParser.parse(request, response, DiscoveredDevice[].class);

    // An empty JSON array becomes a zero-length array and is accepted. Only a failed parse, an
    // empty body or a JSON null is rejected here.
    if (devices == null) {
      // Error may already have been sent by the parser
      if (!response.isCommitted())
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // If no date provided, use "now"
    long date = request.getDateHeader(HttpHeader.DATE.asString());
    // getDateHeader returns -1 when the header is absent, otherwise epoch milliseconds. A
    // malformed Date header makes it throw instead.
    if (date == -1) {
      LOG.trace("Request had no Date header: using current time");
      date = System.currentTimeMillis();
    }

    // Update discovery
    String sourceAddr = request.getRemoteAddr();
    try {
      discovery.updateDriverDeviceList(driver, devices, date, InetAddress.getByName(sourceAddr), "driver-PUT");
    }
    catch (Throwable e) {
      LOG.error(e, "Error updating discovered device list");
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // Details are in log
      return;
    }

    // 204 tells the driver the list was accepted and there is no body to read.
    response.setStatus(HttpServletResponse.SC_NO_CONTENT); // Success
  }
}
