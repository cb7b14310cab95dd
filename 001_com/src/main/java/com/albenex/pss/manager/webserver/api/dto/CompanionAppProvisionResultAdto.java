/*
 * Groups the provisioning results: the user, client certificate, BLE key, trust anchors, two
 * update URLs, the config update and expiry times, and bdAddr.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.Instant;
import java.util.List;

public class CompanionAppProvisionResultAdto {

	public CompanionAppUserNameAdto user;
	public X509CertificateAdto estateAuthClientCertificate;
	public EstateBleKeyAdto estateBleKey;
	public List<X509TrustAnchorAdto> estateTrustAnchors;
	public CompanionAppUpdateUrlAdto updateUrl;
	public CompanionAppUpdateUrlAdto autoUpdateUrl;
	public Instant configUpdateTime;
	public Instant configExpiryTime;
	public String bdAddr;

	/**
	 * URL with digest credentials; the same type serves both updateUrl and autoUpdateUrl.
	 */
	public static class CompanionAppUpdateUrlAdto {
		public String url;
		public String digestUser;
		public String digestPassword;
	}

}
