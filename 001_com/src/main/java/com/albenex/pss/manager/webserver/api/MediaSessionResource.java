/*
 * Lets a page on another origin obtain the media session cookie. The page POSTs a setup token to
 * mediaSession/setup, grid logic resolves the token asynchronously, and the reply carries
 * Set-Cookie plus CORS headers. The OPTIONS handler answers the browser preflight with the same
 * CORS headers. Both replies start from createResponse, so their headers agree.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.NetworkHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

/**
 * REST resource for refreshing a mediaSession cookie for a source with a custom
 * url that differs from this servers
 *
 *
 */
@Controller
@Path("mediaSession")
public class MediaSessionResource extends PssRootResource {
	
	/**
	 * Request body: the setup token, plus two flags that are passed through unchanged to
	 * createMediaSessionCookie.
	 */
	public static class MediaSessionSetupAdto {
		public String setupToken;
		public boolean crossOrigin;
		public boolean https;
	}

	@OPTIONS
	@Path("setup")
	@PssPermissionRequired(type = ApiAuthType.NONE_WEB)
	public Response setupCrossOriginSessionCookiePreflight() {
		return createResponse().build();
	}

	@POST
	@Path("setup")
	@PssPermissionRequired(type = ApiAuthType.NONE_WEB)
	public void setupCrossOriginSessionCookie(@Suspended AsyncResponse ar, MediaSessionSetupAdto data) {
		Response.ResponseBuilder respBuilder = createResponse();
		// A missing body or token is answered with 400 at once, without calling grid logic.
		if (data == null || data.setupToken == null) {
			ar.resume(buildBadResponse(respBuilder, "no data"));
		} else {
			final GridLogic gridLogic = getLogic().gridLogic();
			// The async response is resumed from the callback, so the reply waits until the token
			// is resolved. A null result or a result without a cookie becomes a 400 reply.
			gridLogic.createMediaSessionCookie(data.setupToken, data.crossOrigin, data.https, response -> {
				if (response == null || response.cookie == null) {
					ar.resume(buildBadResponse(respBuilder, "Invalid cookie setup token"));
				} else {
					ar.resume(buildCookieResponse(respBuilder, response.cookie, response.origin));
				}
			});
		}
	}

	private Response buildBadResponse(Response.ResponseBuilder response, String error) {
		return response.status(Response.Status.BAD_REQUEST).entity(error).build();
	}

	private Response buildCookieResponse(Response.ResponseBuilder response, String cookie, String origin) {
		response.header("Set-Cookie", cookie);
		if (origin != null) {
			// Setting the header to null removes the Allow-Origin value that createResponse added.
			// Only the origin from the grid response is then sent.
			response.header("Access-Control-Allow-Origin", (Object) null).header("Access-Control-Allow-Origin", origin);
		}
		return response.build();
	}

	private Response.ResponseBuilder createResponse() {
		final HttpServletRequest request = getHttpRequest();
		String origin = request.getHeader("Origin");
		// Without an Origin header, the wildcard is sent instead.
		if (origin == null) {
			origin = "*";
		}

		Response.ResponseBuilder response = Response.noContent().header("Access-Control-Allow-Origin", origin)
				.header("Access-Control-Allow-Credentials", "true");

		// The requested headers are echoed back only when validateHeader returns a non-null value.
		String requestHeaders = NetworkHelper.validateHeader(request.getHeader("Access-Control-Request-Headers"));
		if (requestHeaders != null) {
			response.header("Access-Control-Allow-Headers", requestHeaders);
		}
		return response;
	}
}
