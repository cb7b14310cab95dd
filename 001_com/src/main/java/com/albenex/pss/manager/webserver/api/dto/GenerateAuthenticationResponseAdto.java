/*
 * Pairs an authentication key with an authentication code in one response object, both set by its
 * constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class GenerateAuthenticationResponseAdto {
	public String authenticationKey;
	public String authenticationCode;
	
	public GenerateAuthenticationResponseAdto(String authenticationKey, String authenticationCode)
	{
		this.authenticationKey = authenticationKey;
		this.authenticationCode = authenticationCode;
	}

}
