/*
 * Pairs the estate server certificate with the list of estate trust anchors.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class CompanionAppSecurityConfigAdto {

	public X509CertificateAdto estateAuthServerCertificate;
	public List<X509TrustAnchorAdto> estateTrustAnchors;

}
