/*
 * Marks a session as logged in for one VDS site, identified by the id given at construction. The
 * static lookups return the stored "VISIT" only when it is a VdsVisit, so a PssVisit in that slot
 * yields null. A request without a session also yields null, without one being created.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.auth.Visit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class VdsVisit extends Visit {
	private static final long serialVersionUID = -4701966205661377745L;
	private long siteId;
	
	public VdsVisit(long siteId) {
		this.siteId = siteId;
		this.setLoggedIn(true);
	}
	
	public long getSiteId() {
		return this.siteId;
	}
	
	public static VdsVisit visit(RugHandleContext context) {
		Visit visit = context.getVisit();
		return visit instanceof VdsVisit ? (VdsVisit)visit : null;
	}
	
	public static VdsVisit get(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if(session == null)
			return null;
		return get(session);
	}
	
	public static VdsVisit get(HttpSession session) {
		Object ov = session.getAttribute("VISIT");
		if(ov instanceof VdsVisit)
			return (VdsVisit)ov;
		else
			return null;
	}
}
