package com.albenex.pss.manager.logic.cryptshare.dto;

/**
 * Verification methods a status response can list; ResponseVerificationStatusDto checks whether
 * each one is present.
 */
public enum VerificationMethod {
    clientId,
    email
}
