/*
 * Receives callbacks from an external redaction service: user authorization, token refresh,
 * analysis and export status updates, and video lookups. Each endpoint converts the incoming DTO
 * into a logic model with that model's static from method, passes it to the redaction logic from
 * getLogic(), and converts any result back into a response DTO. Failures leave as a
 * WebApplicationException built by callbackError, whose body is a CallbackErrorAdto in JSON
 * holding a message, the status as a string and a code specific to the endpoint. An init setting,
 * read again on each request, turns on logging of request payloads.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.calipsa.model.AnalysisUpdate;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthRequest;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaRefreshRequest;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaRefreshResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVideoResponse;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.calipsa.AnalysisUpdateAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.AuthorizationRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.AuthorizationResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.CallbackErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.ExportUpdateAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.RefreshTokenRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.RefreshTokenResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.calipsa.VideoResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Controller;

/**
 * The class-level permission type REDACTION_CALLBACK applies to every endpoint below, since no
 * method overrides it.
 */
@Controller
@PssPermissionRequired(type = ApiAuthType.REDACTION_CALLBACK)
@Path("/redaction/callback")
public class CalipsaRedactionCallbackResource extends PssRootResource
{
    private final static Log LOG = Log.makeLog();

    /**
     * Used only to serialize error bodies and the debug logging of payloads.
     */
    private final Gson gson = MetadataGsonBuilder.createSimpleGson();

    /**
     * The JSON is both the exception message and the response entity, so the catch blocks that log
     * e.getMessage() print the JSON error body.
     */
    private static WebApplicationException callbackError(String json, int status)
    {
        return new WebApplicationException(json,
                Response.status(status).entity(json).type(MediaType.APPLICATION_JSON_TYPE).build());
    }

    @POST
    @Path("authorized")
    public AuthorizationResponseAdto authorized(AuthorizationRequestAdto authAdto)
    {
        // This null check sits outside the try, so its 400 reaches the caller without passing
        // through the logging catch blocks.
        if (authAdto == null)
            throw callbackError(gson.toJson(new CallbackErrorAdto("Missing authorization data", "400",
                    "400-cb-authorized")), 400);
        try
        {
            CalipsaAuthRequest authRequest = CalipsaAuthRequest.from(authAdto);
            // A null response from checkUserAuth means the credentials were rejected, and it is
            // turned into a 401.
            CalipsaAuthResponse authResponse = getLogic().calipsaRedactionLogic().checkUserAuth(authRequest);
            if (authResponse == null)
                throw callbackError(
                        gson.toJson(new CallbackErrorAdto("Unauthorized", "401", "401-cb-authorized")), 401);
            else
                return AuthorizationResponseAdto.from(authResponse);
        }
        catch (WebApplicationException e)
        {
            // This catch must come before the Throwable one: it rethrows the 401 built in the try
            // unchanged instead of letting it be turned into a 500.
            LOG.warn("Error in authorized callback: %s", e.getMessage());
            throw e;
        }
        catch (Throwable e)
        {
            LOG.warn("Error in authorized callback: %s", e.getMessage());
            // Any other failure, including one from CalipsaAuthRequest.from, becomes a 500 whose
            // message is the exception's own message.
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto(e.getMessage(), "500", "500-cb-authorized")), 500);
        }
    }

    @POST
    @Path("refreshtoken")
    public RefreshTokenResponseAdto refreshToken(RefreshTokenRequestAdto refreshAdto)
    {
        if (refreshAdto == null)
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto("Missing refresh token data", "400", "400-cb-refreshtoken-missed")),
                    400);
        try
        {
            CalipsaRefreshRequest refreshRequest = CalipsaRefreshRequest.from(refreshAdto);
            // This follows the same pattern as authorized: a null result is mapped to 401 and is
            // rethrown unchanged by the catch below.
            CalipsaRefreshResponse refreshResponse = getLogic().calipsaRedactionLogic().refreshUserAuth(refreshRequest);
            if (refreshResponse == null)
                throw callbackError(
                        gson.toJson(new CallbackErrorAdto("Unauthorized", "401", "401-cb-refreshtoken")), 401);
            else
                return RefreshTokenResponseAdto.from(refreshResponse);
        }
        catch (WebApplicationException e)
        {
            LOG.warn("Error in refresh token callback: %s", e.getMessage());
            throw e;
        }
        catch (Throwable e)
        {
            LOG.warn("Error in refresh token callback: %s", e.getMessage());
            // Unexpected failures here map to 400 with the code 400-cb-refreshtoken-err, not to
            // 500 as in the other endpoints.
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto(e.getMessage(), "400", "400-cb-refreshtoken-err")), 400);
        }
    }

    @POST
    @Path("analysis")
    public void analysisUpdate(AnalysisUpdateAdto analysisAdto)
    {
        if (analysisAdto == null)
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto("Missing analysis update data", "400", "400-cb-analysis")), 400);

        try
        {
            // The flag is read per request; when it is set, the whole incoming DTO is logged as
            // JSON before any conversion.
            if (getLogic().getInitSettings().getCalipsaRedactionRequestDebugEnabled())
                LOG.info("REQUEST(cb-analysis): %s", gson.toJson(analysisAdto));
            getLogic().calipsaRedactionLogic().updateAnalysis(AnalysisUpdate.from(analysisAdto));
            // The method is void, so the 204 No Content status is set directly on the servlet
            // response after the update succeeds.
            getResourceContext().getHttpResponse().setStatus(204);
        }
        catch (IllegalArgumentException | DateTimeParseException e)
        {
            // DateTimeParseException is not an IllegalArgumentException, so both are listed;
            // either one means a malformed payload and gives 400 "Invalid format", with the detail
            // only logged.
            LOG.warn("Error in analysis callback: %s", e.getMessage());
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto("Invalid format", "400", "400-cb-analysis")), 400);
        }
        catch (Throwable e)
        {
            LOG.warn("Error in analysis callback: %s", e.getMessage());
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto(e.getMessage(), "500", "500-cb-analysis")), 500);
        }
    }

    @POST
    @Path("export")
    public void exportUpdate(ExportUpdateAdto exportAdto)
    {
        if (exportAdto == null)
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto("Missing export update data", "400", "400-cb-export")), 400);
        try
        {
            if (getLogic().getInitSettings().getCalipsaRedactionRequestDebugEnabled())
                LOG.info("REQUEST(cb-export): %s", gson.toJson(exportAdto));
            // Errors raised while converting the DTO fall into the same 400 "Invalid format"
            // branch as errors raised during the update.
            ExportUpdate update = ExportUpdate.from(exportAdto);
            getLogic().calipsaRedactionLogic().updateExport(update);
            getResourceContext().getHttpResponse().setStatus(204);
        }
        catch (IllegalArgumentException | DateTimeParseException e)
        {
            LOG.warn("Error in export callback: %s", e.getMessage());
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto("Invalid format", "400", "400-cb-export")), 400);
        }
        catch (Throwable e)
        {
            LOG.warn("Error in export callback: %s", e.getMessage());
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto(e.getMessage(), "500", "500-cb-export")), 500);
        }
    }

    @GET
    @Path("video/{videoId}")
    public VideoResponseAdto getVideoUrl(@PathParam("videoId") String videoId)
    {
        try
        {
            if (getLogic().getInitSettings().getCalipsaRedactionRequestDebugEnabled())
                LOG.info("REQUEST(cb-video): %s", videoId);
            CalipsaVideoResponse response = getLogic().calipsaRedactionLogic().getVideoUrl(videoId);
            // A null result means the video id is unknown, which gives 404; the
            // WebApplicationException catch below keeps that status.
            if (response == null)
                throw callbackError(
                        gson.toJson(new CallbackErrorAdto("Not found", "404", "404-cb-video")), 404);
            VideoResponseAdto adto = VideoResponseAdto.from(response);
            // When debugging is on, the outgoing DTO is logged as well as the incoming id.
            if (getLogic().getInitSettings().getCalipsaRedactionRequestDebugEnabled())
                LOG.info("RESPONSE(cb-video): %s", gson.toJson(adto));
            return adto;
        }
        catch (WebApplicationException e)
        {
            LOG.warn("Error in video callback: %s", e.getMessage());
            throw e;
        }
        catch (Throwable e)
        {
            LOG.warn("Error in video callback: %s", e.getMessage());
            throw callbackError(
                    gson.toJson(new CallbackErrorAdto(e.getMessage(), "500", "500-cb-video")), 500);
        }
    }
}
