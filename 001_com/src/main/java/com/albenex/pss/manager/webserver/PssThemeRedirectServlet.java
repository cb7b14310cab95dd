/*
 * Forwards theme requests to the raw theme servlet under /app-theme-raw, and only on the web
 * interface. A single path segment is forwarded as the resource name. The response content type is
 * set from the theme resource logic when that name maps to a resource type. Any other path is
 * forwarded with empty path info.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.Log;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class PssThemeRedirectServlet extends PssHttpServlet {
	private static final Log LOG = Log.makeLog();
	private static final long serialVersionUID = 6252949898148468511L;

	public PssThemeRedirectServlet() {
		super(WebServerConfig.AddressFunction.WEB);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String dispatcherPath;
		String pathInfo = request.getPathInfo();
		if (pathInfo == null)
			pathInfo = "";
		// For example, "/logo" yields the resource "logo", while "/", an empty path or "/a/b" fall
		// to the else branch.
		if (pathInfo.length() > 1 && !pathInfo.substring(1).contains("/")) {
			// pathInfo is a single component here.
			String themeResource = pathInfo.substring(1);
			// Forward to the raw theme servlet.
			LOG.trace("GET - serving " + themeResource + " from /app-theme");
			dispatcherPath = "/app-theme-raw/" + themeResource;
			// Set the MIME type of the resource on the response.
			ThemeResource.ThemeResourceType themeResourceType = ThemeResource.ThemeResourceType.fromPath(themeResource);
			String mimeType = (themeResourceType != null) ?
				getLogic().themeResourceLogic().getResourceMimeType(themeResourceType) : null;
			// The content type is left unset when the resource type or its MIME type is unknown.
			if (mimeType != null)
				response.setContentType(mimeType);
		} else
			// Pass empty path info
			dispatcherPath = "/app-theme-raw/";
		RequestDispatcher dispatcher = request.getRequestDispatcher(dispatcherPath);
		dispatcher.forward(request, response);
	}
}
