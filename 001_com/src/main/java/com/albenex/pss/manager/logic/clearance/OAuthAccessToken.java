/*
 * Holds an OAuth access token, the client id it belongs to and an absolute expiry computed once at
 * construction as the local time plus expiresIn seconds.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.dto.OAuthResponseTokenDto;

import org.jose4j.jwt.NumericDate;

public class OAuthAccessToken {

	private final String token;
	private final NumericDate expiry;
	private final String clientId;

	public OAuthAccessToken(OAuthResponseTokenDto response, String clientId) {
		this(response.accessToken,response.expiresIn.longValue(),clientId);
	}

	public OAuthAccessToken(String token, long expiresIn, String clientId) {
		NumericDate now = NumericDate.now();
		now.addSeconds(expiresIn);
		this.token = token;
		this.expiry = now;
		this.clientId = clientId;
	}

	public boolean hasExpired() {
		NumericDate now = NumericDate.now();
		// With expiresIn 3600, hasExpired turns true exactly one hour after construction, not
		// after the server issued the token.
		return now.isOnOrAfter(expiry);
	}

	public String getClientId() {
		return clientId;
	}

	public String getToken() {
		return token;
	}

}
