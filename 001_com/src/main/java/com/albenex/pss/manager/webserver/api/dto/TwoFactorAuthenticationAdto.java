/*
 * Carries a user's two-factor key and code, flags for what the user may do with two-factor, and
 * whether the user is replicated. All fields start unset.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class TwoFactorAuthenticationAdto {

	public String authenticationKey;
    public String authenticationCode;
    public boolean canUserDisableTfa;
    public boolean canUserViewTfaDetails;
    public boolean isUserReplicated;
}
