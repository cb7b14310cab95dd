package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.PssWebUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * PssHttpServlet is used as a replacement for {@link HttpServlet} to provide
 * common VMEX server facilities for all servlets.
 */
public class PssHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 7923039694034316619L;
	private Logic logic;
	private WebServerConfig.AddressFunction[] servletFunctions;

	/**
	 * Convenience form for servlets bound to a single address function.
	 */
	protected PssHttpServlet(WebServerConfig.AddressFunction function) {
		servletFunctions = new WebServerConfig.AddressFunction[] { function };
	}

	protected PssHttpServlet(WebServerConfig.AddressFunction... functions) {
		servletFunctions = functions;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// The function check runs before super.service. A request on the wrong interface therefore
		// never reaches doGet or doPost.
		if (rejectIfWrongFunction(request, response))
			return;
		super.service(request, response);
	}

	/**
	 * rejectIfWrongFunction rejects the request before a subclass can perform any work
	 * if the subclass is running on wrong interface.
	 */
	protected boolean rejectIfWrongFunction(HttpServletRequest request, HttpServletResponse response) {
		return PssWebUtil.rejectRequestIfWrongFunction(request, response, servletFunctions);
	}
	
	/**
	 * getLogic returns the global {@link Logic} object.
	 * @return The global {@link Logic} object.
	 */
	protected Logic getLogic() {
		// Resolved lazily and cached, because getServletContext only works once the servlet is
		// initialized.
		if (logic == null)
			logic = (Logic) getServletContext().getAttribute("PssResource-Logic");
		return logic;
	}

	/**
	 * sendResponse helps servlet to format an HTTP response with an optional
	 * text body. 401 results also has a WWW-Authenticate header added.
	 * @param message Message body, can be <code>null</code>.
	 */
	public static void sendResponse(HttpServletResponse resp, int error, String message) {
		resp.setStatus(error);
		if (error == HttpURLConnection.HTTP_UNAUTHORIZED)
			resp.addHeader("WWW-Authenticate", "pss-web realm=\"pss\"");
		// The status and headers are set first. A failure to write the body is ignored and leaves
		// the status in place.
		if (message != null) {
			resp.setContentType("text/plain");
			try {
				resp.getWriter().println(message);
			} catch (IOException ignored) {
			}
		}
	}
}
