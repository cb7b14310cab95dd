package com.albenex.pss.manager.comms;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerCollection;

/**
 * The comms server's resource handlers: each request goes to the handlers in the order they were
 * added until one handles it. Handlers may be added while the server runs (discovery adds its
 * resources once it starts).
 */
public class CommsHandlerList extends HandlerCollection
{
  public CommsHandlerList()
  {
    // True lets the handler array change while the server runs, so handlers can be added after
    // start.
    super(true);
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Handler[] handlers = getHandlers();
    // Before start, or with no handlers, the request is left unhandled.
    if (handlers == null || !isStarted())
      return;

    for (Handler handler : handlers) {
      handler.handle(target, baseRequest, request, response);
      // Stops at the first handler that marks the request handled, so later handlers never see it.
      if (baseRequest.isHandled())
        return;
    }
  }
}
