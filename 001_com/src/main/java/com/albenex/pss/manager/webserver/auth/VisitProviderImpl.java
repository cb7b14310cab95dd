/*
 * Implements VisitProvider by delegating straight to the static PssVisit.get and VdsVisit.get, so
 * its validation and null results are exactly theirs.
 */
package com.albenex.pss.manager.webserver.auth;

import jakarta.servlet.http.HttpServletRequest;

public class VisitProviderImpl implements VisitProvider {
	@Override
	public PssVisit getPssVisit(HttpServletRequest request, boolean validateVisit, boolean verboseLogging) {
		return PssVisit.get(request, validateVisit, verboseLogging);
	}
	
	@Override
	public VdsVisit getVdsVisit(HttpServletRequest request) {
		return VdsVisit.get(request);
	}
}
