/*
 * Holds a two-factor authentication key and a code as plain string fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class AccountTwoFactorAuthenticationSettingsAdto {

	public String authenticationKey;
	
	public String authenticationCode;
	
}
