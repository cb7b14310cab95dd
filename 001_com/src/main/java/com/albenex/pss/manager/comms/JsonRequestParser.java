package com.albenex.pss.manager.comms;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MIMEParse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A parser for JSON requests.
 */
public class JsonRequestParser
{
  private static final Log LOG = Log.makeLog();

  // Modest length
  private static final int DEFAULT_MAX_CONTENT_LENGTH = 65536;

  // Gson instance is thread-safe. Default, use lazy initialization
  private static Gson gson; // Lazy initialization

  /**
   * Parse a JSON stream within an HTTP Request.
   * <p>
   * The HTTP Content-type must be {@code application/json} (optionally with the UTF-8 character set), and the Content-Length must be present and not exceed 64KB.
   * If the Content-type is not {@code application/json}, this will set a 415 response status.
   * If the Content-Length is not present, this will set a 411 response status.
   * If the Content-Length exceeds 64KB, this will set a 413 response status.
   * If the JSON is not valid but has no reported IO errors from the stream, this will set a 400 response status.
   * If the JSON is not valid and has reported IO errors from the stream, the stream IO exception is thrown.
   * If some other error occurred, this will set a 500 response status.
   * <p>
   * This parser is intended primarily for REST APIs.
   * <p>
   * To changer from the default, use {@link #parse(HttpServletRequest, HttpServletResponse, Class, int, Gson)}.
   *
   * @param <T> the object type to return.
   * @param request the HTTP request.
   * @param response the HTTP response.
   * @param type the object type to return.
   *
   * @return the object parsed, or {@code null} if invalid JSON.
   *
   * @throws IOException if there was a stream IO error.
   */
  public static <T> T parse(HttpServletRequest request, HttpServletResponse response, Class<T> type) throws IOException
  {
    // Uses the 65536-byte limit. A declared length of 65536 is accepted; 65537 gets 413.
    return parse(request, response, type, DEFAULT_MAX_CONTENT_LENGTH, null); // null is defaulted to a Gson with default factories
  }

  /**
   * Parse a JSON stream within an HTTP Request, with the option to over-ride the maximum content length and use a custom Gson parser.
   * <p>
   * The HTTP Content-type must be {@code application/json} (optionally with the UTF-8 character set), and the Content-Length must be present and not exceed {@code maxContentLength}.
   * If the Content-type is not {@code application/json}, this will set a 415 response status.
   * If the Content-Length is not present, this will set a 411 response status.
   * If the Content-Length exceeds {@code maxContentLength}, this will set a 413 response status.
   * If the JSON is not valid but has no reported IO errors from the stream, this will set a 400 response status.
   * If the JSON is not valid and has reported IO errors from the stream, the stream IO exception is thrown.
   * If some other error occurred, this will set a 500 response status.
   * <p>
   * This parser is intended primarily for REST APIs.
   *
   * @param <T> the object type to return.
   * @param request the HTTP request.
   * @param response the HTTP response.
   * @param type the object type to return.
   * @param maxContentLength the maximum length of the JSON stream.
   * @param gson the Gson object to use when parsing JSON (or {@code null} for default).
   *
   * @return the object parsed, or {@code null} if invalid JSON.
   *
   * @throws IOException if there was a stream IO error.
   */
  public static <T> T parse(HttpServletRequest request, HttpServletResponse response, Class<T> type, int maxContentLength, Gson gson) throws IOException
  {
    // Check client content type is what the server expects
    if ((request.getContentType() == null) ||
       (!(MIMEParse.mimeTypesMatch("application/json;charset=UTF-8", request.getContentType(), true)) &&
          (!MIMEParse.mimeTypesMatch("application/json", request.getContentType(), true)))) {
      // Plain application/json and application/json with charset UTF-8 both pass. A missing
      // Content-Type also gets 415.
      response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      return null;
    }

    // Reject if entity size is unknown or too large
    if (request.getContentLength() == -1) {
      // An unknown length, as with chunked bodies, reports -1 and is refused. This lets the size
      // limit be checked before any byte is read.
      response.sendError(HttpServletResponse.SC_LENGTH_REQUIRED); // Content-length must be known before parsing
      return null;
    }
    else if (request.getContentLength() > maxContentLength) {
      response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE); // Too large
      return null;
    }

    // This assigns the parameter only. A caller passing its own Gson never touches the shared
    // default.
    if (gson == null)
      gson = getDefaultGson();

    // Read and parse the stream into a usable object
    try {
      try
      {
        // An empty body or a literal JSON null yields null without any status being set. Callers
        // must therefore handle null while the response is still uncommitted.
        return gson.fromJson(IoUtil.utf8Reader(request.getInputStream()), type);
      }
      catch (JsonIOException e)
      {
        // Gson wraps IOException in JsonIOException, so handle as an IO error
        if (e.getCause() instanceof IOException)
        {
          LOG.error(e, "Error reading JSON for %s from request", type.getSimpleName());
          // The underlying IOException is rethrown, so a broken client stream propagates to the
          // caller instead of becoming 400.
          throw (IOException)e.getCause();
        }
        throw e; // Other exception, let handler below sort it out
      }
      catch (JsonSyntaxException e)
      {
        LOG.error(e, "Error parsing JSON for %s from request", type.getSimpleName());
        // Syntax errors (not IO errors)
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return null;
      }
    }
    catch (IOException e)
    {
      // This catch comes before the Throwable catch, so IO errors are not turned into 500.
      throw e;
    }
    catch (Throwable e)
    {
      // Anything else, including a non-IO JsonIOException or a runtime error from Gson, becomes
      // 500 and a null result.
      LOG.error(e, "Error parsing JSON for %s from request", type.getSimpleName());
      // Other error, details in log
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return null;
    }
  }

  /**
   * Create a default Gson parser for pss JSON.
   * <p>
   * This is a singleton instance. The Gson instance is immutable and so thread-safe.
   *
   * @return the parser.
   */
  private static synchronized Gson getDefaultGson()
  {
    // The check runs under the class lock, so concurrent first calls build only one instance.
    if (gson == null) {
      GsonBuilder builder = new GsonBuilder();
      gson = builder.create();
    }

    return gson;
  }
}
