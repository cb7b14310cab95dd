/*
 * Holds the client credentials, grant type and assertion for requesting an OAuth token.
 */
package com.albenex.pss.manager.logic.clearance.dto;

public class OAuthRequestTokenDto {
	public String clientId;
	public String clientSecret;
	public String grantType;
	public String assertion;
}
