/*
 * Reads the set of allowed address functions stored on each request under the attribute
 * "CONNECTOR_PURPOSE", and lets a handler turn away a request whose connector serves none of the
 * wanted functions by answering a bare 404.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.WebServerConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Set;

public class PssWebUtil
{
	public static Set<WebServerConfig.AddressFunction> getAllowedFunctions(HttpServletRequest req)
	{
		Set<WebServerConfig.AddressFunction> result = (Set<WebServerConfig.AddressFunction>) req.getAttribute("CONNECTOR_PURPOSE");
		// A missing attribute is treated as a programming fault: an Error is thrown rather than an
		// empty set returned.
		if(result == null)
			throw new Error("Request with no functions");
		return result;
	}

	/**
	 * Returns true when the request was rejected, so the caller should stop handling it. For
	 * example, WEB with allowed {WEB} gives false and leaves the response untouched. With no
	 * functions passed, anyMatch is false and the request is rejected.
	 */
	public static boolean rejectRequestIfWrongFunction(HttpServletRequest request, HttpServletResponse response, WebServerConfig.AddressFunction...functions)
	{
		Set<WebServerConfig.AddressFunction> allowedFunctions = PssWebUtil.getAllowedFunctions(request);
		if(Arrays.stream(functions).anyMatch(allowedFunctions::contains))
			return false;

		response.setStatus(404);
		return true;
	}
}
