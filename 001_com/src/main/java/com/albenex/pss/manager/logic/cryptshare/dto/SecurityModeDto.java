/*
 * Pairs a security mode name with its config settings.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class SecurityModeDto {
    public SecurityMode name;
    public SecurityModeConfigDto config;
}
