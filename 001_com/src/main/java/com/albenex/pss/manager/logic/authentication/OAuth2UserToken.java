package com.albenex.pss.manager.logic.authentication;

import com.nimbusds.jwt.JWT;

import java.io.Serializable;

/**
 * Small container for a JWT, containing all the base info about the user if provisioned via oauth2.
 */
public class OAuth2UserToken implements Serializable{
	private static final long serialVersionUID = -4279724759752151074L;
	/**
	 * Holds the ID token exactly as the provider returned it, for example for use at logout.
	 */
	public JWT idToken;

	/**
	 * No-argument constructor leaves idToken null.
	 */
	@SuppressWarnings("unused")
	protected OAuth2UserToken() {
	}
	
	public OAuth2UserToken(JWT idToken){
		this.idToken = idToken;
	}
}
