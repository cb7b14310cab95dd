/*
 * One-time-password settings: how the password is supplied, and the password itself.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class SecurityModeConfigDto {
    public OneTimePasswordSecurityMode passwordMode;
    public String password;
}
