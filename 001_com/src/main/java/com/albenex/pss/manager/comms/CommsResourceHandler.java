package com.albenex.pss.manager.comms;

import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The base handler for a communications servlet resource and its associated HTTP methods.
 */
public class CommsResourceHandler extends AbstractHandler
{
  private String[] paths;

  private SecurityHandler securityHandler;

  private final String allow;

  /**
   * Create REST API handler.
   *
   * @param paths the REST API servlet paths to bind to.
   * @param securityHandler the security handler to use, or {@code null} simply to pass through all requests.
   */
  public CommsResourceHandler(String[] paths, SecurityHandler securityHandler)
  {
    this.paths = paths;
    this.securityHandler = securityHandler;
    // The Allow header value is built once, from the method interfaces this subclass implements.
    // Capacity 9 covers every method checked below. For example, a handler implementing only
    // PostHandler advertises POST.
    List<String> methods = new ArrayList<>(9);
    if (this instanceof GetHandler)
      methods.add(HttpMethod.GET.asString());
    if (this instanceof PostHandler)
      methods.add(HttpMethod.POST.asString());
    if (this instanceof PutHandler)
      methods.add(HttpMethod.PUT.asString());
    if (this instanceof DeleteHandler)
      methods.add(HttpMethod.DELETE.asString());
    if (this instanceof HeadHandler)
      methods.add(HttpMethod.HEAD.asString());
    if (this instanceof OptionsHandler)
      methods.add(HttpMethod.OPTIONS.asString());
    if (this instanceof MoveHandler)
      methods.add(HttpMethod.MOVE.asString());
    if (this instanceof ConnectHandler)
      methods.add(HttpMethod.CONNECT.asString());
    if (this instanceof TraceHandler)
      methods.add(HttpMethod.TRACE.asString());
    allow = StringUtil.cList(methods);
  }

  /**
   * Create REST API handler with single path.
   *
   * @param path the REST API servlet path to bind to.
   * @param securityHandler the security handler to use, or {@code null} simply to pass through all requests.
   */
  public CommsResourceHandler(String path, SecurityHandler securityHandler)
  {
    this(new String[] { path }, securityHandler);
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Response baseResponse = baseRequest.getResponse();
    // Another handler in the list has already answered this request, so it is left untouched.
    if (baseRequest.isHandled())
      return;

    // We only pay attention to the full path (without paramteters)
    if (!Arrays.asList(paths).contains(request.getPathInfo()))
      return;

    // Only an exact match of the path info, without query parameters, reaches this point. The
    // request is claimed before the security check, so no later handler answers it, even when
    // security rejects it.
    baseRequest.setHandled(true);

    // Security arbitrated by SecurityHandler (if one is set)
    if (securityHandler != null) {
      // Any status other than 200 after the security handler counts as a rejection it has already
      // written, and dispatch stops.
      securityHandler.handle(target, baseRequest, baseRequest, baseResponse);
      if (baseResponse.getStatus() != HttpServletResponse.SC_OK)
        return;
    }

    // Dispatch casts this handler to the interface for the method. A subclass that lacks that
    // interface throws ClassCastException, which becomes 405 with the Allow header. Methods
    // outside the switch take the default branch and get the same reply.
    HttpMethod method = HttpMethod.fromString(request.getMethod());
    try {
      switch (method) {
        case GET:
          ((GetHandler)this).handleGet(request, response);
          break;
        case POST:
          ((PostHandler)this).handlePost(request, response);
          break;
        case PUT:
          ((PutHandler)this).handlePut(request, response);
          break;
        case DELETE:
          ((DeleteHandler)this).handleDelete(request, response);
          break;
        case HEAD:
          ((HeadHandler)this).handleHead(request, response);
          break;
        case OPTIONS:
          ((OptionsHandler)this).handleOptions(request, response);
          break;
        case MOVE:
          ((MoveHandler)this).handleMove(request, response);
          break;
        case CONNECT:
          ((ConnectHandler)this).handleConnect(request, response);
          break;
        case TRACE:
          ((TraceHandler)this).handleTrace(request, response);
          break;
        default:
          // Method not handled by this server
          methodNotAllowed(response);
          break;
      }
    }
    catch (ClassCastException e) {
      // This handler does not implement the requested method
      methodNotAllowed(baseResponse);
    }
  }

  /**
   * Sends 405 with the method list computed in the constructor.
   */
  private void methodNotAllowed(HttpServletResponse response) throws IOException
  {
    response.addHeader(HttpHeader.ALLOW.asString(), allow);
    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }
}
