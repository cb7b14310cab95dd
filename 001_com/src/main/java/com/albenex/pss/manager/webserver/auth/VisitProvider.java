/*
 * Puts the lookup of a request's manager visit and VDS visit behind an interface.
 */
package com.albenex.pss.manager.webserver.auth;

import jakarta.servlet.http.HttpServletRequest;

public interface VisitProvider {
	PssVisit getPssVisit(HttpServletRequest request, boolean validateVisit, boolean verboseLogging);
	
	VdsVisit getVdsVisit(HttpServletRequest request);
}
