package com.albenex.pss.manager.comms;

import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A writer for JSON responses.
 */
public class JsonResponseWriter
{
  private static final Log LOG = Log.makeLog();

  // Gson instance is thread-safe. Default, use lazy initialization
  private static Gson gson; // Lazy initialization

  /**
   * Write a JSON stream within an HTTP Response.
   * <p>
   * This will set a 200 response status and the HTTP Content-type to {@code application/json} and the character set UTF-8.
   * If there is an error, this will set a 500 response status.
   * <p>
   * To changer from the default, use {@link #write(HttpServletResponse, Object, Gson)}.
   *
   * @param response the HTTP response.
   * @param reply the object to write (or {@code null} to set a 204 response code and no JSON will be returned).
   *
   * @throws IOException if there was a stream IO error.
   */
  public static void write(HttpServletResponse response, Object reply) throws IOException
  {
    write(response, reply, null); // null is defaulted to a Gson with default factories
  }

  /**
   * Write a JSON stream within an HTTP Response, with the option to use a custom Gson writer.
   * <p>
   * This will set a 200 response status and the HTTP Content-type to {@code application/json} and the character set UTF-8.
   * If there is an error, this will set a 500 response status.
   *
   * @param response the HTTP response.
   * @param reply the object to write (or {@code null} to set a 204 response code and no JSON will be returned).
   * @param gson the Gson object to use when writing JSON (or {@code null} for default).
   *
   * @throws IOException if there was a stream IO error.
   */
  public static void write(HttpServletResponse response, Object reply, Gson gson) throws IOException
  {
    // Null objects just return 204
    if (reply == null)
    {
      // A null reply gets 204 with no body and no content type.
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }

    if (gson == null)
      gson = getDefaultGson();

    // Generate and write the new object
    response.setStatus(HttpServletResponse.SC_OK);
    // The content type is set before getWriter is called, so the writer encodes in UTF-8.
    response.setContentType("application/json;charset=UTF-8");
    try
    {
      try
      {
        // toJson finishes before anything is written, so a serialization failure still leaves the
        // response uncommitted. println adds a line separator after the JSON.
        response.getWriter().println(gson.toJson(reply));
      }
      catch (JsonIOException e) // Gson wraps IOException in JsonIOException, so handle as an IO error
      {
        if (e.getCause() instanceof IOException)
        {
          LOG.error(e, "Error writing JSON for %s to response", reply.getClass().getSimpleName());
          // IO errors propagate to the caller, and no error status is attempted.
          throw (IOException)e.getCause();
        }
        throw e; // Other exception, let handler below sort it out
      }
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Throwable e) // Other error, details in log
    {
      // A serialization failure that is not an IO error replaces the unsent 200 with 500.
      LOG.error(e, "Error generating JSON for %s to reponse", reply.getClass().getSimpleName());
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Create a default Gson writer for pss JSON.
   * <p>
   * This is a singleton instance. The Gson instance is immutable and so thread-safe.
   *
   * @return the writer.
   */
  private static synchronized Gson getDefaultGson()
  {
    // The class lock makes concurrent first calls share one instance.
    if (gson == null)
    {
      GsonBuilder builder = new GsonBuilder();
      gson = builder.create();
    }

    return gson;
  }
}
