package com.albenex.pss.manager.util;

import org.eclipse.jetty.server.Request;

/**
 * A request that no client made, for server APIs that need one (e.g. creating a session for a
 * login that came another way). Jetty's session handler enters a new session only into its own
 * request type, so this is one, on no connection: it has no headers, parameters, cookies or body;
 * it only holds attributes.
 */
public class DummyHttpServletRequest extends Request {

	public DummyHttpServletRequest() {
		super(null, null);
	}
}
