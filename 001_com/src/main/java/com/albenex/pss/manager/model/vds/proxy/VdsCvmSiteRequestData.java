/*
 * Immutable record of one browser request proxied to a site: the visit, the path and API key sent
 * with it, and whether it runs without a session.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;

/** Represents a request from the CVM to a site, specifically the caller and details of the caller's request. */
public class VdsCvmSiteRequestData {
	private final PssVisit visit;
	/**
	 * Key in VdsCvmSiteProxy's open-request map, and the id that the site's response frames carry
	 * to reach this request.
	 */
	private final int requestId;
	private final String path;
	private final PssApiKeyCvmSite cvmApiKey;
	private final boolean sessionless;

	public VdsCvmSiteRequestData(PssVisit visit, int requestId, String path, PssApiKeyCvmSite cvmApiKey, boolean sessionless) {
		this.visit = visit;
		this.requestId = requestId;
		this.path = path;
		this.cvmApiKey = cvmApiKey;
		this.sessionless = sessionless;
	}

	public PssVisit getVisit() {return visit;}
	public int getRequestId() {return requestId;}
	public String getPath() {return path;}

	public PssApiKeyCvmSite getCvmApiKey() {return cvmApiKey;}

	public boolean isSessionless() {return sessionless;}
}
