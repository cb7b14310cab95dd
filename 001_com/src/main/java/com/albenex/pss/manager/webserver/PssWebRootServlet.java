/*
 * Handles GET requests at the web root on the web interface. It adds the configured response
 * headers and lets an auto-login query end the request with a redirect. It forwards robots.txt and
 * favicon.ico to the static and theme servlets. Any other path is redirected to the login page or
 * to the application, depending on whether the visit is logged in.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.HttpHeaderOptions;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class PssWebRootServlet extends PssHttpServlet {

	private static final long serialVersionUID = 1L;
	private HttpHeaderOptions httpHeaderOptions;

	public PssWebRootServlet(HttpHeaderOptions httpHeaderOptions) {
		super(WebServerConfig.AddressFunction.WEB);
		this.httpHeaderOptions = httpHeaderOptions;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		httpHeaderOptions.addResponseHeaders(request, response, true);
		// This check must come before the path checks, because when autoLogin is present the
		// response has already been set to a redirect.
		if (AutoLoginUtil.handleAutoLogin(getLogic(), request, response))
			return;
		String path = request.getPathInfo();
		if ("/robots.txt".equalsIgnoreCase(path)) {
			RequestDispatcher dispatcher = request.getRequestDispatcher("/app-static/robots.txt");
			dispatcher.forward(request, response);
			return;
		} else if ("/favicon.ico".equalsIgnoreCase(path)) {
			RequestDispatcher dispatcher = request.getRequestDispatcher("/app-theme-raw/favicon");
			dispatcher.forward(request, response);
			return;			
		}
		PssVisit visit = PssVisit.get(request, true, false);
		response.sendRedirect(formRedirectPath(visit));
	}

	private String formRedirectPath(PssVisit visit) {
		// A missing visit counts as not logged in and goes to the login page.
		String path = (visit == null || !visit.isLoggedIn()) ? "/app/login" : "/app";
		return getLogic().getWebServerController().getRedirectUri(path);
	}
}
