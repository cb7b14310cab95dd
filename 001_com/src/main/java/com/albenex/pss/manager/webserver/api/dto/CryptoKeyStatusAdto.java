/*
 * Pairs a key error status and a path with booleans describing the key and credential setup,
 * including a read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.certificates.CryptoKeyErrorStatus;

public class CryptoKeyStatusAdto {
    public CryptoKeyErrorStatus status;
    public boolean hasActiveDeviceCA;
    public String path;
    public boolean replicatedFromCvm;
    public boolean usingCompanionApp;
    public boolean usingVault;
    public boolean usingOAuthClientSecret;
    public boolean readOnly;
    public boolean emailPasswordSet;
    public boolean isCrsServiceConfigured;
}
