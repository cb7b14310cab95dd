/*
 * Builds JAX-RS exceptions that already carry a JSON error response. Every constructor except the
 * one taking a Response goes through buildResponse, which wraps an optional error code, a message
 * key and the stringized arguments in an ErrorAdto. The status is 400 Bad Request unless one is
 * given.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class PssWebApplicationException extends WebApplicationException {
  private static final long serialVersionUID = 1L;

  public PssWebApplicationException(Response r) {
    super(r);
  }

  public PssWebApplicationException(String key, Object... args) {
    super(buildResponse(Response.Status.BAD_REQUEST, null, key, args));
  }

  public PssWebApplicationException(Response.Status status, String key, Object... args) {
    super(buildResponse(status, null, key, args));
  }

  public PssWebApplicationException(ErrorAdto.Code code, String key, Object... args) {
    super(buildResponse(Response.Status.BAD_REQUEST, code, key, args));
  }

  /**
   * Gives a 400 response whose entity carries the FEED_EXPIRED code and the feed id as its only
   * argument.
   */
  public static PssWebApplicationException newFeedExpired(String feedId) {
    return new PssWebApplicationException(ErrorAdto.Code.FEED_EXPIRED, "errorFeedExpired", feedId);
  }

  private static Response buildResponse(Response.Status status, ErrorAdto.Code errorCode, String key,
      Object... args) {
    // errorCode is null when called from the key-only constructors, so the ErrorAdto then gets no
    // code.
    return Response.status(status)
        .entity(new ErrorAdto(errorCode, key, StringUtil.stringizeArray(args)))
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }
}
