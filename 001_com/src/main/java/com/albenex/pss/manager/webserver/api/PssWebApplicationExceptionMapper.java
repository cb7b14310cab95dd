package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Scanner;

import org.apache.cxf.jaxrs.impl.WebApplicationExceptionMapper;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.logging.FaultListener;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;

/**
 * Maps {@link WebApplicationException}s to responses the way PSS wants them handled, logging
 * the failing request along the way.
 */
@Provider
public class PssWebApplicationExceptionMapper extends WebApplicationExceptionMapper {
  private static final Log LOG = Log.makeLog();

  /**
   * The current request, used to describe it in the log.
   */
  @Context
  HttpServletRequest request;

  /**
   * Whether error details are put into the response entity.
   */
  private boolean addMessageToResponse = false;

  @Override
  public Response toResponse(WebApplicationException ex) {
    Response r = ex.getResponse();
    // A missing response falls back to a bare 500; JSON parse failures on a real response skip the
    // normal path and always become a 400.
    if (r == null) {
      r = Response.serverError().build();
    } else if (ex.getCause() instanceof JsonSyntaxException) {
      return buildResponseForJsonException(ex);
    }

    // An entity that is already set is never overwritten, so the error text is only added to
    // responses that have no body.
    boolean doAddMessage = r.getEntity() != null ? false : addMessageToResponse;

    /**
     * Let a registered FaultListener log the fault; if there is none or it doesn't handle it, we
     * log the exception ourselves.
     */
    Message msg = PhaseInterceptorChain.getCurrentMessage();
    FaultListener flogger = null;
    if (msg != null) {
      flogger = (FaultListener) PhaseInterceptorChain.getCurrentMessage()
          .getContextualProperty(FaultListener.class.getName());
    }

    // The message is built only if it will be put in the body or handed to a FaultListener;
    // otherwise the request is not read for it.
    String errorMessage =
        !doAddMessage && flogger == null ? null : buildErrorMessage(r, ex);

    // The FaultListener returning true means it has logged the fault, so the local logging is
    // skipped to avoid a duplicate.
    if (flogger != null && flogger.faultOccurred(ex, errorMessage, msg)) {
      // no logging from our side, FaultListener did it
    } else {
      // log the exception and the request on a single line, or with a stack trace when tracing
      // (or running in unit tests)
      String exceptionMessage = buildWebApplicationExceptionMessage(ex, ex);
      String errorMsg = buildErrorMessage(request, LOG.doTrace());
      if (LOG.doTrace() || OsUtil.RUNNING_IN_JUNIT) {
        LOG.info("%s %s\n%s", exceptionMessage, errorMsg, getStackTrace(ex));
      } else {
        LOG.info("%s %s", exceptionMessage, errorMsg);
      }
    }

    if (doAddMessage) {
      // replace the empty entity with the error message as plain text
      r = JAXRSUtils.copyResponseIfNeeded(r);
      r = JAXRSUtils.fromResponse(r)
          .entity(errorMessage)
          .type(MediaType.TEXT_PLAIN)
          .build();

    } else if (r.getEntity() != null && r.getEntity() instanceof String
        && r.getMediaType() == null) {
      // a plain string entity without a media type is sent as text/plain
      return Response.fromResponse(r).type(MediaType.TEXT_PLAIN).build();
    }

    return r;
  }

  private String buildWebApplicationExceptionMessage(WebApplicationException x, Throwable cause) {
    StringBuilder sb = new StringBuilder();
    if (cause.getMessage() != null) {
      sb.append("Message: ").append(cause.getMessage()).append(" ");
    }

    Response r = x.getResponse();
    // This check comes after x.getResponse() has already been called, so it never guards that
    // call.
    if (x != null) {
      sb.append("ResponseStatus: ").append(x.getResponse().getStatus()).append(" ");
      if (r.getEntity() != null) {
        sb.append(r.getEntity()).append(" ");
      }
    }

    return sb.toString();
  }

  private String buildErrorMessage(HttpServletRequest req, boolean includeEntity) {
    StringBuilder message = new StringBuilder();

    String entity = "(empty)";

    // The "\\A" delimiter makes the first token the whole stream, so the body is read in one
    // piece; any failure leaves "(empty)".
    try (InputStream is = req.getInputStream();
        Scanner s = new Scanner(is, "UTF-8")) {
      s.useDelimiter("\\A");
      entity = s.hasNext() ? s.next() : entity;
    } catch (Exception e) {
      // the request body may already have been consumed; keep the placeholder
    }

    message.append("URL: ").append(getOriginalURL(req)).append(" ");
    message.append("Method: ").append(req.getMethod()).append(" ");

    // Bodies are logged only when tracing is on, and never for GET.
    if (includeEntity && !req.getMethod().equals("GET")) {
      message.append("Entity: ").append(entity).append(" ");
    }
    return message.toString();
  }

  private String getOriginalURL(HttpServletRequest request) {
    String scheme = request.getScheme().toLowerCase();

    // For schemes other than http or https the port is always printed, since -1 never matches a
    // real port.
    int defaultPort = -1;
    if (scheme.equals("http")) {
      defaultPort = 80;
    }
    if (scheme.equals("https")) {
      defaultPort = 443;
    }

    int port = request.getServerPort();
    String portString = port == defaultPort ? "" : ":" + String.valueOf(port);

    String pathInfo = request.getPathInfo();
    pathInfo = pathInfo != null ? pathInfo : "";

    String queryString = request.getQueryString();
    queryString = queryString != null ? "?" + queryString : "";

    return String.format("%s://%s%s%s%s%s%s", scheme, request.getServerName(), portString,
        request.getContextPath(), request.getServletPath(), pathInfo, queryString);
  }

  private static String getStackTrace(Exception ex) {
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * This always answers 400 with text/plain; the parser's message is only exposed when
   * addMessageToResponse is set.
   */
  private Response buildResponseForJsonException(WebApplicationException ex) {

    String exceptionMessage = buildWebApplicationExceptionMessage(ex, ex.getCause());
    String errorMsg = buildErrorMessage(request, LOG.doTrace());

    if (LOG.doTrace()) {
      LOG.info("%s %s\n%s", exceptionMessage, errorMsg, getStackTrace(ex));
    } else {
      LOG.info("%s %s", exceptionMessage, errorMsg);
    }

    Response.ResponseBuilder response =
        Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN);
    if (addMessageToResponse) {
      // pass on the original parser message
      response.entity("Json syntax error: " + ex.getCause().getMessage());
    } else {
      response.entity("Invalid Json");
    }

    return response.build();
  }
}
