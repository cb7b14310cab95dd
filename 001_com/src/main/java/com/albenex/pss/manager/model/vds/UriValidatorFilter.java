/*
 * Rejects requests whose request URI java.net.URI cannot parse: it logs the error and answers 404
 * with the offending input, before any later filter or servlet sees the request. Parsable URIs
 * pass down the chain unchanged.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.Log;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class UriValidatorFilter extends HttpFilter
{
	private static final long serialVersionUID = 5967527722367838727L;

	private static final Log LOG = Log.makeLog();

	@Override
	protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
		throws IOException, ServletException
	{
		String requestUri = req.getRequestURI();
		try
		{
			// Only the parse check matters; the resulting URI is discarded.
			new URI(requestUri);
		}
		catch(URISyntaxException e)
		{
			LOG.error("Invalid URI: " + requestUri, e);
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URI: " + e.getInput());
			// Returning without chain.doFilter ends processing here.
			return;
		}
		chain.doFilter(req, res);
	}
}
