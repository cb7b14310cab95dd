/*
 * Pairs a two-factor authentication key with its label. Both fields start null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class TwoFactorAuthenticationKeyAndLabel {
    public String authenticationKey;
    public String authenticationLabel;
}
