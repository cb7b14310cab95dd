/*
 * Payload pairing a URL with a list of trust-anchor objects, carried as a JwsJson so it can be
 * signed. The constructor passes 1 to JwsJson.
 */
package com.albenex.pss.manager.logic.certificates.connectioninfo;

import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.util.jose.JwsJson;

import java.util.List;

public class ConnectionInfo extends JwsJson {

	public String url;
	public List<X509TrustAnchorAdto> trustRoots;

	public ConnectionInfo(String url, List<X509TrustAnchorAdto> trustRoots) {
		super(1);
		this.url = url;
		this.trustRoots = trustRoots;
	}
}
