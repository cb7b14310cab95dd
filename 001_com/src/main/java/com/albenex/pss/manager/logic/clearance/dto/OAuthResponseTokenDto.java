/*
 * Holds an issued OAuth access token, its type and its expiry in two forms.
 */
package com.albenex.pss.manager.logic.clearance.dto;

public class OAuthResponseTokenDto {
	public String accessToken;
	public Long expiresIn;
	public String expiresOn;
	public String tokenType;
}
