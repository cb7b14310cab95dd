/*
 * Serves static resources through Jetty's DefaultServlet, but only on connectors whose allowed
 * functions include WEB, and adds extra response headers from HttpHeaderOptions to each served
 * resource. putHeaders receives only the response. So a custom ResourceService stores the current
 * request in a thread-local during sendData, and putHeaders later reads it back on the same thread
 * to pass both request and response to the header options.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.WebServerConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.servlet.DefaultServlet;

public class SecureDefaultServlet extends DefaultServlet
{
	private static final long serialVersionUID = 4326376725838215817L;

	private static class SecureResourceService extends ResourceService
	{
		private HttpHeaderOptions options;
		/**
		 * Holds the request of the call in progress on this thread. sendData sets it, and
		 * putHeaders reads it within that same call.
		 */
		ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

		public SecureResourceService(HttpHeaderOptions options)
		{
			this.options = options;
		}

		@Override
		protected boolean sendData(HttpServletRequest request, HttpServletResponse response, boolean include, HttpContent content, Enumeration<String> reqRanges) throws IOException
		{
			// Must be set before super.sendData, which is where Jetty writes the headers through
			// putHeaders. Otherwise request.get() would see no request or one from an earlier
			// call.
			this.request.set(request);
			return super.sendData(request, response, include, content, reqRanges);
		};

		@Override
		protected void putHeaders(HttpServletResponse response, HttpContent content, long contentLength)
		{
			super.putHeaders(response, content, contentLength);
			// The flag is true for any resource name ending in "html", which covers ".html" and
			// also names such as "xhtml", so the options can treat pages differently.
			options.addResponseHeaders(request.get(), response, content.getResource().getName().endsWith("html"));
		}
	}

	public SecureDefaultServlet(HttpHeaderOptions options)
	{
		super(new SecureResourceService(options));
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Connectors without WEB get an empty 404, and the DefaultServlet never runs.
		if(!PssWebUtil.getAllowedFunctions(request).contains(WebServerConfig.AddressFunction.WEB))
		{
			response.setStatus(404);
			return;
		}
		super.service(request, response);
	}
}
