package com.albenex.pss.manager.webserver.auth;

/**
 * Records how a session was authenticated; API key and bearer logins are the API and
 * client-certificate related values below.
 */
public enum LoginType {
	/** Login from a user@domain */
	PSS,

	/** Windows Single-Sign-On */
	WIN_SSO,

	/** OAuth2 single-sign-on */
	OAUTH2_SSO,

	/** Login from a DOMAIN\\user */
	PASSTHROUGH,

	/** Named api key */
	API,

	/** Access without a login, using a generic API user */
	PUBLIC,

	/**
	 * Used so people can get back to a client onsite. The sticky name should use the account name of the user who set
	 * it up
	 */
	STICKY,

	/** Link login to a limited use login code */
	TEMPORARY,

	/** Authentication succeeded based on a client certificate presented as part of the TLS handshake*/
	CLIENT_CERT,
}
