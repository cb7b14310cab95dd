/*
 * Names of security modes; ONE_TIME_PASSWORD is the only one defined.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public enum SecurityMode {
    ONE_TIME_PASSWORD
}
