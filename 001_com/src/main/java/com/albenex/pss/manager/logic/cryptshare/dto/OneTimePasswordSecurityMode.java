/*
 * Password modes that a one-time-password security setting can carry.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public enum OneTimePasswordSecurityMode {
    GENERATED,
    MANUAL,
    NONE
}
