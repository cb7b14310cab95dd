/*
 * Wraps MediaServlet so it handles only requests arriving on connectors whose allowed functions
 * include WEB. All other requests get an empty 404 response and never reach the media handling.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.mediaserver.MediaServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class SecureMediaServlet extends MediaServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// getAllowedFunctions throws an Error if the request carries no function set.
		if(!PssWebUtil.getAllowedFunctions(request).contains(WebServerConfig.AddressFunction.WEB))
		{
			response.setStatus(404);
			return;
		}
		super.service(request, response);
	}
}
